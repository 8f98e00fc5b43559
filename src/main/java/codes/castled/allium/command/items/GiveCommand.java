/*
 * Turns a give request into item deliveries. execute resolves the target token into online players
 * and joins the remaining arguments into one item spec. give then admits the sender, parses the
 * spec, picks an overflow policy, and screens every item against the hidden-item check and the
 * give policy before anything is built. Each target then gets its own build and a delivery whose
 * completion callback, report, messages the sender and the recipient. On Folia, onOwner moves
 * those messages onto the thread that owns each receiver.
 */
package codes.castled.allium.command.items;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.CommandManager;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.item.AlliumItemDefinition;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ResolutionStatus;
import codes.castled.allium.item.delivery.DeliveryOutcome;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.delivery.OverflowPolicy;
import codes.castled.allium.item.library.EnchantFeedback;
import codes.castled.allium.item.library.ItemBuildException;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.spec.GiveItemPolicy;
import codes.castled.allium.item.spec.GiveSpec;
import codes.castled.allium.item.spec.ItemReference;
import codes.castled.allium.item.spec.ItemSpecException;
import codes.castled.allium.item.spec.ItemSpecParser;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.ToolsModule;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Handles {@code /give}: parses the item spec, checks it against the give policy, then builds
 * and delivers the items to each target.
 */
public final class GiveCommand implements SpecCommandHandler {

    /** Lets holders give items whose build needs privileged behaviour. */
    public static final String PERMISSION_PRIVILEGED = "allium.give.privileged";
    /** Vanilla's permission for target selectors; required for {@code @} tokens. */
    public static final String PERMISSION_SELECTOR = "minecraft.command.selector";

    private final PluginStart plugin;
    /**
     * Each supplier is called again on every give, so the parser, default overflow policy and give
     * policy in effect at that moment are the ones used.
     */
    private final Supplier<ItemSpecParser> parser;
    private final ItemLibrary library;
    private final ItemDeliveryService delivery;
    private final Supplier<OverflowPolicy> defaultPolicy;
    private final Supplier<GiveItemPolicy> itemPolicy;

    public GiveCommand(PluginStart plugin, Supplier<ItemSpecParser> parser, ItemLibrary library,
                       ItemDeliveryService delivery, Supplier<OverflowPolicy> defaultPolicy) {
        // With the allow-all policy every item passes the policy stage, though the
        // hidden-from-give check in give still applies.
        this(plugin, parser, library, delivery, defaultPolicy, GiveItemPolicy::allowAll);
    }

    public GiveCommand(PluginStart plugin, Supplier<ItemSpecParser> parser, ItemLibrary library,
                       ItemDeliveryService delivery, Supplier<OverflowPolicy> defaultPolicy,
                       Supplier<GiveItemPolicy> itemPolicy) {
        this.plugin = plugin;
        this.parser = parser;
        this.library = library;
        this.delivery = delivery;
        this.defaultPolicy = defaultPolicy;
        // A null supplier becomes allow-all, so itemPolicy itself is never null; the policy it
        // returns may still be null, which give treats as no policy stage.
        this.itemPolicy = itemPolicy != null ? itemPolicy : GiveItemPolicy::allowAll;
    }

    // The items module backs item completions; without it there are no suggestions.
    public List<String> completeItems(String prefix) {
        // The pattern match fails both when no module is registered under "items" and when the
        // module has another type.
        if (plugin.getModuleManager().getModule("items") instanceof ItemsModule items) {
            return items.complete(prefix);
        }
        return List.of();
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.GIVE;
    }

    /**
     * Admission for the given alias; falls back to the base permission when no command
     * manager is present.
     */
    public CommandFamilyPolicy.Admission admission(CommandSender sender, String alias) {
        CommandManager manager = plugin.getCommandManager();
        // Without a command manager only the base permission is checked: a null or empty
        // permission admits everyone, and this path never returns DISABLED.
        if (manager == null) {
            String permission = spec().basePermission();
            return permission == null || permission.isEmpty() || sender.hasPermission(permission)
                    ? CommandFamilyPolicy.Admission.ALLOWED : CommandFamilyPolicy.Admission.NO_PERMISSION;
        }
        // The family policy decides per alias, and gets sender::hasPermission so it can test
        // whatever permissions its rules need.
        return manager.getFamilyPolicy().admission(
                spec(), alias, sender::hasPermission);
    }

    public boolean canUse(CommandSender sender) {
        // Judged under the canonical name, so rules tied to another alias play no part here.
        return admission(sender, spec().canonicalName()) == CommandFamilyPolicy.Admission.ALLOWED;
    }

    /**
     * Checks admission and sends the denial message when the sender is refused.
     */
    public boolean admitExecution(CommandSender sender, String alias) {
        CommandFamilyPolicy.Admission admission = admission(sender, alias);
        if (admission == CommandFamilyPolicy.Admission.ALLOWED) return true;
        // With no message manager the refusal is silent, but execution is still refused.
        if (plugin.getMessageManager() != null) {
            if (admission == CommandFamilyPolicy.Admission.DISABLED) {
                plugin.getMessageManager().sendByKey(sender, spec().messageKeys().moduleDisabledKey());
            } else {
                plugin.getMessageManager().sendByKey(sender,
                        spec().messageKeys().noPermissionKey(), "{cmd}", spec().canonicalName());
            }
        }
        return false;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        // args[0] is the target token and at least one more word is needed for the item spec.
        if (args.length < 2) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        List<Player> targets = targets(ctx, args[0]);
        // targets has already told the sender why nothing matched.
        if (targets.isEmpty()) return;
        // The rest of the arguments become one spec joined by single spaces; for example,
        // arguments "Steve diamond 5" give the target token "Steve" and the input "diamond 5".
        give(ctx.sender(), targets, String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
    }

    /**
     * Parses, builds and delivers the item spec to every target. Parsing and policy checks
     * happen before any target is touched; a build failure stops before later targets.
     */
    public void give(CommandSender sender, List<Player> targets, String input) {
        // Entered from both execute and ItemSelfCommand, so admission is checked here under the
        // canonical name rather than the alias actually typed.
        if (!admitExecution(sender, spec().canonicalName())) return;
        GiveSpec spec;
        try {
            spec = parser.get().parse(input);
        } catch (ItemSpecException e) {
            send(sender, "invalid", "{reason}", e.getMessage());
            return;
        }
        // An explicit --overflow value replaces the default; a value fromConfig does not recognise
        // yields null and stops the command with an invalid message.
        OverflowPolicy policy = defaultPolicy.get();
        if (spec.overflow().isPresent()) {
            policy = OverflowPolicy.fromConfig(spec.overflow().get()).orElse(null);
            if (policy == null) {
                send(sender, "invalid", "{reason}",
                        "--overflow must be drop, refuse or partial");
                return;
            }
        }

        // Check every item against the give policy before building for any target.
        GiveItemPolicy immediatePolicy = itemPolicy.get();
        for (ItemReference reference : spec.items()) {
            // Checks use the canonical key, so an item is judged the same however its reference
            // was written.
            ProviderKey key = library.canonicalKey(reference);
            if (plugin.getItemService() != null && plugin.getItemService().hiddenFromGive(key)) {
                send(sender, "policy-denied", "{item}", key.asString(),
                        "{reason}", "internal display model");
                return;
            }
            // Default-permissive policies skip evaluation entirely. Console senders and holders of
            // the bypass permission pass true as the second argument; the policy decides what that
            // permits.
            if (immediatePolicy != null && !immediatePolicy.isDefaultPermissive()) {
                GiveItemPolicy.Decision decision = immediatePolicy.evaluate(key,
                        !(sender instanceof Player) || sender.hasPermission("allium.give.bypass.policy"),
                        sender::hasPermission);
                if (!decision.allowed()) {
                    send(sender, "policy-denied", "{item}", key.asString(),
                            "{reason}", decision.reason());
                    return;
                }
            }
        }

        // Built from the raw reference text, e.g. "diamond,stone", and used as the item name in
        // build-failure messages.
        String name = spec.items().stream().map(ItemReference::text)
                .collect(Collectors.joining(","));
        warnDisabledTools(sender, spec);
        // Read once and reused for every target's build.
        boolean privileged = sender.hasPermission(PERMISSION_PRIVILEGED);
        for (Player target : targets) {
            ItemLibrary.Prepared prepared;
            try {
                // Built separately per target so each delivery gets its own prepared items. Unsafe
                // enchantments need both the config flag and the permission. Any build failure
                // returns, so targets earlier in the list already have deliveries under way and
                // later ones get nothing.
                prepared = library.buildForGive(spec, privileged, plugin.getConfig().getBoolean(
                        "allow-unsafe-enchants", false) && sender.hasPermission("allium.enchant.unsafe"));
            } catch (ItemBuildException.Privileged e) {
                send(sender, "privileged", "{item}", name, "{behavior}", e.behavior(),
                        "{permission}", PERMISSION_PRIVILEGED);
                return;
            } catch (ItemBuildException.Unresolved e) {
                send(sender, "unresolved", "{item}", name, "{status}", describe(e.status()),
                        "{reason}", e.getMessage());
                return;
            } catch (ItemBuildException e) {
                // Prefer a semantically-aware conflict message over a bare "failed".
                if (EnchantFeedback.send(plugin, sender, e.getMessage())) return;
                send(sender, "failed", "{item}", name, "{reason}", e.getMessage());
                return;
            }
            // Tell the sender when the build completes asynchronously.
            if (prepared.async()) send(sender, "pending", "{player}", target.getName());

            // Captured now because the completion callback may run later, on another thread.
            String targetName = target.getName();
            // Display names are de-duplicated; two stacks that both read "Diamond" appear once.
            String displayed = prepared.items().stream()
                    .map(item -> displayName(item.stack())).distinct()
                    .collect(Collectors.joining(", "));
            // policy is reassigned above, so the lambda needs this effectively final copy.
            OverflowPolicy finalPolicy = policy;
            // Delivery completes later; report handles both a normal outcome and a thrown failure,
            // and routes its messages through onOwner.
            delivery.deliver(sender, target, prepared, spec.equip(), finalPolicy)
                    .whenComplete((outcome, failure) -> report(sender, target,
                            targetName, displayed, finalPolicy, outcome, failure));
        }
    }

    // Warns when a named item maps to a disabled tool definition, which then gives a plain item.
    private void warnDisabledTools(CommandSender sender, GiveSpec spec) {
        // Without the tools module there is nothing to warn about.
        if (!(plugin.getModuleManager().getModule("tools") instanceof ToolsModule tools)) {
            return;
        }
        for (ItemReference ref : spec.items()) {
            // Looks up by the reference's own key, not the canonical key used by the policy
            // checks.
            tools.disabledDefinitionFor(ref.key()).ifPresent(def -> send(sender, "warning",
                    "{warning}", def.name() + " is disabled (" + def.file() + ": enabled: false), so it works"
                            + " as a plain item until you set enabled: true and restart."));
        }
    }

    /** Sends the no-target outcome with the given reason. */
    public void reportTargetError(CommandSender sender, String reason) {
        send(sender, "no-target", "{reason}", reason);
    }

    private void send(CommandSender sender, String outcome, String... args) {
        // An outcome with no configured message key sends nothing.
        String key = spec().messageKeys().outcomeKey(outcome);
        if (key != null) plugin.getMessageManager().sendByKey(sender, key, args);
    }

    // The readable name of a built stack. A blank custom name falls back to the Allium
    // definition's display name, then to the item's own name.
    private String displayName(ItemStack stack) {
        ItemMeta meta = stack.getItemMeta();
        // The definition lookup only runs when the custom name is present but blank after
        // stripping colour codes; any other stack goes straight to UtilitySupport.itemName.
        if (meta != null && meta.hasDisplayName()
                && ChatColor.stripColor(meta.getDisplayName()).isBlank()) {
            ItemService items = plugin.getItemService();
            if (items != null) {
                // Identifies the stack, keeps its appearance key only when the provider is
                // "allium", loads that definition, translates '&' colour codes and strips them,
                // and discards a blank result.
                Optional<String> alliumName = items.identify(stack)
                        .map(ItemRef::appearance)
                        .filter(key -> key.provider().equals("allium"))
                        .flatMap(key -> items.getAlliumItem(key.id()))
                        .map(AlliumItemDefinition::displayName)
                        .map(text -> ChatColor.stripColor(
                                ChatColor.translateAlternateColorCodes('&', text)))
                        .filter(text -> !text.isBlank());
                if (alliumName.isPresent()) return alliumName.get();
            }
            return UtilitySupport.itemName(stack);
        }
        return UtilitySupport.itemName(stack);
    }

    // Reports the delivery outcome to the sender, and to the recipient when it is someone else.
    private void report(CommandSender sender, Player target, String targetName, String item,
                        OverflowPolicy policy, DeliveryOutcome outcome, Throwable failure) {
        // A failure ends reporting here: it is logged and reported as failed. getMessage may be
        // null, which String.valueOf renders as "null".
        if (failure != null) {
            // An unhandled async throwable would otherwise disappear without a log line.
            plugin.logger().warning("Give to " + targetName + " failed: " + failure);
            onOwner(sender, () -> send(sender, "failed", "{item}", item,
                    "{reason}", String.valueOf(failure.getMessage())));
            return;
        }
        // Placeholder and value pairs shared by the recipient and sender messages.
        String[] base = {
                "{player}", targetName, "{item}", item,
                "{amount}", Integer.toString(outcome.requested()),
                "{given}", Integer.toString(outcome.given()),
                "{dropped}", Integer.toString(outcome.dropped()),
                "{leftover}", Integer.toString(outcome.leftover()),
                "{policy}", policy.configName()
        };
        // Only DELIVERED and DEGRADED count as the recipient having received items.
        boolean received = outcome.status() == DeliveryOutcome.Status.DELIVERED
                || outcome.status() == DeliveryOutcome.Status.DEGRADED;
        // Identity comparison: when players give to themselves they get only the sender message.
        if (received && target != sender) {
            onOwner(target, () -> { if (target.isOnline()) send(target, "received", base); });
        }
        onOwner(sender, () -> {
            switch (outcome.status()) {
                // A delivery that had to drop items is reported as "dropped" rather than
                // "delivered".
                case DELIVERED -> send(sender, outcome.dropped() > 0 ? "dropped" : "delivered", base);
                case DEGRADED -> send(sender, "degraded", base);
                case PARTIAL -> send(sender, "partial", base);
                case REFUSED_FULL -> send(sender, "refused", base);
                case REFUSED_UNRESOLVED -> send(sender, "refused-unresolved", base);
                case TARGET_OFFLINE -> send(sender, "offline", base);
                case CANCELLED_BY_EVENT -> send(sender, "cancelled", base);
                case FAILED -> send(sender, "failed", "{item}", item, "{reason}", "delivery failed");
            }
            // Outcome warnings follow the status message, with enchantment warnings again offered
            // to EnchantFeedback first.
            for (String warning : outcome.warnings()) {
                if (EnchantFeedback.send(plugin, sender, warning)) continue;
                send(sender, "warning", "{warning}", warning);
            }
        });
    }

    private void onOwner(CommandSender sender, Runnable task) {
        // Off Folia the task runs immediately on the calling thread.
        if (!BukkitServerThread.isFolia()) {
            task.run();
            return;
        }
        BukkitServerThread.onOwner(plugin, plugin.getScheduler(), sender, () -> {
            // On Folia the task is dropped if the receiver is a player who went offline before it
            // ran; non-player senders always get it.
            if (!(sender instanceof Player player) || player.isOnline()) task.run();
        });
    }

    /**
     * Resolves a target token to the players it names: a selector (gated by the vanilla
     * selector permission), a UUID, or an exact player name.
     */
    private List<Player> targets(BukkitCommandContext ctx, String token) {
        List<Player> result = new ArrayList<>();
        // Selectors are checked against the vanilla selector permission before the server parses
        // them.
        if (token.startsWith("@")) {
            if (!ctx.sender().hasPermission(PERMISSION_SELECTOR)) {
                ctx.sendOutcome(ctx.sender(), "invalid", "{reason}",
                        "selectors such as " + token + " need " + PERMISSION_SELECTOR
                                + "; name the player instead");
                return List.of();
            }
            List<Entity> matched;
            try {
                matched = plugin.getServer().selectEntities(ctx.sender(), token);
            } catch (IllegalArgumentException e) {
                ctx.sendOutcome(ctx.sender(), "invalid", "{reason}",
                        "bad selector " + token + ": " + e.getMessage());
                return List.of();
            }
            for (Entity entity : matched) {
                if (entity instanceof Player player) result.add(player);
            }
            // Only when the selector matched entities but none were players does this message
            // apply; an empty match falls through to player-not-found.
            if (result.isEmpty() && !matched.isEmpty()) {
                ctx.sendOutcome(ctx.sender(), "invalid", "{reason}",
                        "only players may be given items (" + token + ")");
                return List.of();
            }
        } else if (token.length() == 36
                && token.chars().filter(c -> c == '-').count() == 4) {
            try {
                Player player = plugin.getServer().getPlayer(UUID.fromString(token));
                if (player != null) result.add(player);
            } catch (IllegalArgumentException ignored) {
                // Not a valid UUID: fall through to the not-found notice.
            }
        } else {
            Player player = plugin.getServer().getPlayerExact(token);
            if (player != null) result.add(player);
        }
        // Every lookup that ends empty without an earlier message gets the player-not-found
        // notice, including an unparsable UUID or an offline player.
        if (result.isEmpty()) {
            plugin.getMessageManager().sendByKey(ctx.sender(),
                    spec().messageKeys().playerNotFoundKey(), "{player}", token);
        }
        return result;
    }

    /**
     * Gives the phrase shown as {status} in the unresolved-item message; the switch is exhaustive,
     * so a new ResolutionStatus constant fails compilation until it is mapped here.
     */
    static String describe(ResolutionStatus status) {
        return switch (status) {
            case RESOLVED -> "found";
            case UNKNOWN_ID -> "unknown item";
            case PROVIDER_ABSENT -> "its plugin is not installed";
            case PROVIDER_LOADING -> "its plugin is still loading";
            case PROVIDER_FAILED -> "its plugin failed to load";
            case REJECTED -> "refused";
        };
    }
}

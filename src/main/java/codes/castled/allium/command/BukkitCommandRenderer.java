/*
 * Connects one declarative command spec and its handler to Bukkit's command execution and
 * tab-completion callbacks. On execution, the family policy first admits or rejects the sender and
 * label. The handler may then rewrite the arguments for an alias, and finally the handler runs
 * with a context built from the final arguments. Tab completion runs a long chain of special cases
 * in which the first match returns: handler-specific completers, teleport selectors and
 * coordinates, world names, module subcommands, and enchantments. Only when none of them matches
 * does it fall back to the spec's own completion, which is fed by an anonymous context that
 * queries plugin modules, and it then merges in matching online player names for player-type
 * arguments.
 */
package codes.castled.allium.command;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.BlockToolCommand;
import codes.castled.allium.command.essentials.BroadcastCommand;
import codes.castled.allium.command.essentials.ClearInventoryCommand;
import codes.castled.allium.command.essentials.CondenseCommand;
import codes.castled.allium.command.essentials.FireworkCommand;
import codes.castled.allium.command.essentials.GlowCommand;
import codes.castled.allium.command.essentials.InformCommand;
import codes.castled.allium.command.essentials.PlayerTimeCommand;
import codes.castled.allium.command.essentials.PlayerWeatherCommand;
import codes.castled.allium.command.essentials.PotionCommand;
import codes.castled.allium.command.essentials.RecipeCommand;
import codes.castled.allium.command.essentials.RemoveCommand;
import codes.castled.allium.command.essentials.SpawnMobCommand;
import codes.castled.allium.command.essentials.TextFileCommand;
import codes.castled.allium.command.essentials.UnlimitedCommand;
import codes.castled.allium.command.explosion.ExplodeCommand;
import codes.castled.allium.command.explosion.FireballCommand;
import codes.castled.allium.command.explosion.NukeCommand;
import codes.castled.allium.command.moderation.ReportCommand;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandCompletionContext;
import codes.castled.allium.command.spec.CommandFamilyPolicy;
import codes.castled.allium.command.spec.CommandNodeSpec;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.command.spec.SuggestionSource;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.command.teleport.RtpCommand;
import codes.castled.allium.command.teleport.SetTprCommand;
import codes.castled.allium.command.tools.PowerToolCommand;
import codes.castled.allium.command.tools.UnrestrainCommand;
import codes.castled.allium.command.tools.VoucherCommand;
import codes.castled.allium.command.worth.SellCommand;
import codes.castled.allium.command.worth.SetWorthCommand;
import codes.castled.allium.command.worth.WorthCommand;
import codes.castled.allium.item.library.EnchantCompletions;
import codes.castled.allium.module.ChatModule;
import codes.castled.allium.module.CreativeModule;
import codes.castled.allium.module.HideModule;
import codes.castled.allium.module.ItemsModule;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.MailModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.TeleportModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.naming.OnlinePlayerMatcher;
import codes.castled.allium.naming.PlayerNameService;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.teleport.CoordinateArgs;
import codes.castled.allium.teleport.TeleportTargets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders a {@link CommandSpec} as Bukkit command execution and completion.
 */
public final class BukkitCommandRenderer implements CommandExecutor, TabCompleter {
    /**
     * Gives access to the message manager, the module manager, the server and player-name
     * services, all of which are looked up on each call rather than cached here.
     */
    private final PluginStart plugin;
    /**
     * Decides for each call whether the spec is allowed, disabled or denied for the given label
     * and sender permissions; both execution and completion consult it first.
     */
    private final CommandFamilyPolicy policy;
    /**
     * Owns the spec and performs the alias argument rewrites, custom completions and execution;
     * its runtime type also chooses which handler-specific completer branch applies.
     */
    private final SpecCommandHandler handler;

    /**
     * All three collaborators are required; a null fails at construction with the parameter name
     * as the message instead of failing later inside a Bukkit callback.
     */
    public BukkitCommandRenderer(PluginStart plugin, CommandFamilyPolicy policy, SpecCommandHandler handler) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.policy = Objects.requireNonNull(policy, "policy");
        this.handler = Objects.requireNonNull(handler, "handler");
    }

    /**
     * Delegates to the handler, so the renderer and the handler always report the same spec.
     */
    public CommandSpec spec() {
        return handler.spec();
    }

    public SpecCommandHandler handler() {
        return handler;
    }

    /**
     * Always returns true, including on rejection or invalid usage, so Bukkit never prints its own
     * usage text; every error message is sent here from the spec's message keys.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender,
                              @NotNull Command command,
                              @NotNull String label,
                              @NotNull String[] args) {
        CommandSpec spec = handler.spec();
        // Admission uses the label as typed, so the same spec can be admitted under one alias and
        // rejected under another; the sender's permission check is passed in as a method
        // reference.
        CommandFamilyPolicy.Admission admission = policy.admission(spec, label, sender::hasPermission);
        if (admission == CommandFamilyPolicy.Admission.DISABLED) {
            plugin.getMessageManager().sendByKey(sender, spec.messageKeys().moduleDisabledKey());
            return true;
        }
        if (admission == CommandFamilyPolicy.Admission.NO_PERMISSION) {
            // The {cmd} placeholder is filled with the canonical name, not the label, so an alias
            // user sees the main command name in the denial.
            plugin.getMessageManager().sendByKey(sender, spec.messageKeys().noPermissionKey(), "{cmd}", spec.canonicalName());
            return true;
        }

        // The handler may map alias-specific arguments onto the canonical shape before execution;
        // the rewrite happens only after admission, so a rejected sender never reaches it.
        SpecCommandHandler.AliasTransform transform = handler.transformExecutionArgs(label, args);
        if (transform instanceof SpecCommandHandler.AliasTransform.InvalidUsage invalid) {
            // Invalid alias usage stops here and shows the usage card for the typed label; the
            // handler does not run.
            CommandUsageCard.sendInvalid(plugin, sender, spec, label, invalid.usages());
            return true;
        }
        // Only a Pass result replaces the arguments; any other transform variant runs the handler
        // with the original args unchanged.
        String[] effectiveArgs = transform instanceof SpecCommandHandler.AliasTransform.Pass pass ? pass.args() : args;
        handler.execute(new BukkitCommandContext(plugin, spec, sender, label, effectiveArgs));
        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender,
                                                 @NotNull Command command,
                                                 @NotNull String label,
                                                 @NotNull String[] args) {
        // Branch order below matters: each check returns on a match, so an earlier special case
        // hides every later one for the same spec or handler type.
        CommandSpec spec = handler.spec();
        // Any result other than ALLOWED, including disabled and no-permission, yields an empty
        // list rather than null, which keeps Bukkit from falling back to its default player-name
        // suggestions.
        if (policy.admission(spec, label, sender::hasPermission) != CommandFamilyPolicy.Admission.ALLOWED) {
            return List.of();
        }
        // Handler-provided completions take precedence over every built-in rule below; both a null
        // Optional and an empty one fall through.
        Optional<List<String>> custom = handler.customCompletions(sender, label, args);
        if (custom != null && custom.isPresent()) {
            return custom.get();
        }
        if (spec == CoreCommandSpecs.CLEARINVENTORY
                && handler instanceof ClearInventoryCommand clearInventoryCommand) {
            return clearInventoryCommand.complete(sender, args);
        }
        // Item-name completion applies to the second argument of give and the first argument of i,
        // and only when the items module is present and enabled and the sender holds the give
        // permission.
        if ((spec.canonicalName().equals("give") && args.length == 2
                || spec.canonicalName().equals("i") && args.length == 1)
                && sender.hasPermission("allium.give")
                && plugin.getModuleManager().getModule("items") instanceof ItemsModule items && items.isEnabled()) {
            return items.complete(args[args.length - 1]);
        }
        // When the last token starts with @, this branch always returns, so for these four
        // commands the later selector branch and the spec's completion never see a selector token.
        if (Set.of("tp", "tpo", "tphere", "there").contains(spec.canonicalName())
                && args.length > 0 && args[args.length - 1].startsWith("@")) {
            if (!sender.hasPermission(spec.basePermission())) {
                return List.of();
            }
            String partial = args[args.length - 1];
            // Senders without selector rights can only get @s, and only on tp and tpo; for
            // example, a partial "@" then yields ["@s"], while on tphere it yields nothing.
            if (!TeleportTargets.selectors(sender)) {
                return (spec.canonicalName().equals("tp") || spec.canonicalName().equals("tpo"))
                        && "@s".startsWith(partial) ? List.of("@s") : List.of();
            }
            // @a and @e each need either the admin permission or their own selector permission;
            // @p, @r and @s only need to match the prefix.
            return Stream.of("@p", "@r", "@a", "@s", "@e")
                    .filter(option -> option.startsWith(partial))
                    .filter(option -> !option.equals("@a")
                            || sender.hasPermission("allium.admin")
                            || sender.hasPermission("allium.command.selector.all"))
                    .filter(option -> !option.equals("@e")
                            || sender.hasPermission("allium.admin")
                            || sender.hasPermission("allium.command.selector.entities"))
                    .toList();
        }
        if (spec.canonicalName().equals("help") && handler instanceof HelpCommand help) {
            return help.complete(sender, args);
        }
        if (handler instanceof TextFileCommand textFileCommand) {
            return textFileCommand.complete(sender, args);
        }
        if (handler instanceof InformCommand informCommand) {
            return informCommand.complete(sender, args);
        }
        if (handler instanceof UnrestrainCommand unrestrainCommand) {
            return unrestrainCommand.complete(sender, args);
        }
        if (handler instanceof BroadcastCommand broadcastCommand) {
            return broadcastCommand.complete(sender, args);
        }
        if (handler instanceof BlockToolCommand blockToolCommand) {
            return blockToolCommand.complete(sender, args);
        }
        if (handler instanceof RemoveCommand removeCommand) {
            return removeCommand.complete(sender, args);
        }
        if (handler instanceof CondenseCommand condenseCommand) {
            return condenseCommand.complete(sender, args);
        }
        // Unlimited's completer is used only for the first argument; later positions continue down
        // the chain to the spec's completion.
        if (args.length == 1 && handler instanceof UnlimitedCommand unlimitedCommand) {
            return unlimitedCommand.complete(sender, args);
        }
        if (handler instanceof SpawnMobCommand spawnMobCommand) {
            return spawnMobCommand.complete(sender, args);
        }
        if (handler instanceof GlowCommand glowCommand) {
            return glowCommand.complete(sender, args);
        }
        if (handler instanceof RtpCommand rtpCommand) {
            return rtpCommand.complete(sender, args);
        }
        if (handler instanceof SetTprCommand setTprCommand) {
            return setTprCommand.complete(sender, args);
        }
        if (handler instanceof SellCommand sellCommand) {
            return sellCommand.complete(sender, args);
        }
        if (handler instanceof WorthCommand worthCommand) {
            return worthCommand.complete(sender, args);
        }
        if (handler instanceof SetWorthCommand setWorthCommand) {
            return setWorthCommand.complete(sender, args);
        }
        if (handler instanceof VoucherCommand voucherCommand) {
            return voucherCommand.complete(sender, label, args);
        }
        if (handler instanceof RecipeCommand recipeCommand) {
            return recipeCommand.complete(sender, args);
        }
        if (handler instanceof PotionCommand potionCommand) {
            return potionCommand.complete(sender, args);
        }
        if (handler instanceof FireworkCommand fireworkCommand) {
            return fireworkCommand.complete(sender, args);
        }
        if (handler instanceof PlayerTimeCommand playerTimeCommand) {
            return playerTimeCommand.complete(sender, args);
        }
        if (handler instanceof PlayerWeatherCommand playerWeatherCommand) {
            return playerWeatherCommand.complete(sender, args);
        }
        if (handler instanceof ReportCommand reportCommand) {
            return reportCommand.complete(sender, args);
        }
        if (handler instanceof FireballCommand fireballCommand) {
            return fireballCommand.complete(sender, args);
        }
        if (handler instanceof NukeCommand nukeCommand) {
            return nukeCommand.complete(sender, args);
        }
        if (handler instanceof ExplodeCommand explodeCommand) {
            return explodeCommand.complete(sender, args);
        }
        if (handler instanceof PowerToolCommand powerToolCommand) {
            return powerToolCommand.complete(sender, label, args);
        }
        if (handler instanceof CreativeModule creativeModule) {
            return creativeModule.complete(sender, args);
        }
        // World completion returns for the first argument only, whether or not the teleport module
        // is available, and lists at most 50 worlds the sender can reach, matched by
        // case-insensitive prefix.
        if (spec.canonicalName().equals("world") && args.length == 1) {
            if (!sender.hasPermission("allium.world")) {
                return List.of();
            }
            if (plugin.getModuleManager().getModule("teleport") instanceof TeleportModule tp
                    && tp.isEnabled() && tp.teleports() != null) {
                String partial = args[0];
                return tp.teleports().accessibleWorlds(sender).stream()
                        .filter(world -> CoordinateArgs.startsWithIgnoreCase(world, partial))
                        .limit(50)
                        .toList();
            }
            return List.of();
        }
        // tp and tpo switch to coordinate completion once a coordinate has been typed in the first
        // position (with at least two tokens) or in the second position (with at least three
        // tokens); tppos always uses it.
        boolean coordinateFirst = (spec.canonicalName().equals("tp") || spec.canonicalName().equals("tpo"))
                && args.length >= 2 && CoordinateArgs.isCoordinate(args[0]);
        boolean coordinateSecond = (spec.canonicalName().equals("tp") || spec.canonicalName().equals("tpo"))
                && args.length >= 3 && CoordinateArgs.isCoordinate(args[1]);
        if (coordinateFirst || coordinateSecond || spec.canonicalName().equals("tppos")) {
            if (spec.canonicalName().equals("tp") && !sender.hasPermission("allium.tp.position")) {
                return List.of();
            }
            if (spec.canonicalName().equals("tpo") && !sender.hasPermission("allium.tpo")) {
                return List.of();
            }
            if (spec.canonicalName().equals("tppos") && !sender.hasPermission("allium.tppos")) {
                return List.of();
            }
            // coordinateStart is the index of the token being completed, counted from the first
            // coordinate; for example, tp Alex 1 2 _ gives args length 4, second-position offset
            // 1, so index 2. When both of the first two tokens are coordinates, the offset is
            // not subtracted, so tp 1 2 _ gives 2.
            int coordinateStart = args.length - 1 - (coordinateSecond && !coordinateFirst ? 1 : 0);
            String partial = args.length == 0 ? "" : args[args.length - 1];
            // Indices 0 through 4 suggest only "~", and only while the partial is empty or "~";
            // for tppos with no arguments the index is -1, so "~" is offered.
            if (coordinateStart < 5) {
                return "~".startsWith(partial) ? List.of("~") : List.of();
            }
            // Index 5 offers every loaded world name, sorted and limited to 50, without the access
            // filter used by the world command; later indices offer nothing.
            if (coordinateStart == 5) {
                return plugin.getServer().getWorlds().stream()
                        .map(WorldInfo::getName)
                        .filter(name -> CoordinateArgs.startsWithIgnoreCase(name, partial))
                        .sorted()
                        .limit(50)
                        .toList();
            }
            return List.of();
        }
        // The allium subcommands below drop the first token and pass the rest to the owning module
        // or handler, so their completers see argument positions relative to the subcommand.
        if (spec.canonicalName().equals("allium") && args.length >= 2
                && args[0].equalsIgnoreCase("creativemanager")) {
            if (plugin.getModuleManager().getModule("creative") instanceof CreativeModule creative && creative.isEnabled()) {
                return creative.complete(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            return List.of();
        }
        if (spec.canonicalName().equals("allium") && args.length >= 2
                && (args[0].equalsIgnoreCase("addon") || args[0].equalsIgnoreCase("addons"))
                && handler instanceof AlliumCommand allium) {
            return allium.completeAddon(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        if (spec.canonicalName().equals("allium") && args.length >= 2
                && args[0].equalsIgnoreCase("hide")) {
            if (plugin.getModuleManager().getModule("hide") instanceof HideModule hide && hide.isEnabled()) {
                return hide.hide().complete(sender, Arrays.copyOfRange(args, 1, args.length));
            }
            return List.of();
        }
        // Channel and nick share a base-permission gate, and that gate applies only when a module
        // manager exists; a denied sender gets nothing here, even for positions that would
        // otherwise reach the spec.
        boolean channelRoot = spec.canonicalName().equals("channel");
        boolean nickOthers = spec.canonicalName().equals("nick");
        if ((channelRoot || nickOthers) && plugin.getModuleManager() != null) {
            if (!sender.hasPermission(spec.basePermission())) {
                return List.of();
            }
            // The label is stripped of any namespace prefix before the comparison, so
            // plugin:channel also matches, while other aliases of the channel spec fall through to
            // the generic completion.
            if (channelRoot && sender instanceof Player player
                    && label.substring(label.lastIndexOf(':') + 1).equals("channel")
                    && plugin.getModuleManager().getModule("chat") instanceof ChatModule chat && chat.isEnabled()) {
                // The first token offers join or leave, the second offers channel names from the
                // chat module, and the third offers read or write; a fourth or later token gets no
                // suggestions.
                if (args.length <= 1) {
                    return Stream.of("join", "leave")
                            .filter(action -> args.length == 0 || action.startsWith(args[0]))
                            .toList();
                }
                if (args.length == 2) {
                    return chat.chat().complete(player, args[1]);
                }
                if (args.length == 3) {
                    return Stream.of("read", "write")
                            .filter(mode -> mode.startsWith(args[2]))
                            .toList();
                }
                return List.of();
            }
            // A nick completion on the first argument for others lists up to 64 names, or nothing
            // when the name service is missing; any other position falls through.
            if (nickOthers && args.length == 1 && sender.hasPermission("allium.nick.others")) {
                PlayerNameService names = plugin.getPlayerNames();
                return names == null ? List.of() : names.complete(sender, args[0], 64);
            }
        }
        // The enchantment list depends on an item: by default it is the sender's own main-hand
        // item, offered at the first argument. At the second argument the named player's item is
        // used instead, but only when that player is online and visible and the sender may enchant
        // others.
        if (spec.canonicalName().equals("enchant") && sender.hasPermission("allium.enchant")) {
            Player target = sender instanceof Player player ? player : null;
            String partial = args.length == 0 ? "" : args[args.length - 1];
            boolean itemCompletion = args.length <= 1;
            // If args[0] does not name a visible online player, itemCompletion stays false and the
            // request falls through to the generic completion below.
            if (args.length == 2 && sender.hasPermission("allium.enchant.others")) {
                Player named = plugin.getServer().getPlayerExact(args[0]);
                if (named != null && PlayerNameVisibility.canSee(sender, named)) {
                    target = named;
                    itemCompletion = true;
                }
            }
            if (itemCompletion) {
                // Console senders have no target, so held is null and completion uses no item and
                // no existing enchantments.
                ItemStack held = target == null ? null : target.getInventory().getItemInMainHand();
                // Books that store enchantments report their stored set, and every other item
                // reports its applied enchantments, so names already present can be told apart
                // from new ones.
                Set<Enchantment> present = held == null || held.getItemMeta() == null
                        ? Set.of()
                        : held.getItemMeta() instanceof EnchantmentStorageMeta storage
                        ? storage.getStoredEnchants().keySet()
                        : held.getItemMeta().getEnchants().keySet();
                return EnchantCompletions.names(held, partial, present);
            }
        }
        // Same selector rules as the earlier branch, with the selector permission required up
        // front rather than as a fallback to @s.
        if (Set.of("tp", "tphere", "there").contains(spec.canonicalName())
                && sender.hasPermission(spec.basePermission()) && TeleportTargets.selectors(sender)
                && args.length > 0 && args[args.length - 1].startsWith("@")) {
            return Stream.of("@p", "@r", "@s", "@a", "@e")
                    .filter(option -> option.startsWith(args[args.length - 1]))
                    // Hide selectors the sender is not allowed to use.
                    .filter(option -> !option.equals("@a")
                            || sender.hasPermission("allium.command.selector.all")
                            || sender.hasPermission("allium.admin"))
                    .filter(option -> !option.equals("@e")
                            || sender.hasPermission("allium.command.selector.entities")
                            || sender.hasPermission("allium.admin"))
                    .toList();
        }
        // Built on each completion request and capturing this sender and spec, so that the
        // declarative spec completer can query plugin modules without knowing about them; every
        // lookup returns an empty list when its module is missing or disabled.
        CommandCompletionContext completionContext = new CommandCompletionContext() {
            @Override
            public List<String> travelNames(boolean warp, String partial) {
                // Warps and homes need a Player; home completion also receives the canonical name,
                // so it can differ between the commands that share it.
                if (sender instanceof Player player && plugin.getModuleManager() != null
                        && plugin.getModuleManager().getModule("travel") instanceof TravelModule travel
                        && travel.isEnabled()) {
                    return warp
                            ? travel.travel().completeWarps(player, partial)
                            : travel.travel().completeHomes(player, partial, spec.canonicalName());
                }
                return List.of();
            }

            @Override
            public List<String> kitNames(boolean allKits, String partial) {
                // The allKits flag is forwarded unchanged, letting the kits service decide which
                // kits to list for this sender.
                if (plugin.getModuleManager() != null
                        && plugin.getModuleManager().getModule("kits") instanceof KitsModule kits
                        && kits.isEnabled() && kits.kits() != null) {
                    return kits.kits().completeKits(sender, allKits, partial);
                }
                return List.of();
            }

            @Override
            public List<String> jailNames(String partial) {
                if (plugin.getModuleManager() != null
                        && plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderation
                        && moderation.isEnabled() && moderation.discipline() != null) {
                    return moderation.discipline().completeJails(partial);
                }
                return List.of();
            }

            @Override
            public boolean hasPermission(String perm) {
                // An empty or null permission node counts as granted, matching how the fuzzy merge
                // below treats unset nodes.
                return perm == null || perm.isEmpty() || sender.hasPermission(perm);
            }

            @Override
            public List<String> visibleOnlinePlayers() {
                return collectVisibleOnlinePlayers(plugin.getServer(), sender);
            }

            @Override
            public List<String> knownPlayers(String partial) {
                PlayerNameService names = plugin.getPlayerNames();
                // Without a name service, known players degrade to visible online players,
                // filtered by a case-insensitive prefix in the root locale and capped at 50, the
                // same cap as the service call.
                if (names == null) {
                    return collectVisibleOnlinePlayers(plugin.getServer(), sender).stream()
                            .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(partial.toLowerCase(Locale.ROOT)))
                            .limit(50)
                            .toList();
                }
                return names.complete(sender, partial, 50);
            }

            @Override
            public List<String> mailIds(boolean claim) {
                // Mailbox IDs need a Player sender and an enabled mail module with a service; the
                // claim flag is passed through to choose the listing.
                if (sender instanceof Player player && plugin.getModuleManager() != null
                        && plugin.getModuleManager().getModule("mail") instanceof MailModule mail
                        && mail.isEnabled() && mail.mail() != null) {
                    return mail.mail().completeMailbox(player, claim);
                }
                return List.of();
            }
        };
        // Alias rewriting for completion is separate from execution; NoCompletion suppresses
        // suggestions entirely for that label and argument shape.
        SpecCommandHandler.AliasTransform completionTransform = handler.transformCompletionArgs(label, args);
        if (completionTransform instanceof SpecCommandHandler.AliasTransform.NoCompletion) {
            return List.of();
        }
        String[] effectiveArgs = completionTransform instanceof SpecCommandHandler.AliasTransform.Pass pass
                ? pass.args()
                : args;
        // The spec's suggestions form the baseline; the fuzzy merge only appends to it and never
        // removes or reorders its entries.
        List<String> baseline = spec.complete(completionContext, effectiveArgs);
        List<String> merged = appendFuzzyOnlinePlayers(spec, completionContext, sender, effectiveArgs, baseline);
        // A lone first token that is empty or "~" on tp also gets "~" when the sender may teleport
        // to positions, because with a single argument the coordinate branch above never runs.
        if (spec.canonicalName().equals("tp") && args.length == 1 && "~".startsWith(args[0])
                && sender.hasPermission("allium.tp.position")) {
            // The list is copied into a new ArrayList before the add, so neither the spec's result
            // nor the merge result is modified.
            merged = new ArrayList<>(merged);
            merged.add("~");
        }
        return merged;
    }

    /**
     * Finds which declared argument the last token fills, and for online-player arguments appends
     * fuzzy player matches that are not already suggested. The baseline is returned unchanged
     * whenever any step rules the merge out.
     */
    private List<String> appendFuzzyOnlinePlayers(CommandSpec spec,
                                                  CommandCompletionContext completionContext,
                                                  CommandSender sender,
                                                  String[] args,
                                                  List<String> baseline) {
        if (args.length == 0) {
            return baseline;
        }
        String partial = args[args.length - 1];
        // Blank partials and selector tokens are skipped so an empty slot is not flooded with
        // every player, and so selectors keep their own suggestions.
        if (partial == null || partial.isBlank() || partial.startsWith("@")) {
            return baseline;
        }
        List<CommandArgSpec> arguments = spec.arguments();
        List<CommandNodeSpec> children = spec.children();
        int consumed = 0;
        // Each earlier token that matches a permitted child subcommand, ignoring case, descends
        // one level; the first token that matches no child stops the walk, and later tokens are
        // counted as positional arguments of the deepest node reached.
        for (int i = 0; i < args.length - 1; i++) {
            String token = args[i];
            CommandNodeSpec match = null;
            for (CommandNodeSpec child : children) {
                if (child.name().equalsIgnoreCase(token)
                        && (child.permissionNode() == null || child.permissionNode().isEmpty()
                        || completionContext.hasPermission(child.permissionNode()))) {
                    match = child;
                    break;
                }
            }
            if (match == null) {
                break;
            }
            arguments = match.arguments();
            children = match.children();
            consumed = i + 1;
        }
        // For example, with a child named add and args ["add", "Ste"], one token is consumed and
        // argIndex is 0, the first argument of add; with no matching child, the index is
        // args.length - 1 on the root.
        int argIndex = args.length - 1 - consumed;
        // A token beyond the node's declared arguments gets no merge, since there is no argument
        // spec whose source could be checked.
        if (argIndex < 0 || argIndex >= arguments.size()) {
            return baseline;
        }
        CommandArgSpec argument = arguments.get(argIndex);
        // Both the argument's own node and its suggestion's required permission must pass, so
        // hidden arguments never leak player names.
        if (argument.permissionNode() != null && !argument.permissionNode().isEmpty()
                && !completionContext.hasPermission(argument.permissionNode())) {
            return baseline;
        }
        SuggestionSpec suggestion = argument.suggestion();
        if (suggestion.requiredPermission() != null && !suggestion.requiredPermission().isEmpty()
                && !completionContext.hasPermission(suggestion.requiredPermission())) {
            return baseline;
        }
        SuggestionSource source = suggestion.source();
        if (source != SuggestionSource.ONLINE_PLAYERS && source != SuggestionSource.KNOWN_OR_ONLINE_PLAYERS) {
            return baseline;
        }
        // The matcher receives the raw partial and decides how loosely names match; an empty
        // result leaves the baseline list instance unchanged.
        List<String> online = OnlinePlayerMatcher.tabComplete(plugin, sender, partial);
        if (online.isEmpty()) {
            return baseline;
        }
        // New names are appended after the baseline in matcher order, and a name already present
        // in any letter case is skipped; the check is a linear scan per name, which suits short
        // completion lists.
        List<String> merged = new ArrayList<>(baseline);
        for (String name : online) {
            boolean present = false;
            for (String existing : merged) {
                if (name.equalsIgnoreCase(existing)) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                merged.add(name);
            }
        }
        return merged;
    }

    /**
     * Returns an immutable list of the names of online players that the audience can see, sorted
     * case-insensitively, or an empty list when the server or its player collection is null; null
     * players and null or empty names are skipped.
     */
    public static List<String> collectVisibleOnlinePlayers(Server server, CommandSender audience) {
        if (server == null || server.getOnlinePlayers() == null) {
            return List.of();
        }
        List<String> names = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player == null || !PlayerNameVisibility.canSee(audience, player)) {
                continue;
            }
            String name = player.getName();
            if (name != null && !name.isEmpty()) {
                names.add(name);
            }
        }
        // Sorting by the root-locale lowercase form keeps the order stable across server locales,
        // so a name like alex sorts next to Alex rather than after all capitalised names.
        names.sort(Comparator.comparing(value -> value.toLowerCase(Locale.ROOT)));
        return List.copyOf(names);
    }
}

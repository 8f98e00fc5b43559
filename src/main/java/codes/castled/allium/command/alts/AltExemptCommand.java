/*
 * Handles "add|remove|check <player> [reason]" against the alt repository. The name is first
 * resolved through the name cache, and the repository work is then handed to AltService.execute.
 * SQL failures are logged and reported as ALTS_UNAVAILABLE. Adding an exemption also removes the
 * player from the configured alt group on the server thread.
 */
package codes.castled.allium.command.alts;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.AltRepository;
import codes.castled.allium.alts.AltService;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.NameCache;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class AltExemptCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final AltService alts;

    public AltExemptCommand(PluginStart plugin, AltService alts) {
        this.plugin = plugin;
        this.alts = alts;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.ALTEXEMPT;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // With no arguments the action is empty, so the validation below rejects it.
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Only add, remove and check get past this check, which is why the switch's default branch
        // handles check.
        if (args.length < 2
                || !(action.equals("add") || action.equals("remove") || action.equals("check"))) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Every word after the name forms the reason, so "add Steve shared house" stores "shared
        // house".
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "No reason given";
        // Console and other non-player senders are recorded as "Console".
        String actor = sender instanceof Player player ? player.getName() : "Console";
        resolve(sender, args[1], entry -> alts.execute(() -> {
            try {
                switch (action) {
                    case "add" -> {
                        alts.repository().exempt(entry.uuid(), actor, reason, System.currentTimeMillis());
                        // The group removal and the ADDED reply are scheduled only after exempt
                        // returns. If it throws, the SQL handler runs instead and neither happens.
                        plugin.getScheduler().runOnServer(() -> {
                            alts.removeGroup(plugin.getServer().getOfflinePlayer(entry.uuid()), alts.settings().group());
                            UtilitySupport.send(plugin, sender, Messages.ALTS_EXEMPT_ADDED, "{player}",
                                    entry.name(), "{group}", alts.settings().group());
                        });
                    }
                    // unexempt returning false, meaning there was nothing to remove, gives
                    // ALTS_EXEMPT_NONE.
                    case "remove" -> tell(sender, alts.repository().unexempt(entry.uuid()) ? Messages.ALTS_EXEMPT_REMOVED : Messages.ALTS_EXEMPT_NONE,
                            "{player}", entry.name());
                    default -> {
                        // The status reply shows the stored actor and reason; the timestamp
                        // written by add is not shown.
                        Optional<AltRepository.Exemption> exemption = alts.repository().exemption(entry.uuid());
                        if (exemption.isEmpty()) {
                            tell(sender, Messages.ALTS_EXEMPT_NONE, "{player}", entry.name());
                        } else {
                            tell(sender, Messages.ALTS_EXEMPT_STATUS, "{player}", entry.name(),
                                    "{actor}", exemption.get().actor(), "{reason}", exemption.get().reason());
                        }
                    }
                }
            } catch (SQLException persistenceFailure) {
                // The log includes the action and the SQL message.
                plugin.logger().warning("/altexempt " + action
                        + " failed: " + persistenceFailure.getMessage());
                tell(sender, Messages.ALTS_UNAVAILABLE);
            }
        }, new CompletableFuture<Void>() {
            @Override
            public boolean completeExceptionally(Throwable ex) {
                tell(sender, Messages.ALTS_UNAVAILABLE);
                return true;
            }
        }));
    }

    private void tell(CommandSender sender, Messages message, String... placeholders) {
        UtilitySupport.send(plugin, sender, message, placeholders);
    }

    private void resolve(CommandSender sender, String name,
                         Consumer<NameCache.Entry> consumer) {
        // Rejected before any lookup when there is no name cache, or when the name is not 1 to 16
        // letters, digits or underscores; "Steve-1" gets INFO_SEEN_UNKNOWN.
        if (plugin.getPlayerNames() == null
                || !name.matches("[A-Za-z0-9_]{1,16}")) {
            UtilitySupport.send(plugin, sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
            return;
        }
        plugin.getPlayerNames().resolve(name).whenComplete((result, failure) ->
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
                    // A failed lookup is treated the same as an unknown name.
                    Optional<NameCache.Entry> entry = failure == null ? result : Optional.empty();
                    if (entry.isEmpty()) plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", name);
                    else consumer.accept(entry.get());
                }, () -> {}, 0L));
    }

}

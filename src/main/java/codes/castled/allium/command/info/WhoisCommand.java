/*
 * Builds an identity card for a player: header, UUID, dates, an optional location, name history
 * and extra details. execute looks up the profile asynchronously and works out what the sender may
 * see. It then captures live facts on the target's side into a LiveProfile and passes them to
 * report on the sender's side. A null profile selects the offline card, used for offline targets
 * and for vanished targets the sender may not see.
 */
package codes.castled.allium.command.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.info.PlayerInfoRecord;
import codes.castled.allium.info.PlayerInfoService;
import codes.castled.allium.info.WhoisExtras;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameRepository;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /whois <player>} - identity card with username history. */
public final class WhoisCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final PlayerInfoService info;
    /**
     * One WhoisExtras instance is created per command object and reused on every lookup, both to
     * capture live details and to send the extra lines.
     */
    private final WhoisExtras extras;

    public WhoisCommand(PluginStart plugin, PlayerInfoService info) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.info = Objects.requireNonNull(info, "info");
        this.extras = new WhoisExtras(plugin);
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.WHOIS;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        if (args.length != 1 || args[0].isBlank()) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }

        CommandSender sender = ctx.sender();
        String target = args[0].trim();
        // Unlike the seen and playtime lookups, this one passes true, and report later reads
        // nameHistory from the result.
        info.lookupProfile(sender, target, true).whenComplete((optional, failure) -> info.runFor(sender, () -> {
            if (failure != null) {
                plugin.logger().warning("Failed /whois lookup for " + target + ": " + failure.getMessage());
                plugin.getMessageManager().send(sender, Messages.INFO_STORAGE_FAILED);
                return;
            }
            if (optional.isEmpty()) {
                plugin.getMessageManager().send(sender, Messages.INFO_SEEN_UNKNOWN, "{player}", target);
                return;
            }

            var result = optional.get();
            PlayerInfoRecord record = result.record();
            Player online = plugin.getServer().getPlayer(record.uuid());
            // The offline card needs only the stored result, so this one Runnable serves a missing
            // target, onTarget's fallback and a hidden target.
            Runnable offline = () -> report(sender, result, null);
            if (online == null) {
                offline.run();
                return;
            }
            // Console and the target itself may always read the vanish state; the vanish.see
            // permission extends this to other senders.
            boolean mayReadOwnVanished = !(sender instanceof Player) || sender == online;
            boolean mayReadVanished = mayReadOwnVanished || sender.hasPermission("allium.vanish.see");
            // These permissions are read once, before the switch to the target's side, so the
            // capture knows whether to record the location and the extras.
            boolean mayViewLocation = sender.hasPermission("allium.whois.location");
            boolean mayViewExtra = sender.hasPermission("allium.whois.extra");
            boolean mayResolveIp = sender.hasPermission("allium.whois.ip");

            // Live facts are read on the target's side, then reported on the sender's.
            UtilitySupport.onTarget(plugin, sender, online, () -> {
                boolean vanished = PlayerNameVisibility.isVanished(online);
                // && binds tighter than ||, so this reads as: the target is gone, or it is
                // vanished and the sender may not see it; both cases show the offline card.
                if (!online.isOnline() || vanished && !mayReadVanished) {
                    UtilitySupport.onOwner(plugin, sender, offline);
                    return;
                }
                String tags = (info.isAfk(online) ? " &7[AFK]" : "")
                        + (vanished ? " &8[Vanished]" : "");
                LiveProfile profile = new LiveProfile(
                        online.getName(),
                        tags,
                        vanished,
                        PlayerInfoService.formatElapsed(info.onlineDurationMillis(online, record)),
                        mayViewLocation ? online.getLocation() : null,
                        mayViewExtra ? extras.capture(online, mayResolveIp) : null);
                UtilitySupport.onOwner(plugin, sender, () -> {
                    // vanish.see is checked again on the sender's side, so if the sender lost it
                    // after the first check, a vanished target still shows as offline.
                    if (profile.vanished() && !mayReadOwnVanished
                            && !sender.hasPermission("allium.vanish.see")) {
                        offline.run();
                        return;
                    }
                    report(sender, result, profile);
                });
            }, offline);
        }));
    }

    /** Live-only whois facts captured on the target's side. */
    private record LiveProfile(String name, String tags, boolean vanished, String onlineFor,
                               Location location, WhoisExtras.LiveDetails details) {
    }

    /**
     * Writes the card in a fixed order: header, UUID, dates, location if present, aliases, then
     * the WhoisExtras lines. A non-null profile selects the online layout with the live name, tags
     * and online time. A null profile uses the stored last name and last-seen time.
     */
    private void report(CommandSender sender, PlayerInfoService.ProfileLookupResult result, LiveProfile profile) {
        PlayerInfoRecord record = result.record();
        String firstJoin = info.formatTimestamp(record.firstJoin());
        // The aliases are the history names joined with commas, in the order the lookup returned
        // them; an empty history gives an empty names line.
        String aliases = result.nameHistory().stream()
                .map(PlayerNameRepository.NameHistoryEntry::name)
                .collect(Collectors.joining(", "));

        if (profile != null) {
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_HEADER,
                    "{player}", profile.name(),
                    "{status}", "online",
                    "{tags}", profile.tags());
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_UUID,
                    "{uuid}", record.uuid().toString());
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_DATES,
                    "{first_join}", firstJoin,
                    "{seen_label}", "Online for",
                    "{seen_value}", profile.onlineFor());
            // The location permission is checked again at send time, and a location whose world is
            // null prints nothing.
            if (sender.hasPermission("allium.whois.location")) {
                var location = profile.location();
                if (location != null && location.getWorld() != null) {
                    plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_LOCATION,
                            "{world}", location.getWorld().getName(),
                            "{x}", Integer.toString(location.getBlockX()),
                            "{y}", Integer.toString(location.getBlockY()),
                            "{z}", Integer.toString(location.getBlockZ()));
                }
            }
        } else {
            String lastSeen = info.formatDurationSince(record.lastSeen());
            String lastSeenDate = info.formatTimestamp(record.lastSeen());
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_HEADER,
                    "{player}", record.lastName(),
                    "{status}", "offline",
                    "{tags}", "");
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_UUID,
                    "{uuid}", record.uuid().toString());
            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_DATES,
                    "{first_join}", firstJoin,
                    "{seen_label}", "Last seen",
                    "{seen_value}", lastSeen + " ago (" + lastSeenDate + ")");
        }
        plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_NAMES,
                "{names}", aliases);

        // An offline card passes the stored last name and null details; an online card passes the
        // live name and whatever details were captured, which may also be null.
        extras.sendWhois(sender, record.uuid(), profile == null ? record.lastName() : profile.name(),
                profile == null ? null : profile.details());
    }
}

/*
 * Builds the extra lines for WHOIS and /seen from other plugin services, keeping only the plugin
 * reference. A caller snapshots an online player with capture, then passes that snapshot to
 * sendWhois, or null for a subject who is not online. sendWhois sends the state and vitals lines,
 * then the moderation flags, then either the asynchronous alt lines or the captured IP, and last
 * the clickable action list. sendSeen reuses the alt path and sends no actions. When the alts
 * service is present, the actions run as its completion step, so they always follow the alt lines.
 */
package codes.castled.allium.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.alts.AltService;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.compat.GodModeCompatProvider;
import codes.castled.allium.compat.HealthCompatProvider;
import codes.castled.allium.message.MessageManager;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.AltsModule;
import codes.castled.allium.module.ModerationModule;
import codes.castled.allium.module.PlayerInfoModule;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;
import codes.castled.allium.text.SpigotComponents;
import codes.castled.allium.text.TextFormatter;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** Extra WHOIS and {@code /seen} lines: live state and vitals, moderation flags, alt
 *  details and a configurable action list. Everything here reads existing services and
 *  owns no state of its own. */
public final class WhoisExtras {

    /** Permissions for the extra WHOIS lines and the WHOIS IP line. */
    public static final String PERMISSION_EXTRA = "allium.whois.extra";
    public static final String PERMISSION_WHOIS_IP = "allium.whois.ip";

    /** Permissions for the alt and IP lines of {@code /seen}. */
    public static final String PERMISSION_SEEN_ALTS = "allium.seen.alts";
    public static final String PERMISSION_SEEN_IP = "allium.seen.ip";

    /**
     * The only field; modules are looked up again on every call, so a module that is disabled
     * while the server runs is treated as off from the next call on.
     */
    private final PluginStart plugin;

    public WhoisExtras(PluginStart plugin) {
        this.plugin = plugin;
    }

    /**
     * Localized text for a flag, resolved fresh through the message manager on each call.
     */
    private String yesNo(boolean value) {
        return plugin.getMessageManager().resolve(value ? Messages.INFO_YES : Messages.INFO_NO);
    }

    /**
     * Null when the "alts" module is missing, is not an AltsModule, or is disabled; callers treat
     * null as the feature being off.
     */
    private @Nullable AltService alts() {
        return plugin.getModuleManager().getModule("alts") instanceof AltsModule altsModule
                && altsModule.isEnabled()
                ? altsModule.alts() : null;
    }

    /**
     * Same lookup rule as alts(): null unless the "moderation" module is a ModerationModule and is
     * enabled.
     */
    private @Nullable ModerationModule moderation() {
        return plugin.getModuleManager().getModule("moderation") instanceof ModerationModule moderationModule
                && moderationModule.isEnabled()
                ? moderationModule : null;
    }

    /** Live state + vitals line arguments of one player.
     *  @param ip the player's address, or null when it was not captured */
    public record LiveDetails(String[] state, String[] vitals, @Nullable String ip) { }

    /** Captures the live details for {@code player}. The address is only read when
     *  {@code includeAddress} is set. */
    public LiveDetails capture(Player player, boolean includeAddress) {
        // Each array alternates placeholder and value (key, value, key, value) and is passed
        // unchanged as the argument list of messages.send.
        String[] state = {
                "{gamemode}", UtilitySupport.titleCase(player.getGameMode().name()),
                "{fly}", yesNo(player.getAllowFlight()),
                "{flying}", yesNo(player.isFlying()),
                "{god}", yesNo(GodModeCompatProvider.current().isGodMode(player)),
                "{vanished}", yesNo(PlayerNameVisibility.isVanished(player)),
                "{afk}", yesNo(afk(player))
        };
        // Speed is scaled by 5, so the usual walk speed of 0.2 shows as "1.0".
        String[] vitals = {
                "{health}", oneDecimal(player.getHealth()),
                "{max_health}", oneDecimal(HealthCompatProvider.current().getMaxHealth(player)),
                "{food}", Integer.toString(player.getFoodLevel()),
                "{level}", Integer.toString(player.getLevel()),
                "{ping}", Integer.toString(ping(player)),
                "{speed}", oneDecimal(player.getWalkSpeed() * 5)
        };
        // The address is not read at all when it is not requested; ip stays null when the socket
        // address or its resolved InetAddress is missing.
        java.net.InetSocketAddress address = includeAddress ? player.getAddress() : null;
        String ip = address != null && address.getAddress() != null
                ? address.getAddress().getHostAddress() : null;
        return new LiveDetails(state, vitals, ip);
    }

    /** Renders the extra WHOIS lines + actions, gated by {@link #PERMISSION_EXTRA}. Without
     *  a {@code capture} the state and vitals lines are skipped. */
    public void sendWhois(CommandSender sender, UUID subject, String playerName, @Nullable LiveDetails capture) {
        // One permission gates everything below, including the state, flags, alt lines and
        // actions.
        if (!sender.hasPermission(PERMISSION_EXTRA)) return;
        MessageManager messages = plugin.getMessageManager();
        if (capture != null) {
            messages.send(sender, Messages.INFO_WHOIS_STATE, capture.state());
            messages.send(sender, Messages.INFO_WHOIS_VITALS, capture.vitals());
        }

        // Looked up by UUID, so op and whitelist flags work whether or not the subject is online.
        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(subject);
        ModerationModule moderation = moderation();
        // Each moderation flag shows "no" when the module is off, and banned, frozen and jailed
        // also when discipline() is null; the short-circuit stops a call on null.
        messages.send(sender, Messages.INFO_WHOIS_FLAGS,
                "{op}", yesNo(offline.isOp()),
                "{muted}", yesNo(moderation != null && moderation.moderation().isMuted(subject)),
                "{banned}", yesNo(moderation != null && moderation.discipline() != null
                        && moderation.discipline().isBanned(subject)),
                "{whitelisted}", yesNo(offline.isWhitelisted()),
                "{frozen}", yesNo(moderation != null && moderation.discipline() != null
                        && moderation.discipline().isFrozen(subject)),
                "{jailed}", yesNo(moderation != null && moderation.discipline() != null
                        && moderation.discipline().jailed(subject)));

        AltService alts = alts();
        if (alts != null) {
            // On this path the IP comes from the alt summary's last IP, not the live capture;
            // accounts is always true, and the actions are chained to run after the async lines.
            sendAltLines(sender, alts, subject, sender.hasPermission(PERMISSION_WHOIS_IP), true,
                    () -> sendActions(sender, subject, playerName));
        } else {
            // Without the alts service, the IP line needs a capture, the IP permission and a
            // captured address.
            if (capture != null && sender.hasPermission(PERMISSION_WHOIS_IP) && capture.ip() != null) {
                messages.send(sender, Messages.INFO_WHOIS_IP, "{ip}", capture.ip());
            }
            sendActions(sender, subject, playerName);
        }
    }

    /** Renders the {@code /seen} IP and alt lines the sender may see. No-op without the
     *  alts service or without either permission. */
    public void sendSeen(CommandSender sender, UUID subject) {
        AltService alts = alts();
        boolean ip = sender.hasPermission(PERMISSION_SEEN_IP);
        boolean altList = sender.hasPermission(PERMISSION_SEEN_ALTS);
        // Nothing is sent when the service is off or the sender holds neither permission.
        if (alts == null || (!ip && !altList)) return;

        // The completion step is a no-op because /seen shows no action list.
        sendAltLines(sender, alts, subject, ip, altList, () -> { });
    }

    /** Loads the alt summary and sends the IP and/or linked accounts lines on the sender's
     *  thread, then runs {@code then}. */
    private void sendAltLines(CommandSender sender, AltService alts, UUID subject,
                              boolean ip, boolean accounts, Runnable then) {
        // The callback runs when the summary future completes; runFor schedules the body for the
        // sender with a 0 delay and a no-op second runnable.
        alts.summary(subject).whenComplete((summary, error) ->
                BukkitServerThread.runFor(plugin, plugin.getScheduler(), sender, () -> {
                    // The caller may have left mid-query: every line below is weight a
                    // player cannot receive.
                    if (sender instanceof Player player && !player.isOnline()) return;
                    // On failure, one "unavailable" message replaces both lines, but then still
                    // runs, so the WHOIS actions still appear.
                    if (error != null) {
                        plugin.getMessageManager().send(sender, Messages.ALTS_UNAVAILABLE);
                    } else {
                        if (ip) {
                            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_IP,
                                    "{ip}", summary.lastIp().orElse(
                                            plugin.getMessageManager().resolve(Messages.INFO_NONE)));
                        }
                        if (accounts) {
                            plugin.getMessageManager().send(sender, Messages.INFO_WHOIS_ALTS,
                                    "{accounts}", summary.linkedNames().isEmpty()
                                            ? plugin.getMessageManager().resolve(Messages.INFO_NONE)
                                            : String.join(", ", summary.linkedNames()));
                        }
                    }
                    // Reached on both success and error, but skipped when a player sender went
                    // offline.
                    then.run();
                }, () -> { }, 0L));
    }

    // ------------------------------------------------------------------ actions

    /** Renders the configured WHOIS action list to a player sender as a row of clickable
     *  chips. A missing or empty list renders nothing. */
    public void sendActions(CommandSender sender, UUID subject, String subjectName) {
        // Console and other non-player senders get nothing, since the chips are sent through
        // Player.spigot().
        if (!(sender instanceof Player player)) return;
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("info.whois.actions");
        if (section == null || section.getKeys(false).isEmpty()) return;

        // The header is sent lazily, so it appears only if at least one entry passes the section
        // and permission checks.
        boolean headerSent = false;
        for (String key : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(key);
            // Child keys that are plain values rather than sections are skipped.
            if (entry == null) continue;
            String permission = entry.getString("permission", "");
            // A missing or blank permission makes the entry visible to every player.
            if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) continue;

            // Text defaults to the entry's key; {player} and {uuid} are replaced in text, value
            // and hover.
            String text = fill(entry.getString("text", key), subject, subjectName);
            String value = fill(entry.getString("value", ""), subject, subjectName);
            // The click name is case-insensitive; any other value, or none, falls back to running
            // a command, e.g. "Suggest-Command" maps to SUGGEST_COMMAND.
            ClickEvent.Action click = switch (entry.getString("click", "run-command").toLowerCase(java.util.Locale.ROOT)) {
                case "suggest-command" -> ClickEvent.Action.SUGGEST_COMMAND;
                case "copy-to-clipboard" -> ClickEvent.Action.COPY_TO_CLIPBOARD;
                case "open-url" -> ClickEvent.Action.OPEN_URL;
                default -> ClickEvent.Action.RUN_COMMAND;
            };

            if (!headerSent) {
                plugin.getMessageManager().send(player, Messages.INFO_WHOIS_ACTIONS);
                headerSent = true;
            }
            BaseComponent[] components = SpigotComponents.of(TextFormatter.parse(text));
            String hover = entry.getString("hover", "");
            // The same click and hover are set on every parsed component, so the whole chip reacts
            // and not just its first styled part.
            for (BaseComponent component : components) {
                // An empty value leaves the chip without a click event, so it is display only.
                if (!value.isEmpty()) component.setClickEvent(new ClickEvent(click, value));
                if (hover != null && !hover.isEmpty()) {
                    component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                            SpigotComponents.of(TextFormatter.parse(fill(hover, subject, subjectName)))));
                }
            }
            // Each entry goes out as its own chat message.
            player.spigot().sendMessage(components);
        }
    }

    /**
     * Null input yields "". The replacement is literal, so "/ban {player}" with the name Steve
     * becomes "/ban Steve".
     */
    private static String fill(@Nullable String raw, UUID subject, String subjectName) {
        if (raw == null) return "";
        return raw.replace("{player}", subjectName)
                .replace("{uuid}", subject.toString());
    }

    // ------------------------------------------------------------------ vitals

    private boolean afk(Player player) {
        // False when the "info" module is missing or disabled.
        return plugin.getModuleManager().getModule("info") instanceof PlayerInfoModule infoModule
                && infoModule.isEnabled()
                && infoModule.info().isAfk(player);
    }

    private static String oneDecimal(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the server locale; 19.96
        // becomes "20.0".
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /** Player#getPing may be missing on the running server; -1 then. */
    private static int ping(Player player) {
        // LinkageError covers the NoSuchMethodError thrown when the running API has no getPing;
        // the line then shows -1.
        try {
            return player.getPing();
        } catch (LinkageError ignored) {
            return -1;
        }
    }
}

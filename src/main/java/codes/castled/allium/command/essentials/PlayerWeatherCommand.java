/*
 * Handles /pweather, which shows or changes the weather each player sees without touching the
 * world's own weather. execute lowercases the first word and routes it to a query branch (list,
 * get, show, display), a reset branch, or a set branch once the word maps to CLEAR or DOWNFALL.
 * Any other word, or more than two words, gets the usage line. Each branch takes an optional
 * second word that is a player name or * for everyone the sender can see. Targets pass through
 * resolveTarget or visibleOnlinePlayers, and every per-player change runs inside
 * UtilitySupport.onTarget before messages are sent and an audit entry is written.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class PlayerWeatherCommand implements SpecCommandHandler {
    /**
     * These are offered for the first word by complete; execute also accepts get, show, display,
     * thunder and downfall, which are never suggested.
     */
    private static final List<String> FIRST_SUGGESTIONS = List.of("list", "reset", "sun", "clear", "storm", "rain");

    private final PluginStart plugin;

    public PlayerWeatherCommand(PluginStart plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.PWEATHER;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] rawArgs = context.args();
        // At most a subcommand and one target are allowed; players are shown the self usage, other
        // senders the console usage.
        if (rawArgs.length > 2) {
            context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
            return;
        }
        // With no words, a player sees only their own status, while a non-player gets the status
        // of every visible player.
        if (rawArgs.length == 0) {
            if (sender instanceof Player player) {
                sendPlayerStatus(sender, player);
            } else {
                listAllPlayers(sender);
            }
            return;
        }

        String raw = rawArgs[0].trim().toLowerCase(Locale.ROOT);
        if (raw.equals("list") || raw.equals("get") || raw.equals("show") || raw.equals("display")) {
            handleQuery(raw, sender, rawArgs.length == 2 ? rawArgs[1] : null);
        } else if (raw.equals("reset")) {
            handleReset(context, rawArgs.length == 2 ? rawArgs[1] : null);
        } else {
            // Synonyms collapse to two types: sun and clear give CLEAR, while rain, storm, thunder
            // and downfall all give DOWNFALL.
            WeatherType type = switch (raw) {
                case "sun", "clear" -> WeatherType.CLEAR;
                case "rain", "storm", "thunder", "downfall" -> WeatherType.DOWNFALL;
                default -> null;
            };
            if (type == null) {
                context.sendInvalidArgs(sender instanceof Player ? spec().selfUsage() : spec().consoleUsage());
                return;
            }
            handleSet(context, type, rawArgs.length == 2 ? rawArgs[1] : null);
        }
    }

    /**
     * first is the optional second word. Without it, only "list" from a player holding the others
     * permission lists everyone; get, show and display show the player's own status, and a
     * non-player always gets the full list. "*" lists everyone after the others-permission check,
     * and any other name goes through resolveTarget.
     */
    private void handleQuery(String raw, CommandSender sender, String first) {
        if (first == null) {
            if (sender instanceof Player player) {
                if (raw.equals("list") && sender.hasPermission(spec().othersPermission())) {
                    listAllPlayers(sender);
                } else {
                    sendPlayerStatus(sender, player);
                }
            } else {
                listAllPlayers(sender);
            }
            return;
        }
        if ("*".equals(first)) {
            if (!requireOthersPermission(sender)) return;
            listAllPlayers(sender);
            return;
        }
        Player target = resolveTarget(sender, first);
        if (target == null) return;
        sendPlayerStatus(sender, target);
    }

    /**
     * Reset returns the player to the world's weather. Without a target a non-player has nobody to
     * reset and gets the explicit reset usage string.
     */
    private void handleReset(BukkitCommandContext context, String targetName) {
        CommandSender sender = context.sender();
        if (targetName == null) {
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs("/pweather reset <player|*>");
                return;
            }
            player.resetPlayerWeather();
            UtilitySupport.send(plugin, player, Messages.UTILITY_PWEATHER_RESET_SELF);
            UtilitySupport.audit(plugin, sender, "pweather", "target=" + player.getName() + " weather=reset");
            return;
        }
        if ("*".equals(targetName)) {
            if (!requireOthersPermission(sender)) return;
            List<Player> players = visibleOnlinePlayers(sender);
            if (players.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_LIST_EMPTY);
                return;
            }
            // Each player is reset inside onTarget, and only players other than the sender are
            // told; the count sent after the loop is the size of the visible list, and a single
            // audit line covers the whole batch.
            for (Player player : players) {
                UtilitySupport.onTarget(plugin, sender, player, () -> {
                    player.resetPlayerWeather();
                    if (!player.equals(sender)) {
                        UtilitySupport.send(plugin, player, Messages.UTILITY_PWEATHER_RESET_SELF);
                    }
                });
            }
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_RESET_ALL, "{count}", Integer.toString(players.size()));
            UtilitySupport.audit(plugin, sender, "pweather", "target=* count=" + players.size() + " weather=reset");
            return;
        }
        Player target = resolveTarget(sender, targetName);
        if (target == null) return;
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            target.resetPlayerWeather();
            // A sender resetting themselves gets one message, while resetting another player sends
            // one message to each side; the audit entry is written in both cases, unlike the *
            // branch, which audits once.
            if (target.equals(sender)) {
                UtilitySupport.send(plugin, target, Messages.UTILITY_PWEATHER_RESET_SELF);
            } else {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_RESET_OTHER, "{player}", target.getName());
                UtilitySupport.send(plugin, target, Messages.UTILITY_PWEATHER_RESET_SELF);
            }
            UtilitySupport.audit(plugin, sender, "pweather", "target=" + target.getName() + " weather=reset");
        });
    }

    /**
     * The self, other and all message variants are chosen up front from whether the type is CLEAR,
     * so the three target forms below share the same choice.
     */
    private void handleSet(BukkitCommandContext context, WeatherType weatherType, String targetName) {
        CommandSender sender = context.sender();
        boolean sun = weatherType == WeatherType.CLEAR;
        Messages selfMsg = sun ? Messages.UTILITY_PWEATHER_SET_CLEAR_SELF : Messages.UTILITY_PWEATHER_SET_STORM_SELF;
        Messages otherMsg = sun ? Messages.UTILITY_PWEATHER_SET_CLEAR_OTHER : Messages.UTILITY_PWEATHER_SET_STORM_OTHER;
        Messages allMsg = sun ? Messages.UTILITY_PWEATHER_SET_CLEAR_ALL : Messages.UTILITY_PWEATHER_SET_STORM_ALL;

        // Without a target the sender changes their own weather; a non-player has no own weather
        // and gets the console usage.
        if (targetName == null) {
            if (!(sender instanceof Player player)) {
                context.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            player.setPlayerWeather(weatherType);
            UtilitySupport.send(plugin, player, selfMsg);
            // The audit records the lowercased type name, so CLEAR is logged as weather=clear and
            // DOWNFALL as weather=downfall.
            UtilitySupport.audit(plugin, sender, "pweather", "target=" + player.getName() + " weather=" + weatherType.name().toLowerCase(Locale.ROOT));
            return;
        }
        if ("*".equals(targetName)) {
            if (!requireOthersPermission(sender)) return;
            List<Player> players = visibleOnlinePlayers(sender);
            if (players.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_LIST_EMPTY);
                return;
            }
            for (Player player : players) {
                UtilitySupport.onTarget(plugin, sender, player, () -> {
                    player.setPlayerWeather(weatherType);
                    if (!player.equals(sender)) {
                        UtilitySupport.send(plugin, player, selfMsg);
                    }
                });
            }
            UtilitySupport.send(plugin, sender, allMsg, "{count}", Integer.toString(players.size()));
            UtilitySupport.audit(plugin, sender, "pweather", "target=* count=" + players.size() + " weather=" + weatherType.name().toLowerCase(Locale.ROOT));
            return;
        }
        Player target = resolveTarget(sender, targetName);
        if (target == null) return;
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            target.setPlayerWeather(weatherType);
            if (target.equals(sender)) {
                UtilitySupport.send(plugin, target, selfMsg);
            } else {
                UtilitySupport.send(plugin, sender, otherMsg, "{player}", target.getName());
                UtilitySupport.send(plugin, target, selfMsg);
            }
            UtilitySupport.audit(plugin, sender, "pweather", "target=" + target.getName() + " weather=" + weatherType.name().toLowerCase(Locale.ROOT));
        });
    }

    private void listAllPlayers(CommandSender sender) {
        List<Player> players = visibleOnlinePlayers(sender);
        if (players.isEmpty()) {
            UtilitySupport.send(plugin, sender, Messages.UTILITY_PWEATHER_LIST_EMPTY);
            return;
        }
        for (Player player : players) {
            sendPlayerStatus(sender, player);
        }
    }

    /**
     * A null player weather means no override is set, so STATUS_NORMAL is sent; otherwise CLEAR
     * maps to the clear status and any other type to the storm status. The message goes to the
     * sender, filled with the target's name.
     */
    private void sendPlayerStatus(CommandSender sender, Player target) {
        UtilitySupport.onTarget(plugin, sender, target, () -> {
            WeatherType current = target.getPlayerWeather();
            Messages message = current == null ? Messages.UTILITY_PWEATHER_STATUS_NORMAL
                : current == WeatherType.CLEAR ? Messages.UTILITY_PWEATHER_STATUS_CLEAR : Messages.UTILITY_PWEATHER_STATUS_STORM;
            UtilitySupport.send(plugin, sender, message, "{player}", target.getName());
        });
    }

    /**
     * Returns true when the spec has no others permission; otherwise, if the sender lacks it,
     * sends NO_PERMISSION naming the command and returns false, so callers simply return.
     */
    private boolean requireOthersPermission(CommandSender sender) {
        String perm = spec().othersPermission();
        if (perm != null && !sender.hasPermission(perm)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", spec().canonicalName());
            return false;
        }
        return true;
    }

    /**
     * Permission is checked twice: before lookup, unless the typed name equals the sender's own
     * name ignoring case, and again after lookup if the resolved player is not the sender, so a
     * name that resolves to someone else still needs the others permission. Returns null when
     * either check fails, after the sender has been messaged, or when the lookup finds no player.
     */
    private Player resolveTarget(CommandSender sender, String name) {
        boolean self = sender instanceof Player player && player.getName() != null && player.getName().equalsIgnoreCase(name);
        if (!self && !requireOthersPermission(sender)) return null;
        Player target = UtilitySupport.resolveVisibleOnlinePlayer(plugin, sender, name);
        if (target != null && !target.equals(sender) && !requireOthersPermission(sender)) return null;
        return target;
    }

    /**
     * Returns an empty list if the server or its player collection is missing; otherwise keeps the
     * non-null players the sender can see and sorts them by lowercased name, with a null name
     * sorting as empty, so listings and batch changes run in a stable alphabetical order.
     */
    private List<Player> visibleOnlinePlayers(CommandSender sender) {
        if (plugin.getServer() == null || plugin.getServer().getOnlinePlayers() == null) return List.of();
        List<Player> players = new ArrayList<>();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player != null && PlayerNameVisibility.canSeeTarget(sender, player)) players.add(player);
        }
        players.sort(Comparator.comparing(p -> p.getName() == null ? "" : p.getName().toLowerCase(Locale.ROOT)));
        return players;
    }

    /**
     * Suggestions require the base permission. With no word or one word, FIRST_SUGGESTIONS is
     * filtered by prefix, so "s" yields sun and storm. A second word is completed only with the
     * others permission, offering * and the visible player names whose lowercase form starts with
     * the lowercased prefix; the first word is not checked here.
     */
    public List<String> complete(CommandSender sender, String[] args) {
        if (!sender.hasPermission(spec().basePermission())) return List.of();
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return FIRST_SUGGESTIONS.stream().filter(value -> value.startsWith(prefix)).toList();
        }
        if (args.length == 2 && sender.hasPermission(spec().othersPermission())) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            List<String> matches = new ArrayList<>();
            if ("*".startsWith(prefix)) matches.add("*");
            for (String name : BukkitCommandRenderer.collectVisibleOnlinePlayers(plugin.getServer(), sender)) {
                if (name.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(name);
            }
            return matches;
        }
        return List.of();
    }
}

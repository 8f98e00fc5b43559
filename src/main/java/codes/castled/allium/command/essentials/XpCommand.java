/*
 * Handles the xp command, which shows, gives, takes, sets or resets a player's experience. execute
 * maps the first argument to an action, checks that action's permission and argument count, and
 * parses the amount before any target is resolved. Each target found by targets is then changed on
 * its own thread via UtilitySupport.onTarget. The new state is read from the level and progress
 * bar by state, worked out by Experience.add or Experience.set, and written back by apply. The
 * sender and target are told the result, and the change is audited.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.xp.Experience;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Xp command family: show, give, take, set and reset player experience. */
public final class XpCommand implements SpecCommandHandler {

    public static final String PERMISSION_OTHERS = "allium.xp.others";
    public static final String PERMISSION_GIVE = "allium.xp.give";
    public static final String PERMISSION_TAKE = "allium.xp.take";
    public static final String PERMISSION_SET = "allium.xp.set";
    /**
     * Needed before a sender may use any "@" selector as a target.
     */
    private static final String PERMISSION_SELECTOR = "minecraft.command.selector";

    private final PluginStart plugin;

    public XpCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.XP;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // With no arguments a player sees their own experience; the console has no self, so it
        // gets the usage text instead.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                show(sender, player);
            } else {
                context.sendInvalidArgs(spec().consoleUsage());
            }
            return;
        }
        // Aliases fold into one action name, so "add" and "give" share the same permission, usage
        // text and audit key.
        String action = switch (args[0].toLowerCase(Locale.ROOT)) {
            case "give", "add" -> "give";
            case "take", "remove" -> "take";
            case "set" -> "set";
            case "reset" -> "reset";
            case "show", "query" -> "show";
            default -> null;
        };
        // An unknown word is treated as a player name or selector when it is the only argument, so
        // "/xp Steve" acts like "/xp show Steve".
        if (action == null) {
            if (args.length != 1) {
                context.sendInvalidArgs(spec().selfUsage());
                return;
            }
            showTargets(context, args[0]);
            return;
        }
        if (action.equals("show")) {
            // A third argument is accepted but never read.
            if (args.length < 2 || args.length > 3) {
                context.sendInvalidArgs("/xp show <player>");
                return;
            }
            showTargets(context, args[1]);
            return;
        }
        // Reset falls to the default branch, so it shares the set permission.
        String permission = switch (action) {
            case "give" -> PERMISSION_GIVE;
            case "take" -> PERMISSION_TAKE;
            default -> PERMISSION_SET;
        };
        if (!sender.hasPermission(permission)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "xp " + action);
            return;
        }
        Experience.Amount amount;
        if (action.equals("reset")) {
            if (args.length != 2) {
                context.sendInvalidArgs("/xp reset <player>");
                return;
            }
            // Reset is a set to zero points, with the second field false as for a plain amount.
            amount = new Experience.Amount(0L, false);
        } else {
            if (args.length < 3 || args.length > 4) {
                context.sendInvalidArgs("/xp " + action + " <player> <amount>[L]");
                return;
            }
            // The optional fourth argument is handed to Experience.parse as its second input; when
            // there is none, null is passed.
            Optional<Experience.Amount> parsed = Experience.parse(args[2], args.length == 4 ? args[3] : null);
            if (parsed.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XP_INVALID, "{input}", args[2], "{max}",
                        Integer.toString(Experience.MAX_LEVEL));
                return;
            }
            amount = parsed.get();
            if (action.equals("take")) {
                // Take is an add of the negated value with the same levels flag, so "take 30" runs
                // Experience.add with -30.
                amount = new Experience.Amount(-amount.value(), amount.levels());
            }
        }
        // The lambda below needs an effectively final copy, because amount is assigned on several
        // branches.
        Experience.Amount finalAmount = amount;
        for (Player player : targets(sender, args[1])) {
            UtilitySupport.onTarget(plugin, sender, player, () -> {
                Experience.State before = state(player);
                // Give and take change the current state relatively; set and reset replace it.
                Experience.State after = action.equals("give") || action.equals("take")
                        ? Experience.add(before, finalAmount) : Experience.set(before, finalAmount);
                apply(player, after);
                String[] values = values(player, after);
                UtilitySupport.send(plugin, sender, Messages.UTILITY_XP_CHANGED, values);
                // A player who changes their own experience gets only the changed message, not the
                // notice as well.
                if (player != sender) {
                    UtilitySupport.send(plugin, player, Messages.UTILITY_XP_NOTIFY, values);
                }
                UtilitySupport.audit(plugin, sender, "xp_" + action,
                        "target=" + player.getName() + " before=" + before.total()
                                + " after=" + after.total());
            });
        }
    }

    private void showTargets(BukkitCommandContext context, String target) {
        CommandSender sender = context.sender();
        // "@s" or the sender's own name, in any case, counts as self and needs no others
        // permission.
        boolean selfOnly = sender instanceof Player player
                && (target.equalsIgnoreCase(player.getName()) || target.equals("@s"));
        if (!selfOnly && !sender.hasPermission(PERMISSION_OTHERS)) {
            UtilitySupport.send(plugin, sender, Messages.NO_PERMISSION, "{cmd}", "xp for others");
            return;
        }
        for (Player player : targets(sender, target)) show(sender, player);
    }

    private void show(CommandSender sender, Player player) {
        UtilitySupport.onTarget(plugin, sender, player, () -> {
            Experience.State state = state(player);
            UtilitySupport.send(plugin, sender, player == sender ? Messages.UTILITY_XP_SELF
                    : Messages.UTILITY_XP_OTHER, values(player, state));
        });
    }

    /**
     * Placeholder and value pairs, in order, for the message templates.
     */
    private static String[] values(Player player, Experience.State state) {
        return new String[]{"{player}", player.getName(), "{points}", Long.toString(state.total()),
                "{level}", Integer.toString(state.level()), "{next}", Integer.toString(state.toNextLevel())};
    }

    /**
     * Always returns a list, empty when nothing matches; each failure path has already told the
     * sender, so callers just loop zero times.
     */
    private List<Player> targets(CommandSender sender, String selector) {
        List<Player> result = new ArrayList<>();
        if (selector.startsWith("@")) {
            if (!sender.hasPermission(PERMISSION_SELECTOR)) {
                UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", selector);
                return result;
            }
            try {
                for (Entity entity : plugin.getServer().selectEntities(sender, selector)) {
                    // Selectors can match any entity; only players are kept.
                    if (entity instanceof Player player) result.add(player);
                }
            } catch (IllegalArgumentException ignored) {
                // Invalid selectors fall through to the player-not-found path.
            }
            if (result.isEmpty()) {
                UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", selector);
            }
            return result;
        }
        Player player = plugin.getServer().getPlayer(selector);
        // A player the sender may not see is reported as not found, the same as an absent name.
        if (player != null && PlayerNameVisibility.canSeeTarget(sender, player)) {
            result.add(player);
        } else {
            UtilitySupport.send(plugin, sender, Messages.PLAYER_NOT_FOUND, "{player}", selector);
        }
        return result;
    }

    /**
     * State is rebuilt from level and bar progress, not from the server's total experience
     * counter.
     */
    static Experience.State state(Player player) {
        return Experience.fromBar(player.getLevel(), player.getExp());
    }

    static void apply(Player player, Experience.State state) {
        player.setLevel(state.level());
        player.setExp(state.progress());
        // The total is a long in State but an int for the player, so it is capped at
        // Integer.MAX_VALUE instead of wrapping negative.
        player.setTotalExperience((int) Math.min(Integer.MAX_VALUE, state.total()));
    }
}

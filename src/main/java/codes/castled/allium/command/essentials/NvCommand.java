/*
 * Turns the Night Vision effect on or off for the sender or a named player. execute parses up to
 * two arguments into an optional explicit state and a target, then passes a callback to
 * UtilitySupport.onTarget that applies the change. With no state given, the callback inverts
 * whatever the target currently has. The result goes to the sender, also to the target when that
 * is someone else, and is audited only in that case.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** {@code /nv} — toggles Night Vision. */
public final class NvCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public NvCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.NV;
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        String[] args = ctx.args();
        // Accepted forms are none, a single state or player, or a state followed by a player.
        if (args.length > 2) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Try to treat args[0] as a state keyword; otherwise it's a player name.
        Boolean state = null;
        Player target;

        if (args.length == 0) {
            if (!(ctx.sender() instanceof Player p)) {
                ctx.sendInvalidArgs(spec().consoleUsage());
                return;
            }
            target = p;
        } else if (args.length == 1) {
            // Decide whether args[0] is a state or a target name.
            Boolean maybeState = parseState(args[0]);
            // State keywords take precedence over names, so a single argument such as on is never
            // looked up as a player.
            if (maybeState != null) {
                if (!(ctx.sender() instanceof Player p)) {
                    ctx.sendInvalidArgs(spec().consoleUsage());
                    return;
                }
                state = maybeState;
                target = p;
            } else {
                target = ctx.resolveSelfOrTarget(0);
                if (target == null) return;
            }
        } else {
            // With two arguments the first must be a state; a name in that slot is a usage error,
            // not a lookup.
            state = parseState(args[0]);
            if (state == null) {
                ctx.sendInvalidArgs(spec().selfUsage());
                return;
            }
            target = ctx.resolveSelfOrTarget(1);
            if (target == null) return;
        }
        final Boolean finalState = state;
        final Player finalTarget = target;

        UtilitySupport.onTarget(plugin, ctx.sender(), target, () -> {
            // Example: with no state given and the effect present, newState is false, so the
            // effect is removed.
            boolean newState = finalState != null
                    ? finalState
                    : !finalTarget.hasPotionEffect(PotionEffectType.NIGHT_VISION);
            if (newState) {
                // A duration of -1 is the Bukkit infinite duration. Amplifier 0 is level I, and
                // the ambient, particle and icon flags are all off.
                finalTarget.addPotionEffect(new PotionEffect(
                        PotionEffectType.NIGHT_VISION, -1, 0, false, false, false));
            } else {
                finalTarget.removePotionEffect(PotionEffectType.NIGHT_VISION);
            }
            // The ampersand colour codes are embedded in the placeholder value itself.
            String stateName = newState ? "&aenabled" : "&cdisabled";
            UtilitySupport.send(plugin, ctx.sender(), Messages.UTILITY_NV_TOGGLE,
                    "{state}", stateName, "{player}", finalTarget.getName());
            if (finalTarget != ctx.sender()) {
                UtilitySupport.send(plugin, finalTarget, Messages.UTILITY_NV_TOGGLE,
                        "{state}", stateName, "{player}", finalTarget.getName());
                UtilitySupport.audit(plugin, ctx.sender(), "nv",
                        "target=" + finalTarget.getName() + " state=" + newState);
            }
        });
    }

    private static Boolean parseState(String token) {
        // Matching is case-insensitive under the root locale. Any other token returns null, which
        // execute treats as a player name in the one-argument form and as an error in the
        // two-argument form.
        return switch (token.toLowerCase(Locale.ROOT)) {
            case "on", "enable", "true" -> true;
            case "off", "disable", "false" -> false;
            default -> null;
        };
    }
}

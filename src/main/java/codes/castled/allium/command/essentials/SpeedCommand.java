/*
 * Sets a player's walk or fly speed. transformExecutionArgs lets alias labels insert a leading
 * argument before SpeedSpecParser reads the arguments. execute resolves the target from the parsed
 * index or from the sender, then applies the change inside UtilitySupport.onTarget. Users see
 * display values, and toBukkitSpeed converts them for the type that was chosen.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.essentials.SpeedSpecParser;
import codes.castled.allium.message.Messages;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.entity.Player;

public final class SpeedCommand implements SpecCommandHandler {

    private final PluginStart plugin;

    public SpeedCommand(PluginStart plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.SPEED;
    }

    @Override
    public AliasTransform transformExecutionArgs(String label, String[] args) {
        String prefix = CoreCommandSpecs.speedAlias(label);
        if (prefix == null) {
            return new AliasTransform.Pass(args);
        }
        return new AliasTransform.Pass(SpecCommandHandler.prepend(prefix, args));
    }

    @Override
    public void execute(BukkitCommandContext context) {
        Optional<SpeedSpecParser.ParsedSpeed> parsedOpt = SpeedSpecParser.parse(context.args());
        if (parsedOpt.isEmpty()) {
            context.sendInvalidArgs(context.sender() instanceof Player
                    ? spec().selfUsage()
                    : spec().consoleUsage());
            return;
        }
        SpeedSpecParser.ParsedSpeed parsed = parsedOpt.get();
        Player target;
        // A negative targetArgIdx means no target argument was parsed, so the sender must be a
        // player.
        if (parsed.targetArgIdx() >= 0) {
            target = context.resolveSelfOrTarget(parsed.targetArgIdx());
            if (target == null) {
                return;
            }
        } else if (context.sender() instanceof Player player) {
            target = player;
        } else {
            context.sendInvalidArgs(spec().consoleUsage());
            return;
        }
        UtilitySupport.onTarget(plugin, context.sender(), target, () -> {
            // With no explicit type, the choice follows whether the target is flying when the task
            // runs, not when the command was typed.
            SpeedSpecParser.SpeedType type = parsed.explicitType() != null
                    ? parsed.explicitType()
                    : target.isFlying() ? SpeedSpecParser.SpeedType.FLY : SpeedSpecParser.SpeedType.WALK;
            float bukkitSpeed = SpeedSpecParser.toBukkitSpeed(type, parsed.displaySpeed());
            if (type == SpeedSpecParser.SpeedType.FLY) {
                target.setFlySpeed(bukkitSpeed);
            } else {
                target.setWalkSpeed(bukkitSpeed);
            }
            String speedText = SpeedSpecParser.formatSpeed(parsed.displaySpeed());
            // An identity comparison decides self versus other; only a change to another player
            // notifies both sides and writes an audit entry.
            if (target == context.sender()) {
                UtilitySupport.send(plugin, target, Messages.SPEED_SET,
                        "{type}", type.displayName(), "{speed}", speedText);
            } else {
                UtilitySupport.send(plugin, context.sender(), Messages.SPEED_SET_OTHER,
                        "{player}", target.getName(), "{type}", type.displayName(),
                        "{speed}", speedText);
                UtilitySupport.send(plugin, target, Messages.SPEED_SET,
                        "{type}", type.displayName(), "{speed}", speedText);
                UtilitySupport.audit(plugin, context.sender(), "speed",
                        "target=" + target.getName() + " type=" + type.name().toLowerCase(Locale.ROOT)
                                + " speed=" + speedText);
            }
        });
    }
}

/*
 * Handles the slow-fall toggle command for players by passing the optional first argument on to
 * FlightRestoration.toggle. When no argument is given, an empty string is passed, and an
 * IllegalArgumentException from toggle is shown to the player as the usage message.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.player.FlightRestoration;

import org.bukkit.entity.Player;

public final class ToggleSlowFallCommand implements SpecCommandHandler {
    private final FlightRestoration flights;

    public ToggleSlowFallCommand(FlightRestoration flights) {
        this.flights = flights;
    }

    @Override
    public CommandSpec spec() {
        return CoreCommandSpecs.TOGGLE_SLOW_FALL;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        if (!(context.sender() instanceof Player player)) {
            // Non-players are turned away through the invalid-arguments path, with "Players only"
            // as the usage text.
            context.sendInvalidArgs("Players only");
            return;
        }
        if (context.args().length > 1) {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        try {
            flights.toggle(player, context.args().length == 0 ? "" : context.args()[0]);
        } catch (IllegalArgumentException ignored) {
            context.sendInvalidArgs(spec().selfUsage());
        }
    }
}

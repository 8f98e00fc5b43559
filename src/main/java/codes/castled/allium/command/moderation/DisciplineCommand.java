/*
 * One handler per discipline spec (kick, ban, jail, warn, notes, ...). Each instance only carries
 * its spec; execution hands the sender, the label as typed and the arguments to
 * DisciplineService.dispatch, which maps aliases to the action and does every check itself.
 */
package codes.castled.allium.command.moderation;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.moderation.DisciplineService;

public final class DisciplineCommand implements SpecCommandHandler {

    private final DisciplineService discipline;
    private final CommandSpec spec;

    public DisciplineCommand(PluginStart plugin, DisciplineService discipline, CommandSpec spec) {
        this.discipline = discipline;
        this.spec = spec;
    }

    @Override
    public CommandSpec spec() {
        return spec;
    }

    @Override
    public void execute(BukkitCommandContext context) {
        // A missing label falls back to the spec's own name, which dispatch reads as the action.
        String label = context.label() == null || context.label().isBlank() ? spec.canonicalName() : context.label();
        discipline.dispatch(context.sender(), label, context.args());
    }
}

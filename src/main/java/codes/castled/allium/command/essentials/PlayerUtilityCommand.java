/*
 * Serves three small player commands from one handler class, with the Action enum choosing which
 * one an instance runs. Each Action builds its CommandSpec once, when the enum is initialised, and
 * spec() hands back that same object, so permissions, usage strings and the optional player
 * argument all come from the enum constructor. execute checks the argument count for the action,
 * resolves the affected player through the context, then applies the effect and sends messages.
 * Ice and rest run inside UtilitySupport.onTarget and write an audit entry only when the sender
 * acted on someone else.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandArgSpec;
import codes.castled.allium.command.spec.CommandMessageKeys;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.SuggestionSpec;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Map;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;

public final class PlayerUtilityCommand implements SpecCommandHandler {

    private final PluginStart plugin;
    private final Action action;

    public enum Action {
        DEPTH("depth", "Show your elevation relative to sea level", List.of("height")),
        ICE("ice", "Apply the frost overlay", List.of()),
        REST("rest", "Reset the time since rest", List.of());

        private final CommandSpec spec;

        /**
         * Everything is derived from the name: for "ice" the permission is allium.ice, the others
         * permission allium.ice.others, the self usage "/ice [player]" and the console usage "/ice
         * <player>"; for "depth" there is no others permission and no argument, and both usages
         * are just "/depth".
         */
        Action(String name, String description, List<String> aliases) {
            // Every action except depth can also be applied to another player.
            boolean supportsOthers = !name.equals("depth");
            String permission = "allium." + name;
            String othersPermission = supportsOthers ? permission + ".others" : null;
        String selfUsage = "/" + name;
        String consoleUsage = "/" + name + (supportsOthers ? " <player>" : "");
        // The player argument is optional and reuses the others permission, which also gates its
        // online-player suggestions.
        CommandArgSpec target = supportsOthers
            ? CommandArgSpec.optional("player", othersPermission, SuggestionSpec.onlinePlayers(othersPermission))
            : null;
            this.spec = new CommandSpec(name, "allium", "essentials", aliases, description,
                    selfUsage + (supportsOthers ? " [player]" : ""), consoleUsage,
                    permission, othersPermission,
                    target == null ? List.of() : List.of(target),
                    List.of(), CommandMessageKeys.ofOutcomes(Map.of()));
        }

        public CommandSpec spec() {
            return spec;
        }
    }

    public PlayerUtilityCommand(PluginStart plugin, Action action) {
        this.plugin = plugin;
        this.action = action;
    }

    @Override
    public CommandSpec spec() {
        return this.action.spec();
    }

    @Override
    public void execute(BukkitCommandContext ctx) {
        // Depth accepts no argument and the other actions at most one; anything beyond that is
        // rejected with the self usage.
        int maxArgs = this.action == Action.DEPTH ? 0 : 1;
        if (ctx.args().length > maxArgs) {
            ctx.sendInvalidArgs(spec().selfUsage());
            return;
        }
        Player target = ctx.resolveSelfOrTarget(0);
        if (target == null) return;
        switch (this.action) {
            case DEPTH -> {
                int seaLevel = target.getWorld().getSeaLevel();
                // Positive means above sea level: at block Y 70 with sea level 63 the depth is 7
                // and DEPTH_ABOVE is sent with {blocks}=7; at Y 50 it is -13, so DEPTH_BELOW is
                // sent with {blocks}=13.
                int depth = target.getLocation().getBlockY() - seaLevel;
                Messages template = depth > 0 ? Messages.DEPTH_ABOVE :
                        depth < 0 ? Messages.DEPTH_BELOW : Messages.DEPTH_LEVEL;
                UtilitySupport.send(this.plugin, target, template, "{blocks}", Integer.toString(Math.abs(depth)));
            }
            case ICE -> UtilitySupport.onTarget(this.plugin, ctx.sender(), target, () -> {
                // Filling the freeze counter to its maximum gives the full frost overlay.
                target.setFreezeTicks(target.getMaxFreezeTicks());
                UtilitySupport.send(this.plugin, target, Messages.ICE_SELF);
                if (target != ctx.sender()) {
                    UtilitySupport.send(this.plugin, ctx.sender(), Messages.ICE_OTHER, "{player}", target.getName());
                    UtilitySupport.audit(this.plugin, ctx.sender(), "ice", "target=" + target.getName());
                }
            });
            case REST -> UtilitySupport.onTarget(this.plugin, ctx.sender(), target, () -> {
                target.setStatistic(Statistic.TIME_SINCE_REST, 0);
                UtilitySupport.send(this.plugin, target, Messages.REST_SELF);
                if (target != ctx.sender()) {
                    UtilitySupport.send(this.plugin, ctx.sender(), Messages.REST_OTHER, "{player}", target.getName());
                    UtilitySupport.audit(this.plugin, ctx.sender(), "rest", "target=" + target.getName());
                }
            });
        }
    }
}

/*
 * Toggles god mode on the sender or a named player. It reads the current state from the
 * GodModeCompatProvider and writes its inverse, inside UtilitySupport.onTarget.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.compat.GodModeCompatProvider;

import org.bukkit.entity.Player;

public final class GodCommand implements SpecCommandHandler 
{

    private final PluginStart plugin;

    public GodCommand(PluginStart plugin) 
    {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() 
    {
        return CoreCommandSpecs.GOD;
    }

    @Override
    public void execute(BukkitCommandContext context) 
    {
        Player target = context.resolveSelfOrTarget(0);
        if (target == null) return;
        UtilitySupport.onTarget(plugin, context.sender(), target, () -> 
        {
            // The provider is asked for the current state and then told to set the opposite, so
            // repeated calls alternate on and off.
            boolean enabled = !GodModeCompatProvider.current().isGodMode(target);
            GodModeCompatProvider.current().setGodMode(target, enabled);
            // The state text carries its colour codes and fills the {state} placeholder of the
            // toggle outcome.
            String state = enabled ? "&aenabled" : "&cdisabled";
            context.sendOutcome(context.sender(), "toggle", "{state}", state,
                    "{player}", target.getName());
            // When the target is someone else they receive the same toggle message, and a
            // self-toggle is reported only once.
            if (target != context.sender())
                context.sendOutcome(target, "toggle", "{state}", state, "{player}", target.getName());
        });
    }
}

/*
 * Sets, clears or toggles a player's glow through a GlowService obtained lazily from a supplier,
 * for the sender or for a named player. execute validates the argument count, resolves the target
 * with target(), then branches on the normalised first argument: clear, spectator-only toggle, or
 * a colour. Each change runs inside UtilitySupport.onTarget and tells the sender and target
 * separately. allowed() defines the colour permissions, and complete() reuses it so suggestions
 * match what execute accepts.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.glow.GlowService;
import codes.castled.allium.message.Messages;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.scheduler.BukkitServerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class GlowCommand implements SpecCommandHandler 
{

    private final PluginStart plugin;
    private final Supplier<GlowService> glow;

    public GlowCommand(PluginStart plugin, Supplier<GlowService> glow) 
    {
        this.plugin = plugin;
        this.glow = glow;
    }

    @Override
    public CommandSpec spec() 
    {
        return CoreCommandSpecs.GLOW;
    }

    @Override
    public void execute(BukkitCommandContext context) 
    {
        CommandSender sender = context.sender();
        String[] args = context.args();
        // The service is fetched on each call, and a null service is treated like bad usage.
        GlowService service = glow.get();
        if (args.length == 0 || args.length > 2 || service == null) 
        {
            context.sendInvalidArgs(spec().selfUsage());
            return;
        }
        // Colour names are compared lowercased with spaces replaced by underscores, so they line
        // up with the keys in GlowService.COLORS.
        String color = args[0].toLowerCase(Locale.ROOT).replace(' ', '_');
        Player target = target(context, args);
        if (target == null) return;
        // Self is detected by identity, which decides whether one message is sent or separate
        // sender and target messages.
        boolean self = target == sender;
        switch (color) 
        {
            case "off", "none", "remove" -> UtilitySupport.onTarget(plugin, sender, target, () -> 
            {
                // Choosing null clears the glow colour for the target.
                service.choose(target, null);
                send(sender, self ? Messages.GLOW_OFF : Messages.GLOW_OFF_OTHER, "{player}", target.getName());
                if (!self) send(target, Messages.GLOW_OFF);
            });
            case "spectator" -> 
            {
                // The spectator-only toggle requires the spectator gamemode permission, not a glow
                // permission, and this is checked only after the target is resolved.
                if (!sender.hasPermission("allium.gamemode.spectator")) 
                {
                    send(sender, Messages.NO_PERMISSION);
                    return;
                }
                UtilitySupport.onTarget(plugin, sender, target, () -> 
                {
                    boolean on = service.toggleSpectatorOnly(target);
                    send(target, on ? Messages.GLOW_SPECTATOR_ON : Messages.GLOW_SPECTATOR_OFF);
                    if (!self) send(sender, on ? Messages.GLOW_SPECTATOR_ON_OTHER : Messages.GLOW_SPECTATOR_OFF_OTHER, "{player}", target.getName());
                });
            }
            default -> {
                // Valid colours are the COLORS keys plus "rainbow"; an invalid name is echoed back
                // as typed, together with the full colour list.
                if (!color.equals("rainbow") && !GlowService.COLORS.containsKey(color)) 
                {
                    send(sender, Messages.GLOW_INVALID, "{color}", args[0], "{colors}",
                            String.join(", ", GlowService.COLORS.keySet()));
                    return;
                }
                if (!allowed(sender, color)) 
                {
                    send(sender, Messages.GLOW_COLOR_DENIED, "{color}", GlowService.display(color));
                    return;
                }
                // The display name is computed once, outside the deferred task, and shared by all
                // of its messages.
                String displayColor = GlowService.display(color);
                UtilitySupport.onTarget(plugin, sender, target, () -> 
                {
                    service.choose(target, color);
                    send(sender, self ? Messages.GLOW_SET : Messages.GLOW_SET_OTHER, "{color}", displayColor, "{player}", target.getName());
                    if (!self) send(target, Messages.GLOW_SET, "{color}", displayColor);
                    // After setting a colour the target is warned when another source overrides
                    // the glow, or otherwise when spectator-only mode holds it back because they
                    // are not in spectator.
                    if (service.overridden(target)) send(target, Messages.GLOW_OVERRIDDEN);
                    else if (service.spectatorOnly(target)
                            && target.getGameMode() != GameMode.SPECTATOR) 
                    {
                        send(target, Messages.GLOW_HELD);
                    }
                });
            }
        }
    }

    /**
     * One argument means the sender themselves, and console gets the console usage instead. Two
     * arguments need the others permission plus an exact, online, visible name. Every failure
     * sends its own message and returns null.
     */
    private Player target(BukkitCommandContext context, String[] args) 
    {
        CommandSender sender = context.sender();
        if (args.length == 1) 
        {
            if (sender instanceof Player player) return player;
            context.sendInvalidArgs(spec().consoleUsage());
            return null;
        }
        if (!sender.hasPermission("allium.glow.others")) 
        {
            send(sender, Messages.NO_PERMISSION);
            return null;
        }
        Player player = plugin.getServer().getPlayerExact(args[1]);
        if (player == null || !PlayerNameVisibility.canSeeTarget(sender, player)) 
        {
            send(sender, Messages.PLAYER_NOT_FOUND, "{player}", args[1]);
            return null;
        }
        return player;
    }

    /**
     * Rainbow is checked only against its own node. Any other colour passes with either its
     * per-colour node or the literal allium.glow.* node.
     */
    static boolean allowed(CommandSender sender, String color) 
    {
        if (color.equals("rainbow")) return sender.hasPermission("allium.glow.rainbow");
        return sender.hasPermission("allium.glow." + color) || sender.hasPermission("allium.glow.*");
    }

    public List<String> complete(CommandSender sender, String[] args) 
    {
        if (!sender.hasPermission("allium.glow")) return List.of();
        // First-argument suggestions list permitted colours in COLORS order, then rainbow, off and
        // spectator when allowed, filtered by the lowercased prefix; the aliases none and remove
        // are accepted but not suggested.
        if (args.length <= 1) 
        {
            String prefix = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            List<String> suggestions = new ArrayList<>();
            for (String color : GlowService.COLORS.keySet()) if (allowed(sender, color)) suggestions.add(color);
            if (allowed(sender, "rainbow")) suggestions.add("rainbow");
            suggestions.add("off");
            if (sender.hasPermission("allium.gamemode.spectator")) suggestions.add("spectator");
            return suggestions.stream().filter(value -> value.startsWith(prefix)).toList();
        }
        if (args.length == 2 && sender.hasPermission("allium.glow.others")) 
        {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            // Player suggestions include only visible players whose names match the prefix
            // ignoring case, sorted and capped at 50.
            return plugin.getServer().getOnlinePlayers().stream()
                    .filter(player -> BukkitServerThread.isFolia()
                            ? PlayerNameVisibility.canSeeTarget(sender, player) : PlayerNameVisibility.canSee(sender, player))
                    .map(Player::getName).filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .sorted().limit(50).toList();
        }
        return List.of();
    }

    private void send(CommandSender target, Messages message, String... replacements) 
    {
        UtilitySupport.send(plugin, target, message, replacements);
    }
}

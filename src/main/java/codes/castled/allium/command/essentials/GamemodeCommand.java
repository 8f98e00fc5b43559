/*
 * Maps shorthand command labels onto the full gamemode command and then applies a mode to the
 * sender or a named player. transformExecutionArgs and transformCompletionArgs rewrite an alias
 * label's arguments into the shape the full command expects, with the mode placed ahead of them.
 * executeWithResult reads the mode from args[0] and checks the per-mode permission before it
 * resolves the target. It applies the change through UtilitySupport.onTarget and reports false
 * when the target's mode does not stick.
 */
package codes.castled.allium.command.essentials;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandContext;
import codes.castled.allium.command.SpecCommandHandler;
import codes.castled.allium.command.spec.CommandSpec;
import codes.castled.allium.command.spec.CommandUsage;
import codes.castled.allium.command.spec.CoreCommandSpecs;
import codes.castled.allium.message.Messages;

import java.util.List;
import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class GamemodeCommand implements SpecCommandHandler.Immediate 
{

    private final PluginStart plugin;

    public GamemodeCommand(PluginStart plugin) 
    {
        this.plugin = plugin;
    }

    @Override
    public CommandSpec spec() 
    {
        return CoreCommandSpecs.GAMEMODE;
    }

    @Override
    public AliasTransform transformExecutionArgs(String label, String[] args) 
    {
        // A null alias means the label is not a mode shorthand, so the arguments pass through
        // untouched.
        String mode = CoreCommandSpecs.gamemodeAlias(label);
        if (mode == null) return new AliasTransform.Pass(args);
        // The toggle alias is valid only with no arguments, because toggling always acts on the
        // sender.
        if ("toggle".equals(mode)) 
        {
            return args.length == 0
                    ? new AliasTransform.Pass(SpecCommandHandler.prepend(mode, args))
                    : new AliasTransform.InvalidUsage(List.of(CommandUsage.of("", "Cycles your gamemode")));
        }
        // A mode alias allows at most an optional player name, so two or more arguments get a
        // usage listing for both forms.
        if (args.length > 1) 
        {
            String title = UtilitySupport.titleCase(mode);
            return new AliasTransform.InvalidUsage(List.of(
                    CommandUsage.of("", "Switches you to " + title),
                    CommandUsage.of("<player>", "Switches another player to " + title, spec().othersPermission())));
        }
        // For example, a mode alias with args ["Steve"] becomes [mode, "Steve"], which is the same
        // layout as the full command.
        return new AliasTransform.Pass(SpecCommandHandler.prepend(mode, args));
    }

    @Override
    public AliasTransform transformCompletionArgs(String label, String[] args) 
    {
        String mode = CoreCommandSpecs.gamemodeAlias(label);
        if (mode == null) return new AliasTransform.Pass(args);
        // Toggle takes no arguments, so it offers no completions at all.
        return "toggle".equals(mode)
                ? AliasTransform.NoCompletion.INSTANCE
                : new AliasTransform.Pass(SpecCommandHandler.prepend(mode, args));
    }

    @Override
    public boolean executeWithResult(BukkitCommandContext context) 
    {
        String[] args = context.args();
        if (args.length == 0) { context.sendInvalidArgs(spec().selfUsage()); return false; }
        // "toggle" cycles survival -> creative -> adventure -> survival
        GameMode mode = args[0].equalsIgnoreCase("toggle") && args.length == 1 && context.sender() instanceof Player sender
                ? switch (sender.getGameMode()) {
                    case SURVIVAL -> GameMode.CREATIVE;
                    case CREATIVE -> GameMode.ADVENTURE;
                    default -> GameMode.SURVIVAL;
                }
                : parseGamemode(args[0]);
        // A null mode covers an unknown name, and also "toggle" from a non-player or with extra
        // arguments, since parseGamemode has no "toggle" case.
        if (mode == null) { context.sendInvalidArgs(spec().selfUsage()); return false; }
        String title = UtilitySupport.titleCase(mode.name());
        // The permission is checked per mode and before the target is resolved, so a denied mode
        // is reported even when the player name is bad.
        if (!context.sender().hasPermission(modePermission(mode))) {
            plugin.getMessageManager().send(context.sender(), Messages.GAMEMODE_MODE_DENIED, "{mode}", title); return false; }
        Player target = context.resolveSelfOrTarget(1);
        if (target == null) return false;
        // A one-element array lets the lambda record failure, because captured locals must be
        // effectively final; the value returned is whatever it holds once onTarget returns.
        boolean[] succeeded = {true};
        UtilitySupport.onTarget(plugin, context.sender(), target, () -> {
            target.setGameMode(mode);
            // Reading the mode back catches a change that the server did not apply, and in that
            // case no outcome messages are sent.
            if (target.getGameMode() != mode) { succeeded[0] = false; return; }
            if (target != context.sender()) context.sendOutcome(context.sender(), "other", "{player}", target.getName(), "{mode}", title);
            context.sendOutcome(target, "self", "{mode}", title);
        });
        return succeeded[0];
    }

    /**
     * Builds the node from the enum name, lowercased with Locale.ROOT so it does not depend on the
     * server locale, for example CREATIVE gives "allium.gamemode.creative".
     */
    public static String modePermission(GameMode mode) 
    {
        return "allium.gamemode." + mode.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching ignores case and accepts the full name, a short letter form or the numeric id 0 to
     * 3, so "SP", "spectator" and "3" all give SPECTATOR; anything else gives null.
     */
    public static @Nullable GameMode parseGamemode(String value) 
    {
        if (value == null) return null;
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "survival", "s", "0" -> GameMode.SURVIVAL;
            case "creative", "c", "1" -> GameMode.CREATIVE;
            case "adventure", "a", "2" -> GameMode.ADVENTURE;
            case "spectator", "sp", "3" -> GameMode.SPECTATOR;
            default -> null;
        };
    }
}

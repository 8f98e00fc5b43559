// Stand-in for org.bukkit.command.PluginCommand (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command implements PluginIdentifiableCommand {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = owner;
        setUsage("");
    }

    /** Runs the executor; a false result sends the usage text with {@code <command>} replaced by the label. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            throw new CommandException("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
        }
        if (!testPermission(sender)) {
            return true;
        }
        boolean success;
        try {
            success = executor.onCommand(sender, this, commandLabel, args);
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName(), ex);
        }
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return success;
    }

    /** A null executor falls back to the owning plugin. */
    public void setExecutor(CommandExecutor executor) {
        this.executor = executor == null ? owningPlugin : executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public Plugin getPlugin() {
        return owningPlugin;
    }

    /** Asks the completer, then a completing executor, then falls back to player names. */
    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // No null checks on sender, alias or args here, while Bukkit's PluginCommand rejects a
        // null one with IllegalArgumentException before any completer is asked.
        List<String> completions = null;
        try {
            if (completer != null) {
                completions = completer.onTabComplete(sender, this, alias, args);
            }
            if (completions == null && executor instanceof TabCompleter tabCompleter) {
                completions = tabCompleter.onTabComplete(sender, this, alias, args);
            }
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception during tab completion for command '/" + alias + "' in plugin "
                    + owningPlugin.getName(), ex);
        }
        return completions == null ? super.tabComplete(sender, alias, args) : completions;
    }
}

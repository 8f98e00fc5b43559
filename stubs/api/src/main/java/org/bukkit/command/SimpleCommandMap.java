// Stand-in for org.bukkit.command.SimpleCommandMap (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SimpleCommandMap implements CommandMap {
    /** Label (bare and "prefix:label") to command; the plug-in edits it reflectively. */
    protected final Map<String, Command> knownCommands = new HashMap<>();

    /** Registers the command's name and aliases, each also as "prefix:label"; false when the name was taken. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = register(command.getName(), command, false, prefix);
        List<String> aliases = new ArrayList<>(command.getAliases());
        aliases.removeIf(alias -> !register(alias, command, true, prefix));
        // When the name is already taken, the command's label is left unchanged here; Bukkit sets
        // it to the "prefix:name" form so the command stays reachable by that label.
        command.setAliases(aliases);
        command.register(this);
        return registered;
    }

    private synchronized boolean register(String label, Command command, boolean isAlias, String prefix) {
        String key = label.toLowerCase(Locale.ROOT).trim();
        knownCommands.put(prefix + ":" + key, command);
        Command conflict = knownCommands.get(key);
        if (conflict != null && (isAlias || key.equalsIgnoreCase(conflict.getName()))) {
            return false;
        }
        knownCommands.put(key, command);
        return true;
    }

    @Override
    public Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase(Locale.ROOT));
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }

    /** Runs a command line without its leading slash; false when the label is unknown. */
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] args = commandLine.split(" ");
        if (args.length == 0 || args[0].isEmpty()) {
            return false;
        }
        String label = args[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(label);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, label, Arrays.copyOfRange(args, 1, args.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    /** Completes a label when the line has no space, otherwise the arguments of the named command. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            for (Map.Entry<String, Command> entry : knownCommands.entrySet()) {
                if (entry.getKey().regionMatches(true, 0, commandLine, 0, commandLine.length())
                        && entry.getValue().testPermissionSilent(sender)) {
                    // Labels are added bare, whereas Bukkit puts a leading slash before each one
                    // when the sender is a player.
                    labels.add(entry.getKey());
                }
            }
            labels.sort(String.CASE_INSENSITIVE_ORDER);
            return labels;
        }
        String label = commandLine.substring(0, space);
        Command target = getCommand(label);
        if (target == null || !target.testPermissionSilent(sender)) {
            return null;
        }
        String[] args = commandLine.substring(space + 1).split(" ", -1);
        try {
            return target.tabComplete(sender, label, args);
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing tab-completer for '" + commandLine + "' in " + target, ex);
        }
    }
}

// Stand-in for org.bukkit.command.Command (Bukkit API), written from the plug-in's calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;

public abstract class Command {
    private final String name;
    private List<String> aliases;
    private String description;
    private String usageMessage;
    private String permission;
    private CommandMap commandMap;

    protected Command(String name) {
        this(name, "", "/" + name, new ArrayList<>());
    }

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Default completion: the names of online players starting with the last argument. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) throws IllegalArgumentException {
        if (args.length == 0) {
            return List.of();
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        // Every online player whose name matches is offered here, whereas Bukkit, when the sender
        // is a player, leaves out players that sender cannot see.
        for (Object player : onlinePlayers()) {
            if (player instanceof CommandSender online && online.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(online.getName());
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    // The online players; empty when no server is running.
    private static Collection<?> onlinePlayers() {
        return Bukkit.getServer() == null ? List.of() : Bukkit.getOnlinePlayers();
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Like testPermissionSilent, but tells the sender when the permission is missing. */
    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) {
            return true;
        }
        // This stub always sends this fixed text. Bukkit sends a command's own permission message
        // instead when one is set, and sends nothing when that message is empty.
        target.sendMessage("\u00a7cI'm sorry, but you do not have permission to perform this command. "
                + "Please contact the server administrators if you believe that this is in error.");
        return false;
    }

    /** True when no permission is set or the target holds any of the ';'-separated permissions. */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        for (String node : permission.split(";")) {
            if (target.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /** Binds this command to a map; refused while it is registered with a different one. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    @Override
    public String toString() {
        return getClass().getName() + '(' + name + ')';
    }
}

// Stand-in for the Paper server's command map (SimpleCommandMap): plugin.yml commands, labels, aliases, dispatch.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Commands {
    /** What the code reaches on a real SimpleCommandMap by reflection. */
    public interface Known { Map<String, Command> getKnownCommands(); }

    private final StandInServer server;
    final Map<String, Command> known = new LinkedHashMap<>();
    private final CommandMap api;

    Commands(StandInServer server) { this.server = server; this.api = Proxies.make(CommandMap.class, this, Known.class); }

    Object map() { return api; }

    PluginCommand pluginCommand(String name) {
        Command c = known.get(name.toLowerCase(Locale.ROOT));
        return c instanceof PluginCommand pc ? pc : null;
    }

    void unregister(Plugin p) { known.values().removeIf(c -> c instanceof PluginCommand pc && pc.getPlugin() == p); }

    // ---- CommandMap ----
    public Map<String, Command> getKnownCommands() { return known; }
    public Command getCommand(String name) { return known.get(name.toLowerCase(Locale.ROOT)); }
    public void registerAll(String prefix, List<Command> cmds) { for (Command c : cmds) register(prefix, c); }
    public boolean register(String prefix, Command c) { return register(c.getName(), prefix, c); }
    public boolean register(String label, String prefix, Command c) {
        prefix = prefix.toLowerCase(Locale.ROOT).trim();
        label = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + ":" + label, c);
        boolean own = known.putIfAbsent(label, c) == null || known.get(label) == c;
        for (String a : c.getAliases()) {
            a = a.toLowerCase(Locale.ROOT);
            known.putIfAbsent(prefix + ":" + a, c);
            known.putIfAbsent(a, c);
        }
        c.register(api);
        return own;
    }
    /**
     * Bukkit's clearCommands also unregisters each command from the map and sets up the default
     * commands again; this stub only empties the map.
     */
    public void clearCommands() { known.clear(); }
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        // Bukkit's SimpleCommandMap lists only labels whose command passes testPermissionSilent
        // for the sender; this stub offers every known label that matches the prefix.
        if (parts.length == 1) return known.keySet().stream().filter(k -> k.startsWith(parts[0].toLowerCase(Locale.ROOT))).map(k -> "/" + k).toList();
        Command c = getCommand(parts[0]);
        return c == null ? null : c.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    public boolean dispatch(CommandSender sender, String line) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] parts = line.split(" ");
        if (parts.length == 0 || parts[0].isEmpty()) return false;
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        Command c = known.get(label);
        if (c == null) {
            if (builtin(sender, label, args)) return true;
            // SimpleCommandMap.dispatch just returns false for an unknown label; here the map
            // itself tries a few built-in commands and sends the unknown-command reply.
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(sender, label, args);
        } catch (Throwable e) {
            StandInServer.LOG.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin "
                    + (c instanceof PluginCommand pc ? pc.getPlugin().getName() : "server"), e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * Vanilla's chat commands, registered after the plug-ins as on Paper (minecraft:say, msg/tell/w, teammsg/tm, me): a
     * plug-in's own label keeps the plain name, the minecraft: one stays the vanilla command.
     */
    void vanilla() {
        for (String[] v : new String[][] { { "say", "minecraft.command.say" }, { "msg", null, "tell", "w" }, { "teammsg", null, "tm" }, { "me", null } }) {
            Command c = new Command(v[0], "A Minecraft command", "/" + v[0], List.of(Arrays.copyOfRange(v, 2, v.length))) {
                @Override public boolean execute(CommandSender sender, String label, String[] args) {
                    if (!testPermission(sender)) return true;
                    String text = String.join(" ", args);
                    switch (getName()) {
                        case "say" -> server.broadcastMessage("[" + sender.getName() + "] " + text);
                        case "me" -> server.broadcastMessage("* " + sender.getName() + " " + text);
                        case "teammsg" -> sender.sendMessage("You must be on a team to message your team");
                        default -> {
                            Player to = args.length < 2 ? null : server.api.getPlayerExact(args[0]);
                            if (to == null) { sender.sendMessage("No player was found"); return true; }
                            String body = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
                            sender.sendMessage("You whisper to " + to.getName() + ": " + body);
                            to.sendMessage(sender.getName() + " whispers to you: " + body);
                        }
                    }
                    return true;
                }
            };
            c.setPermission(v[1]);
            register("minecraft", c);
        }
    }

    /** The few vanilla/Bukkit commands a console session needs. */
    private boolean builtin(CommandSender sender, String label, String[] args) {
        boolean console = !(sender instanceof Player);
        switch (label) {
            case "stop" -> { if (!console && !sender.isOp()) return false; server.shutdown(); }
            case "plugins", "pl" -> {
                Collection<String> names = Arrays.stream(server.plugins.getPlugins()).map(p -> (p.isEnabled() ? "" : "(disabled) ") + p.getName()).toList();
                sender.sendMessage("Plugins (" + names.size() + "): " + String.join(", ", names));
            }
            case "version", "ver" -> sender.sendMessage("This server is running " + server.getName() + " version " + server.getVersion() + " (Implementing API version " + server.bukkitVersion + ")");
            case "op", "deop" -> {
                if (!console && !sender.isOp() || args.length < 1) return false;
                server.setOp(args[0], label.equals("op"));
                sender.sendMessage((label.equals("op") ? "Made " + args[0] + " a server operator" : "Made " + args[0] + " no longer a server operator"));
            }
            case "say" -> server.broadcastMessage("[" + sender.getName() + "] " + String.join(" ", args));
            case "save-all", "minecraft:save-all" -> { if (!console && !sender.isOp()) return false; sender.sendMessage("Saving the game (this may take a moment!)"); sender.sendMessage("Saved the game"); }
            default -> { return false; }
        }
        return true;
    }
}

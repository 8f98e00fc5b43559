// Stand-in for the other plug-ins Allium integrates with (Vault, PlaceholderAPI, ...), present when named in -Dstandin.plugins.
package codes.castled.standin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;

final class ThirdParty {
    private static final Map<String, String> VERSIONS = Map.of("vault", "1.7.3-b131", "placeholderapi", "2.11.6", "luckperms", "5.4.145", "packetevents", "2.7.0",
            "discordsrv", "1.28.0", "griefprevention", "16.18.4", "oraxen", "1.186.0", "nexo", "1.1.0", "craftengine", "0.0.50", "nightcore", "2.7.3");
    private static final Map<String, String> NAMES = Map.of("vault", "Vault", "placeholderapi", "PlaceholderAPI", "luckperms", "LuckPerms", "packetevents", "packetevents",
            "discordsrv", "DiscordSRV", "griefprevention", "GriefPrevention", "oraxen", "Oraxen", "nexo", "Nexo", "craftengine", "CraftEngine", "nightcore", "nightcore");
    private ThirdParty() {}

    static Plugin create(StandInServer server, String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (!NAMES.containsKey(key)) return null;
        Standin s = new Standin(server, NAMES.get(key), VERSIONS.get(key));
        s.api = Proxies.make(Plugin.class, s);
        return s.api;
    }

    /** A plug-in present by name; enable() does its part. */
    public static final class Standin {
        private final StandInServer server; private final String name; private final PluginDescriptionFile description; private boolean enabled;
        Plugin api;
        Standin(StandInServer server, String name, String version) {
            this.server = server; this.name = name; this.description = describe(name, version);
        }
        private static PluginDescriptionFile describe(String name, String version) {
            try { return new PluginDescriptionFile(new java.io.StringReader("name: " + name + "\nversion: " + version + "\nmain: standin." + name + "\n")); }
            catch (org.bukkit.plugin.InvalidDescriptionException e) { throw new IllegalStateException(e); }
        }
        public String getName() { return name; }
        public boolean isEnabled() { return enabled; }
        public PluginDescriptionFile getDescription() { return description; }
        public Server getServer() { return server.api; }
        public Logger getLogger() { return Logger.getLogger(name); }
        public File getDataFolder() { return server.folder.resolve("plugins").resolve(name).toFile(); }
        public void enable() {
            StandInServer.LOG.info("[" + name + "] Enabling " + name + " v" + description.getVersion() + " (stand-in)");
            enabled = true;
            if (name.equals("Vault")) server.services.register(net.milkbowl.vault.permission.Permission.class, new VaultPermission(server), api, ServicePriority.Normal);
        }
        public void disable() { enabled = false; }
        public java.io.InputStream getResource(String name) { return null; }
        public void onLoad() { }
        public void onEnable() { }
        public void onDisable() { }
        public boolean onCommand(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String label, String[] args) { return false; }
        public java.util.List<String> onTabComplete(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String label, String[] args) { return null; }
        @Override public String toString() { return name + " v" + description.getVersion(); }
    }

    /** Vault's permission service over the host's own permissions, with groups kept in memory. */
    static final class VaultPermission extends net.milkbowl.vault.permission.Permission {
        private final StandInServer server;
        private final Map<String, Set<String>> groups = new HashMap<>();
        private final Map<String, Set<String>> members = new HashMap<>();
        VaultPermission(StandInServer server) { this.server = server; groups.put("default", new HashSet<>()); }
        private ServerPlayer online(OfflinePlayer p) { return p == null ? null : server.online.get(p.getUniqueId()); }
        private Set<String> groupsOf(OfflinePlayer p) { return members.computeIfAbsent(p.getUniqueId().toString(), k -> new HashSet<>(Set.of("default"))); }
        @Override public String getName() { return "Stand-in permissions"; }
        @Override public boolean isEnabled() { return true; }
        @Override public boolean hasGroupSupport() { return true; }
        @Override public String[] getGroups() { return groups.keySet().toArray(new String[0]); }
        @Override public String getPrimaryGroup(Player player) { return groupsOf(player).stream().sorted().filter(g -> !g.equals("default")).findFirst().orElse("default"); }
        @Override public boolean playerHas(String world, OfflinePlayer player, String perm) {
            ServerPlayer p = online(player);
            if (p != null) return p.hasPermission(perm);
            for (String g : groupsOf(player)) if (groupHas(world, g, perm)) return true;
            return false;
        }
        @Override public boolean playerAdd(String world, OfflinePlayer player, String perm) { ServerPlayer p = online(player); if (p == null) return false; server.call(() -> p.setPermission(perm, true)); return true; }
        @Override public boolean playerRemove(String world, OfflinePlayer player, String perm) { ServerPlayer p = online(player); if (p == null) return false; server.call(() -> p.setPermission(perm, null)); return true; }
        @Override public boolean groupHas(String world, String group, String perm) { return groups.getOrDefault(group, Set.of()).contains(perm.toLowerCase(Locale.ROOT)); }
        @Override public boolean groupAdd(String world, String group, String perm) { return groups.computeIfAbsent(group, k -> new HashSet<>()).add(perm.toLowerCase(Locale.ROOT)); }
        @Override public boolean groupRemove(String world, String group, String perm) { return groups.getOrDefault(group, new HashSet<>()).remove(perm.toLowerCase(Locale.ROOT)); }
        @Override public boolean playerInGroup(String world, OfflinePlayer player, String group) { return groupsOf(player).contains(group); }
        @Override public boolean playerInGroup(String world, String player, String group) { return playerInGroup(world, server.api.getOfflinePlayer(player), group); }
        @Override public boolean playerAddGroup(String world, OfflinePlayer player, String group) { groups.computeIfAbsent(group, k -> new HashSet<>()); return groupsOf(player).add(group); }
        @Override public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) { return groupsOf(player).remove(group); }
    }
}

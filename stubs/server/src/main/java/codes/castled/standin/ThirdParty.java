// Stand-in for the other plug-ins Allium integrates with (Vault, PlaceholderAPI, ...), present when named in -Dstandin.plugins.
package codes.castled.standin;

import java.io.File;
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
    /** Each stand-in plug-in: its name and the version it reports (those the plug-in's version checks accept). */
    private static final String[][] KNOWN = { { "Vault", "1.7.3-b131" }, { "PlaceholderAPI", "2.11.6" }, { "LuckPerms", "5.4.145" }, { "packetevents", "2.7.0" },
            { "DiscordSRV", "1.28.0" }, { "GriefPrevention", "16.18.4" }, { "GPExpansion", "2.1.0" }, { "Oraxen", "1.220.1" }, { "Nexo", "1.30-dev-36f4ce686" },
            { "CraftEngine", "26.9.1" }, { "nightcore", "2.7.3" } };
    private ThirdParty() {}

    static Plugin create(StandInServer server, String name) {
        String[] known = java.util.Arrays.stream(KNOWN).filter(k -> k[0].equalsIgnoreCase(name)).findFirst().orElse(null);
        if (known == null) return null;
        Standin s = new Standin(server, known[0], known[1]);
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
            switch (name) {
                case "Vault" -> {
                    server.services.register(net.milkbowl.vault.permission.Permission.class, new VaultPermission(server), api, ServicePriority.Normal);
                    server.services.register(net.milkbowl.vault.chat.Chat.class, new VaultChat(server), api, ServicePriority.Normal);
                }
                case "LuckPerms" -> LuckPermsStandin.enable(server, api);
                case "Oraxen" -> later(() -> {
                    io.th0rgal.oraxen.api.OraxenItems.loadItems(Map.of("gems.yml", Map.of("ruby", new io.th0rgal.oraxen.items.ItemBuilder(() -> gem("oraxen", "ruby", 1001)),
                            "sapphire", new io.th0rgal.oraxen.items.ItemBuilder(() -> gem("oraxen", "sapphire", 1002)))));
                    server.plugins.callEvent(new io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent());
                });
                case "Nexo" -> {
                    com.nexomc.nexo.api.NexoItems.startLoading();
                    later(() -> {
                        server.plugins.callEvent(new com.nexomc.nexo.api.events.NexoPreItemsLoadEvent());
                        com.nexomc.nexo.api.NexoItems.loadItems(Map.of("ruby", new com.nexomc.nexo.items.ItemBuilder(() -> gem("nexo", "ruby", 2001)),
                                "sapphire", new com.nexomc.nexo.items.ItemBuilder(() -> gem("nexo", "sapphire", 2002))));
                        server.plugins.callEvent(new com.nexomc.nexo.api.events.NexoItemsLoadedEvent());
                    });
                }
                case "CraftEngine" -> {
                    net.momirealms.craftengine.core.plugin.CraftEngine engine = new net.momirealms.craftengine.core.plugin.CraftEngine();
                    net.momirealms.craftengine.core.plugin.CraftEngine.setInstance(engine);
                    later(() -> {
                        net.momirealms.craftengine.bukkit.api.CraftEngineItems.loadItems(java.util.List.of(
                                new net.momirealms.craftengine.bukkit.item.BukkitItemDefinition(net.momirealms.craftengine.core.util.Key.of("default:ruby"), () -> gem("craftengine", "default:ruby", 3001), null),
                                new net.momirealms.craftengine.bukkit.item.BukkitItemDefinition(net.momirealms.craftengine.core.util.Key.of("default:sapphire"), () -> gem("craftengine", "default:sapphire", 3002), null)));
                        engine.setPhase(net.momirealms.craftengine.core.plugin.CraftEngine.Phase.LOADED);
                        server.plugins.callEvent(new net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent());
                    });
                }
                case "nightcore" -> su.nightexpress.nightcore.integration.item.ItemBridge.register(new Gems());
                case "GPExpansion" -> server.commands.register(name, new ClaimBan(server));
                case "DiscordSRV" -> {
                    github.scarsz.discordsrv.DiscordSRV d = new github.scarsz.discordsrv.DiscordSRV();
                    d.getChannels().put("global", "1000");
                    d.setJda(Proxies.make(github.scarsz.discordsrv.dependencies.jda.api.JDA.class, new Discord(server)));
                    github.scarsz.discordsrv.DiscordSRV.setPlugin(d);
                }
                case "packetevents" -> com.github.retrooper.packetevents.PacketEvents.setAPI(new com.github.retrooper.packetevents.PacketEventsAPI(
                        Proxies.make(com.github.retrooper.packetevents.manager.player.PlayerManager.class, new Packets(server))));
                case "GriefPrevention" -> me.ryanhamshire.GriefPrevention.GriefPrevention.instance = new me.ryanhamshire.GriefPrevention.GriefPrevention(new me.ryanhamshire.GriefPrevention.DataStore());
                default -> { }
            }
        }
        public void disable() {
            enabled = false;
            switch (name) {
                case "DiscordSRV" -> github.scarsz.discordsrv.DiscordSRV.setPlugin(null);
                case "packetevents" -> com.github.retrooper.packetevents.PacketEvents.setAPI(null);
                case "GriefPrevention" -> me.ryanhamshire.GriefPrevention.GriefPrevention.instance = null;
                case "LuckPerms" -> LuckPermsStandin.disable();
                case "Oraxen" -> io.th0rgal.oraxen.api.OraxenItems.loadItems(Map.of());
                case "Nexo" -> com.nexomc.nexo.api.NexoItems.loadItems(Map.of());
                case "CraftEngine" -> {
                    net.momirealms.craftengine.bukkit.api.CraftEngineItems.loadItems(java.util.List.of());
                    net.momirealms.craftengine.core.plugin.CraftEngine e = net.momirealms.craftengine.core.plugin.CraftEngine.instance();
                    if (e != null) e.setPhase(net.momirealms.craftengine.core.plugin.CraftEngine.Phase.DISABLED);
                    net.momirealms.craftengine.core.plugin.CraftEngine.setInstance(null);
                }
                case "nightcore" -> su.nightexpress.nightcore.integration.item.ItemBridge.registry().unregister("nightcore");
                case "GPExpansion" -> server.commands.getKnownCommands().values().removeIf(c -> c instanceof ClaimBan);
                default -> { }
            }
        }
        /** Item plug-ins publish their items once the server has started, as the real ones do after their own load. */
        private void later(Runnable r) { server.scheduler.api.runTask(api, r); }
        /** One custom item: a real stack with a display name, a model number and the provider's id tag. */
        static org.bukkit.inventory.ItemStack gem(String provider, String id, int model) {
            org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(id.endsWith("ruby") ? org.bukkit.Material.EMERALD : org.bukkit.Material.DIAMOND);
            org.bukkit.inventory.meta.ItemMeta meta = item.getItemMeta();
            String name = id.substring(id.indexOf(':') + 1);
            meta.setDisplayName(Character.toUpperCase(name.charAt(0)) + name.substring(1));
            meta.setCustomModelData(model);
            meta.getPersistentDataContainer().set(new org.bukkit.NamespacedKey(provider, "id"), org.bukkit.persistence.PersistentDataType.STRING, id);
            item.setItemMeta(meta);
            return item;
        }
        public java.io.InputStream getResource(String name) { return null; }
        public void onLoad() { }
        public void onEnable() { }
        public void onDisable() { }
        public boolean onCommand(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String label, String[] args) { return false; }
        public java.util.List<String> onTabComplete(org.bukkit.command.CommandSender s, org.bukkit.command.Command c, String label, String[] args) { return null; }
        @Override public String toString() { return name + " v" + description.getVersion(); }
    }

    /** GriefPrevention's claims made from the console (@claim): an owner who manages it, trusted players with access. */
    static final java.util.concurrent.atomic.AtomicLong CLAIM_IDS = new java.util.concurrent.atomic.AtomicLong(100);
    static final Map<Long, Set<String>> CLAIM_BANS = new java.util.concurrent.ConcurrentHashMap<>();
    static String claim(StandInServer s, Player owner, int x1, int z1, int x2, int z2, java.util.List<String> trusted) {
        var gp = me.ryanhamshire.GriefPrevention.GriefPrevention.instance;
        if (gp == null) return "(GriefPrevention is not present)";
        org.bukkit.World w = owner.getWorld();
        long id = CLAIM_IDS.incrementAndGet();
        java.util.UUID ownerId = owner.getUniqueId();
        gp.dataStore.addClaim(new me.ryanhamshire.GriefPrevention.Claim(id,
                l -> l.getWorld() == w && l.getBlockX() >= Math.min(x1, x2) && l.getBlockX() <= Math.max(x1, x2) && l.getBlockZ() >= Math.min(z1, z2) && l.getBlockZ() <= Math.max(z1, z2),
                p -> p.getUniqueId().equals(ownerId) ? me.ryanhamshire.GriefPrevention.ClaimPermission.Edit
                        : trusted.stream().anyMatch(t -> t.equalsIgnoreCase(p.getName())) ? me.ryanhamshire.GriefPrevention.ClaimPermission.Build : null));
        return "(claim " + id + ") " + owner.getName() + " " + w.getName() + " " + x1 + "," + z1 + " to " + x2 + "," + z2 + (trusted.isEmpty() ? "" : " trusted " + trusted);
    }
    /** GPExpansion's /claimban PLAYER: bans a player from the claim the sender manages and stands in, and sends them out of it. */
    static final class ClaimBan extends org.bukkit.command.Command {
        private final StandInServer server;
        ClaimBan(StandInServer server) { super("claimban"); this.server = server; }
        @Override public boolean execute(org.bukkit.command.CommandSender sender, String label, String[] args) {
            var gp = me.ryanhamshire.GriefPrevention.GriefPrevention.instance;
            if (!(sender instanceof Player p) || args.length < 1 || gp == null) { sender.sendMessage("Usage: /claimban <player>"); return true; }
            var claim = gp.dataStore.getClaimAt(p.getLocation(), true, null);
            if (claim == null || claim.checkPermission(p, me.ryanhamshire.GriefPrevention.ClaimPermission.Manage, null) != null) { p.sendMessage("\u00a7cYou must stand in a claim you manage."); return true; }
            CLAIM_BANS.computeIfAbsent(claim.getID(), k -> java.util.concurrent.ConcurrentHashMap.newKeySet()).add(args[0].toLowerCase(Locale.ROOT));
            Player target = server.api.getPlayerExact(args[0]);
            if (target != null && claim.contains(target.getLocation(), true, false)) {
                org.bukkit.Location out = target.getLocation();
                for (int i = 0; i < 10000 && claim.contains(out, true, false); i++) out.add(1, 0, 0);
                out.setY(out.getWorld().getHighestBlockYAt(out.getBlockX(), out.getBlockZ()) + 1);
                target.teleport(out);
                target.sendMessage("\u00a7cYou are banned from " + p.getName() + "'s claim.");
            }
            p.sendMessage("\u00a7a" + args[0] + " is banned from this claim.");
            return true;
        }
    }

    /** NightCore's own item provider in its ItemBridge: "ruby" and "sapphire", known by their id tag. */
    static final class Gems extends su.nightexpress.nightcore.integration.item.adapter.IdentifiableItemAdapter {
        private static final org.bukkit.NamespacedKey ID = new org.bukkit.NamespacedKey("nightcore", "id");
        Gems() { super("nightcore"); }
        @Override public org.bukkit.inventory.ItemStack createItem(String id) { return id.equals("ruby") ? Standin.gem("nightcore", "ruby", 4001) : id.equals("sapphire") ? Standin.gem("nightcore", "sapphire", 4002) : null; }
        @Override public String getItemId(org.bukkit.inventory.ItemStack item) {
            if (item == null || !item.hasItemMeta()) return null;
            return item.getItemMeta().getPersistentDataContainer().get(ID, org.bukkit.persistence.PersistentDataType.STRING);
        }
        @Override public boolean canHandle(org.bukkit.inventory.ItemStack item) { return getItemId(item) != null; }
        @Override public boolean canHandle(su.nightexpress.nightcore.integration.item.data.ItemIdData data) { return createItem(data.getItemId()) != null; }
    }

    /** DiscordSRV's Discord connection: one channel, #global (id 1000); what would be posted is printed as (discord #global) text. */
    public record Discord(StandInServer server) {
        public github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel getTextChannelById(String id) {
            return "1000".equals(id) ? Proxies.make(github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel.class, new Channel(server, id)) : null;
        }
        public github.scarsz.discordsrv.dependencies.jda.api.entities.Role getRoleById(String id) { return null; }
        public void addEventListener(Object... listeners) { }
        public void removeEventListener(Object... listeners) { }
    }
    public record Channel(StandInServer server, String getId) {
        public github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction sendMessage(CharSequence text) { return Posting.of(server, String.valueOf(text)); }
        public github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction sendMessageEmbeds(github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed e, github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed... more) {
            StringBuilder b = new StringBuilder("[embed]");
            for (var x : concat(e, more)) {
                if (x.title() != null) b.append(' ').append(x.title());
                if (x.description() != null) b.append(" | ").append(x.description());
                if (x.fields() != null) for (var f : x.fields()) b.append(" | ").append(f.name()).append(": ").append(f.value());
                if (x.footer() != null) b.append(" | ").append(x.footer());
            }
            return Posting.of(server, b.toString());
        }
        private static java.util.List<github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed> concat(github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed e, github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed[] more) {
            java.util.List<github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed> l = new java.util.ArrayList<>(); l.add(e); l.addAll(java.util.Arrays.asList(more)); return l;
        }
    }
    /** A message about to be posted; queue() prints it. */
    public static final class Posting {
        private final StandInServer server; private String text; private static final java.util.concurrent.atomic.AtomicLong IDS = new java.util.concurrent.atomic.AtomicLong(5000);
        Posting(StandInServer server, String text) { this.server = server; this.text = text; }
        static github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction of(StandInServer s, String text) { return Proxies.make(github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction.class, new Posting(s, text)); }
        public Object allowedMentions(java.util.Collection<?> m) { return self(); }
        public Object content(String c) { text = c; return self(); }
        public Object mention(java.util.Collection<?> m) { return self(); }
        private Object self() { return Proxies.make(github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction.class, this); }
        public void queue(java.util.function.Consumer<Object> ok, java.util.function.Consumer<? super Throwable> failed) {
            server.print("(discord #global) " + Text.plain(text));
            if (ok != null) ok.accept(Proxies.make(github.scarsz.discordsrv.dependencies.jda.api.entities.Message.class, new Posted(String.valueOf(IDS.incrementAndGet()), text)));
        }
    }
    public record Posted(String getId, String getContentDisplay) { public boolean isWebhookMessage() { return false; } }

    /** PacketEvents' players: a user per online player; packets are printed (no client). */
    public record Packets(StandInServer server) {
        public com.github.retrooper.packetevents.protocol.player.User getUser(Object player) {
            return player instanceof Player p && p.isOnline() ? new com.github.retrooper.packetevents.protocol.player.User(p.getUniqueId(), p.getName()) : null;
        }
        public void sendPacketSilently(Object player, com.github.retrooper.packetevents.wrapper.PacketWrapper<?> packet) {
            if (player instanceof Player p) server.print("[" + p.getName() + "] (packet) " + packet.getClass().getSimpleName());
        }
    }

    /** Vault's permission service over the host's permissions and its groups. */
    static final class VaultPermission extends net.milkbowl.vault.permission.Permission {
        private final StandInServer server; private final PermGroups store;
        VaultPermission(StandInServer server) { this.server = server; this.store = server.groups; }
        private ServerPlayer online(OfflinePlayer p) { return p == null ? null : server.online.get(p.getUniqueId()); }
        @Override public String getName() { return "Stand-in permissions"; }
        @Override public boolean isEnabled() { return true; }
        @Override public boolean hasGroupSupport() { return true; }
        @Override public String[] getGroups() { return store.groups.keySet().stream().sorted().toArray(String[]::new); }
        @Override public String getPrimaryGroup(Player player) { return store.primary(player.getUniqueId()); }
        @Override public boolean playerHas(String world, OfflinePlayer player, String perm) {
            ServerPlayer p = online(player);
            if (p != null) return p.hasPermission(perm);
            Map<String, Boolean> m = store.userNodes(player.getUniqueId());
            String k = PermGroups.decide(m, perm);
            return k != null && m.get(k);
        }
        @Override public boolean playerAdd(String world, OfflinePlayer player, String perm) { store.setOwn(player.getUniqueId(), perm, true); return true; }
        @Override public boolean playerRemove(String world, OfflinePlayer player, String perm) { store.setOwn(player.getUniqueId(), perm, null); return true; }
        @Override public boolean groupHas(String world, String group, String perm) {
            PermGroups.Group g = store.group(group);
            if (g == null) return false;
            Map<String, Boolean> m = PermGroups.nodesOf(store.closure(Set.of(g.name)));
            String k = PermGroups.decide(m, perm);
            return k != null && m.get(k);
        }
        @Override public boolean groupAdd(String world, String group, String perm) { Boolean was = store.create(group).nodes.put(perm.toLowerCase(Locale.ROOT), true); store.changed(); return !Boolean.TRUE.equals(was); }
        @Override public boolean groupRemove(String world, String group, String perm) { PermGroups.Group g = store.group(group); boolean gone = g != null && g.nodes.remove(perm.toLowerCase(Locale.ROOT)) != null; store.changed(); return gone; }
        @Override public boolean playerInGroup(String world, OfflinePlayer player, String group) { return store.directGroups(player.getUniqueId()).contains(group.toLowerCase(Locale.ROOT)); }
        @Override public boolean playerInGroup(String world, String player, String group) { return playerInGroup(world, server.api.getOfflinePlayer(player), group); }
        @Override public boolean playerAddGroup(String world, OfflinePlayer player, String group) { return store.join(player.getUniqueId(), group); }
        @Override public boolean playerRemoveGroup(String world, OfflinePlayer player, String group) { return store.leave(player.getUniqueId(), group); }
    }

    /** Vault's chat service: prefixes, suffixes and group info from the host's groups and users' meta. */
    static final class VaultChat extends net.milkbowl.vault.chat.Chat {
        private final PermGroups store;
        VaultChat(StandInServer server) { this.store = server.groups; }
        @Override public String getPlayerPrefix(Player p) { return store.metaOf(p.getUniqueId(), "prefix"); }
        @Override public String getPlayerSuffix(Player p) { return store.metaOf(p.getUniqueId(), "suffix"); }
        @Override public String getGroupInfoString(String world, String group, String node, String def) { PermGroups.Group g = store.group(group); return g == null ? def : g.meta.getOrDefault(node, def); }
    }
}

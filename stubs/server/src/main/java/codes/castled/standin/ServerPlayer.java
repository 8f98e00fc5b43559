// Stand-in for the Paper server's players: real state (location, health, inventories, permissions...) and what they receive, printed as [NAME] text.
package codes.castled.standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StandInPersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Holds a player's whole state in fields and serves it through the Player proxy in api; anything
 * sent to the player becomes printed lines through say. Damage, death and respawn run through
 * hurt, die and the next tick. Movement, teleports, game-mode changes and inventory opening first
 * fire the matching Bukkit event through server.plugins and stop if a listener cancels it.
 */
public final class ServerPlayer {
    private static long joins;
    final Player api;
    final StandInServer server;
    private final String name;
    private final UUID id;
    long joinOrder;
    boolean online, op;
    final Map<String, Boolean> perms = new LinkedHashMap<>();
    private Map<String, Boolean> effective; private int effectiveFor = -1;
    Location location;
    private double health = 20, maxHealth = 20;
    private int food = 20, fireTicks, freezeTicks, level, totalExp;
    private float saturation = 5, exp, walkSpeed = 0.2f, flySpeed = 0.1f, fall;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight, flying, sneaking, glowing, invulnerable, sleepingIgnored;
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    final ServerInventory.Players inventory;
    final ServerInventory enderChest;
    private final ServerInventory crafting;
    ServerInventory.View view;
    ItemStack cursor;
    private String displayName, listName;
    private long timeOffset; private boolean timeRelative = true;
    private WeatherType weather;
    private final PersistentDataContainer pdc = new StandInPersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Set<String> tags = new HashSet<>();
    private final long firstPlayed = System.currentTimeMillis();
    private long lastPlayed = firstPlayed;
    private Location bed, compass;
    private final Map<String, Double> attributes = new HashMap<>();
    private final Map<org.bukkit.Statistic, Integer> statistics = new ConcurrentHashMap<>();

    ServerPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
        this.api = Proxies.make(Player.class, this, net.kyori.adventure.audience.Audience.class);
        this.inventory = new ServerInventory.Players(server, this);
        this.enderChest = new ServerInventory(server, InventoryType.ENDER_CHEST, 27, api, "Ender Chest");
        this.crafting = new ServerInventory(server, InventoryType.CRAFTING, 5, api, "Crafting");
        this.location = server.worlds.get("world").getSpawnLocation();
        this.displayName = name;
        this.listName = name;
    }

    void say(String text) { for (String l : Text.plain(text).split("\n", -1)) server.print("[" + name + "] " + l); }

    void quit(String reason) {
        if (!online) return;
        if (view != null) closeInventory();
        var e = new org.bukkit.event.player.PlayerQuitEvent(api, "\u00a7e" + name + " left the game");
        server.plugins.callEvent(e);
        saveData();
        online = false;
        playedBefore = true;
        Rides.forget(server, id);
        lastPlayed = System.currentTimeMillis();
        server.online.remove(id);
        StandInServer.LOG.info(name + " lost connection: " + reason);
        if (e.getQuitMessage() != null) server.broadcastMessage(e.getQuitMessage());
    }
    void joined() { online = true; joinOrder = ++joins; lastPlayed = System.currentTimeMillis(); }

    // ---- identity, messages ----
    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public Server getServer() { return server.api; }
    public Player getPlayer() { return online ? api : null; }
    public boolean isOnline() { return online; }
    public boolean isValid() { return online && health > 0; }
    public boolean isDead() { return health <= 0; }
    public EntityType getType() { return EntityType.PLAYER; }
    /** False through a player's first session, as on a server that has no player data for them yet. */
    private boolean playedBefore;
    public boolean hasPlayedBefore() { return playedBefore; }
    public long getFirstPlayed() { return firstPlayed; }
    public long getLastPlayed() { return lastPlayed; }
    public long getLastLogin() { return lastPlayed; }
    public long getLastSeen() { return lastPlayed; }
    /**
     * Whitelist and ban state are fixed false here, even when the server's lists name this player,
     * unlike Bukkit, which checks those lists.
     */
    public boolean isWhitelisted() { return false; }
    public boolean isBanned() { return false; }
    public InetSocketAddress getAddress() { return new InetSocketAddress(address, 50000 + (int) (joinOrder % 10000)); }
    /**
     * Latency and locale are fixed values here; on a server they come from the connected client.
     */
    public int getPing() { return 0; }
    public String getLocale() { return "en_us"; }
    public void sendMessage(String message) { say(message); }
    public void sendMessage(String... messages) { for (String m : messages) say(m); }
    public void sendMessage(UUID from, String message) { say(message); }
    public void sendRawMessage(String message) { say(message); }
    public void sendMessage(net.kyori.adventure.text.Component c) { say(Text.plain(c)); }
    public void sendMessage(net.kyori.adventure.text.ComponentLike c) { say(Text.plain(c)); }
    public void sendActionBar(net.kyori.adventure.text.Component c) { say("(actionbar) " + Text.plain(c)); }
    public void sendActionBar(net.kyori.adventure.text.ComponentLike c) { say("(actionbar) " + Text.plain(c)); }
    public void showTitle(net.kyori.adventure.title.Title t) { title(Text.plain(t.title()), Text.plain(t.subtitle())); }
    public void sendTitle(String title, String subtitle) { title(title, subtitle); }
    /**
     * The fade-in, stay and fade-out times are ignored; each non-empty part is printed once.
     */
    public void sendTitle(String title, String subtitle, int in, int stay, int out) { title(title, subtitle); }
    private void title(String title, String subtitle) {
        if (title != null && !title.isEmpty()) say("(title) " + title);
        if (subtitle != null && !subtitle.isEmpty()) say("(subtitle) " + subtitle);
    }
    /**
     * Both bodies are empty, so nothing is printed when a title is reset or cleared.
     */
    public void resetTitle() { }
    public void clearTitle() { }
    public Player.Spigot spigot() { return Proxies.make(Player.Spigot.class, new Spigot()); }
    public final class Spigot {
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent... cs) { say(Text.plain(cs)); }
        public void sendMessage(net.md_5.bungee.api.chat.BaseComponent c) { say(Text.plain(c)); }
        public void sendMessage(net.md_5.bungee.api.ChatMessageType type, net.md_5.bungee.api.chat.BaseComponent... cs) {
            String t = Text.plain(cs);
            if (type == net.md_5.bungee.api.ChatMessageType.ACTION_BAR) { if (!t.isEmpty()) say("(actionbar) " + t); } else say(t);
        }
    }
    /**
     * No PlayerKickEvent is fired here, unlike Bukkit, where listeners can cancel a kick or change
     * its message; the kick goes straight to quit, which fires only PlayerQuitEvent.
     */
    public void kickPlayer(String message) { say("(kicked) " + message); quit("Kicked: " + Text.plain(message)); }
    public void kick(net.kyori.adventure.text.Component message) { kickPlayer(Text.plain(message)); }
    public void chat(String message) { Console.chat(server, this, message); }
    public boolean performCommand(String command) { return server.dispatchCommand(api, command); }
    public void saveData() { PlayerData.save(server, this, (StandInPersistentDataContainer) pdc, inventory.getHeldItemSlot(), getStatistic(org.bukkit.Statistic.PLAY_ONE_MINUTE)); }
    /**
     * Empty here; on Bukkit this reloads location, health, inventory and other state from the
     * player's saved data file.
     */
    public void loadData() { }
    public void updateInventory() { }
    public void updateCommands() { }
    public void playSound(Location l, org.bukkit.Sound s, float v, float p) { sound(String.valueOf(s), v, p); }
    public void playSound(Location l, String s, float v, float p) { sound(s, v, p); }
    /** What the player hears, printed as (sound NAME volume V pitch P). */
    private void sound(String name, float volume, float pitch) { say("(sound " + name + " volume " + volume + " pitch " + pitch + ")"); }
    /**
     * Block changes and particles are dropped without any printed line, while sounds are printed.
     */
    public void sendBlockChange(Location l, org.bukkit.block.data.BlockData d) { }
    public void spawnParticle(org.bukkit.Particle p, double x, double y, double z, int count, double ox, double oy, double oz, double extra) { }
    /** Reaches the client only on a channel it registered (@join channels=...); printed as (plugin message CHANNEL) text. */
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // The source plug-in's outgoing registration isn't checked. Bukkit throws
        // ChannelNotRegisteredException when the sending plug-in hasn't registered the channel as
        // outgoing.
        if (channels.contains(channel)) say("(plugin message " + channel + ") " + new String(message, java.nio.charset.StandardCharsets.UTF_8).replaceAll("\\p{Cntrl}", "."));
    }
    public Set<String> getListeningPluginChannels() { return channels; }
    public String getClientBrandName() { return brand; }
    /** The client as @join describes it: address, brand and registered plug-in channels. */
    String address = "127.0.0.1", brand = "vanilla";
    Set<String> channels = Set.of();
    /** Translation keys the client's mods resolve (@join keys=...), and the sign it was last shown. */
    Set<String> keys = Set.of();
    String[] sign;
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) { say("(resource pack) " + url); }
    public void setResourcePack(String url) { say("(resource pack) " + url); }

    // ---- permissions ----
    public boolean isOp() { return op; }
    public void setOp(boolean value) { op = value; effective = null; }
    public void recalculatePermissions() { effective = null; }
    void setPermission(String node, Boolean value) { if (value == null) perms.remove(node.toLowerCase()); else perms.put(node.toLowerCase(), value); effective = null; }
    private Map<String, Boolean> effective() {
        int version = server.plugins.permissionVersion() + server.groups.version() * 7919;
        Map<String, Boolean> e = effective;
        if (e != null && effectiveFor == version) return e;
        e = new HashMap<>();
        for (Permission p : server.plugins.permissions.values()) if (p.getDefault().getValue(op)) grant(e, p.getName(), true, 0);
        for (var x : PermGroups.nodesOf(server.groups.inherited(id)).entrySet()) grant(e, x.getKey(), x.getValue(), 0);
        for (var x : perms.entrySet()) grant(e, x.getKey(), x.getValue(), 0);
        effectiveFor = version;
        return effective = e;
    }
    private void grant(Map<String, Boolean> e, String node, boolean value, int depth) {
        e.put(node.toLowerCase(), value);
        Permission p = server.plugins.permissions.get(node.toLowerCase());
        if (p != null && depth < 32) for (var c : p.getChildren().entrySet()) grant(e, c.getKey(), c.getValue() == value, depth + 1);
    }
    public boolean hasPermission(String node) {
        Boolean v = effective().get(node.toLowerCase());
        return v != null ? v : server.plugins.byDefault(node, op);
    }
    public boolean hasPermission(Permission p) { return hasPermission(p.getName()); }
    public boolean isPermissionSet(String node) { return effective().containsKey(node.toLowerCase()); }
    public boolean isPermissionSet(Permission p) { return isPermissionSet(p.getName()); }
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> s = new HashSet<>();
        for (var e : effective().entrySet()) s.add(new PermissionAttachmentInfo(e.getKey(), e.getValue()));
        return s;
    }

    // ---- place and body ----
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    public double getEyeHeight() { return 1.62; }
    public double getHeight() { return 1.8; }
    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    public boolean teleport(Entity to) { return teleport(to.getLocation()); }
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (to == null || to.getWorld() == null) throw new IllegalArgumentException("location");
        if (!getPassengers().isEmpty()) return false;
        if (getVehicle() != null) leaveVehicle();
        PlayerTeleportEvent e = new PlayerTeleportEvent(api, getLocation(), to.clone(), cause);
        if (online) server.plugins.callEvent(e);
        if (Plugins.cancelled(e)) return false;
        World before = location.getWorld();
        location = e.getTo().clone();
        if (online && before != location.getWorld()) server.plugins.callEvent(new org.bukkit.event.player.PlayerChangedWorldEvent(api));
        return true;
    }
    /** Moves by walking (fires PlayerMoveEvent). */
    boolean move(Location to) {
        var e = new org.bukkit.event.player.PlayerMoveEvent(api, getLocation(), to);
        Location before = location;
        server.plugins.callEvent(e);
        // A teleport made by a listener wins over the walk, as on a server.
        if (Plugins.cancelled(e) || location != before) return false;
        location = e.getTo().clone();
        // Walking into an end gateway sends the player to its exit (the world's spawn when it has none).
        if (location.getBlock().getType() == Material.END_GATEWAY) {
            Location exit = ((org.bukkit.block.EndGateway) location.getBlock().getState()).getExitLocation();
            teleport(exit != null ? exit : location.getWorld().getSpawnLocation(), PlayerTeleportEvent.TeleportCause.END_GATEWAY);
        }
        return true;
    }
    public boolean isOnGround() { return !location.getWorld().getBlockAt(location.getBlockX(), location.getBlockY() - 1, location.getBlockZ()).getType().isAir(); }
    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean s) { sneaking = s; }
    /**
     * Sprinting, gliding and swimming are always false here, whatever the player does.
     */
    public boolean isSprinting() { return false; }
    public boolean isGliding() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isInsideVehicle() { return getVehicle() != null; }
    public Entity getVehicle() { return Rides.vehicle(server, id); }
    public boolean leaveVehicle() { return Rides.leave(server, id); }
    public boolean addPassenger(Entity e) { return Rides.add(server, api, e); }
    public boolean removePassenger(Entity e) { return Rides.remove(server, api, e); }
    public List<Entity> getPassengers() { return Rides.passengers(server, id); }
    public boolean eject() { return Rides.eject(server, id); }
    public boolean isEmpty() { return getPassengers().isEmpty(); }
    public <T extends org.bukkit.entity.Projectile> T launchProjectile(Class<? extends T> c) { return Worlds.launch(server, api, getEyeLocation(), c, null); }
    public List<Entity> getNearbyEntities(double x, double y, double z) { return new ArrayList<>(location.getWorld().getNearbyEntities(location, x, y, z).stream().filter(e -> !e.equals(api)).toList()); }
    /**
     * Velocity is ignored: setting it moves nothing, and reading it always gives a zero vector.
     */
    public void setVelocity(org.bukkit.util.Vector v) { }
    public org.bukkit.util.Vector getVelocity() { return new org.bukkit.util.Vector(0, 0, 0); }
    public double getHealth() { return health; }
    public void setHealth(double h) { if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + h + ")"); boolean was = health > 0; health = h; if (was && h <= 0) die(); }
    public double getMaxHealth() { return maxHealth; }
    public void setMaxHealth(double h) { maxHealth = h; health = Math.min(health, h); }
    public void damage(double amount) { hurt(amount, null, org.bukkit.event.entity.EntityDamageEvent.DamageCause.CUSTOM); }
    public void damage(double amount, Entity source) { hurt(amount, source, source == null ? org.bukkit.event.entity.EntityDamageEvent.DamageCause.CUSTOM : org.bukkit.event.entity.EntityDamageEvent.DamageCause.ENTITY_ATTACK); }
    /** Damage as the world deals it: the event (cancellable), then the health; at 0 the player dies. */
    boolean hurt(double amount, Entity source, org.bukkit.event.entity.EntityDamageEvent.DamageCause cause) {
        if (!online || health <= 0 || invulnerable || gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR) return false;
        var e = source == null ? new org.bukkit.event.entity.EntityDamageEvent(api, cause, amount) : new org.bukkit.event.entity.EntityDamageByEntityEvent(source, api, cause, amount);
        server.plugins.callEvent(e);
        if (e.isCancelled()) return false;
        lastCause = cause; lastDamager = source;
        health = Math.max(0, health - e.getFinalDamage());
        if (health <= 0) die();
        return true;
    }
    private org.bukkit.event.entity.EntityDamageEvent.DamageCause lastCause; private Entity lastDamager; private boolean respawnDue;
    /** Death: PlayerDeathEvent with the inventory as drops (kept under keepInventory), the message broadcast, a respawn on the next tick. */
    private void die() {
        Rides.forget(server, id);
        boolean keep = Boolean.TRUE.equals(((ServerWorld) Proxies.target(getWorld())).rule("keepInventory"));
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) for (ItemStack i : inventory.getContents()) if (i != null && !i.getType().isAir()) drops.add(i);
        String how = lastCause != null && lastCause.name().endsWith("EXPLOSION") ? " blew up" : lastCause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.LIGHTNING ? " was struck by lightning"
                : lastCause == org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK ? " burned to death" : lastDamager != null ? " was slain by " + lastDamager.getName() : " died";
        var e = new org.bukkit.event.entity.PlayerDeathEvent(api, drops, name + how);
        server.plugins.callEvent(e);
        if (!keep) { inventory.clear(); level = 0; exp = 0; totalExp = 0; }
        for (ItemStack i : e.getDrops()) getWorld().dropItemNaturally(location, i);
        effects.clear(); fireTicks = 0; lastCause = null; lastDamager = null;
        if (e.getDeathMessage() != null && !e.getDeathMessage().isEmpty()) server.broadcastMessage(e.getDeathMessage());
        respawnDue = true;
    }
    /**
     * Respawn runs by itself on the first tick after death, while a real server waits for the
     * client to ask to respawn.
     */
    private void respawn() {
        respawnDue = false;
        Location bedAt = getBedSpawnLocation();
        var e = new org.bukkit.event.player.PlayerRespawnEvent(api, bedAt != null ? bedAt : server.worlds.get("world").getSpawnLocation(), bedAt != null, false, org.bukkit.event.player.PlayerRespawnEvent.RespawnReason.DEATH);
        server.plugins.callEvent(e);
        health = maxHealth; food = 20; saturation = 5; fall = 0;
        location = e.getRespawnLocation().clone();
        StandInServer.LOG.info(name + " respawned at " + location.getWorld().getName() + " " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
    }
    private final Map<Material, Integer> cooldowns = new ConcurrentHashMap<>();
    public void setCooldown(Material m, int ticks) { if (ticks <= 0) cooldowns.remove(m); else cooldowns.put(m, ticks); }
    public int getCooldown(Material m) { return cooldowns.getOrDefault(m, 0); }
    public boolean hasCooldown(Material m) { return getCooldown(m) > 0; }
    /** One tick: play time grows, respawn when due, effects count down, fire burns, a rider goes where its vehicle goes. */
    void tick() {
        statistics.merge(org.bukkit.Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
        if (respawnDue) { respawn(); return; }
        Worlds.countDown(effects);
        cooldowns.replaceAll((m, t) -> t - 1); cooldowns.values().removeIf(t -> t <= 0);
        if (fireTicks > 0 && --fireTicks % 20 == 0) hurt(1, null, org.bukkit.event.entity.EntityDamageEvent.DamageCause.FIRE_TICK);
        Entity v = getVehicle();
        if (v != null) { Location at = v.getLocation(); location = new Location(at.getWorld(), at.getX(), at.getY() + 1, at.getZ(), location.getYaw(), location.getPitch()); }
    }
    public int getFoodLevel() { return food; }
    public void setFoodLevel(int f) { food = Math.max(0, Math.min(20, f)); }
    public float getSaturation() { return saturation; }
    public void setSaturation(float s) { saturation = s; }
    /**
     * The value is dropped and no exhaustion is tracked, so food changes only through setFoodLevel
     * or a respawn.
     */
    public void setExhaustion(float e) { }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode m) {
        if (m == gameMode) return;
        var e = new org.bukkit.event.player.PlayerGameModeChangeEvent(api, m);
        if (online) server.plugins.callEvent(e);
        if (Plugins.cancelled(e)) return;
        gameMode = m;
        allowFlight = m == GameMode.CREATIVE || m == GameMode.SPECTATOR;
        if (!allowFlight) flying = false;
    }
    public boolean getAllowFlight() { return allowFlight; }
    public void setAllowFlight(boolean f) { allowFlight = f; if (!f) flying = false; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean f) { if (f && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false"); flying = f; }
    public float getWalkSpeed() { return walkSpeed; }
    public void setWalkSpeed(float v) { if (v < -1 || v > 1) throw new IllegalArgumentException(v + " is too high"); walkSpeed = v; }
    public float getFlySpeed() { return flySpeed; }
    public void setFlySpeed(float v) { if (v < -1 || v > 1) throw new IllegalArgumentException(v + " is too high"); flySpeed = v; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean g) { glowing = g; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean i) { invulnerable = i; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    public float getFallDistance() { return fall; }
    public void setFallDistance(float d) { fall = d; }
    public int getFreezeTicks() { return freezeTicks; }
    public void setFreezeTicks(int t) { freezeTicks = t; }
    public int getMaxFreezeTicks() { return 140; }
    public void setSleepingIgnored(boolean s) { sleepingIgnored = s; }
    public boolean isSleepingIgnored() { return sleepingIgnored; }
    public Location getBedSpawnLocation() { return bed == null ? null : bed.clone(); }
    public Location getRespawnLocation() { return getBedSpawnLocation(); }
    public void setBedSpawnLocation(Location l) { bed = l; }
    public void setBedSpawnLocation(Location l, boolean force) { bed = l; }
    public void setCompassTarget(Location l) { compass = l; }
    public Location getCompassTarget() { return compass == null ? location.getWorld().getSpawnLocation() : compass; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String t) { return tags.add(t); }
    public boolean removeScoreboardTag(String t) { return tags.remove(t); }
    public void swingMainHand() { }
    public void swingOffHand() { }
    public void setAI(boolean ai) { }
    public void setArrowsInBody(int n) { }
    public void remove() { }
    public String getCustomName() { return null; }

    public org.bukkit.attribute.AttributeInstance getAttribute(org.bukkit.attribute.Attribute a) {
        // Every attribute exists here, with no modifiers, and each one but max health starts at 0.
        // Bukkit instead gives null for an attribute the entity lacks and starts each attribute at
        // its own default.
        return Proxies.make(org.bukkit.attribute.AttributeInstance.class, new Attr(a.toString()));
    }
    public final class Attr {
        private final String key;
        Attr(String key) { this.key = key; }
        boolean health() { return key.toUpperCase().contains("MAX_HEALTH"); }
        public double getBaseValue() { return health() ? maxHealth : attributes.getOrDefault(key, 0.0); }
        /**
         * With no modifiers, the value is always the base value.
         */
        public double getValue() { return getBaseValue(); }
        public double getDefaultValue() { return health() ? 20 : 0; }
        public void setBaseValue(double v) { if (health()) setMaxHealth(v); else attributes.put(key, v); }
    }

    public Block getTargetBlock(Set<Material> transparent, int max) {
        Location eye = getEyeLocation();
        org.bukkit.util.Vector dir = eye.getDirection().multiply(0.1);
        Block b = eye.getBlock();
        for (int i = 0; i < Math.min(max, 120) * 10; i++) {
            eye.add(dir);
            b = eye.getBlock();
            if (transparent == null ? !b.getType().isAir() : !transparent.contains(b.getType())) return b;
        }
        return b;
    }
    public org.bukkit.util.RayTraceResult rayTraceBlocks(double max, org.bukkit.FluidCollisionMode mode) { Location eye = getEyeLocation(); return ((World) eye.getWorld()).rayTraceBlocks(eye, eye.getDirection(), max, mode); }
    public org.bukkit.util.RayTraceResult rayTraceBlocks(double max) { return rayTraceBlocks(max, org.bukkit.FluidCollisionMode.NEVER); }
    public org.bukkit.util.BoundingBox getBoundingBox() { return new org.bukkit.util.BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3, location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3); }
    public org.bukkit.inventory.EntityEquipment getEquipment() { return Proxies.make(org.bukkit.inventory.EntityEquipment.class, new Equipment()); }
    /** The worn and held items, over the player's inventory. */
    public final class Equipment {
        private final Map<String, Float> chances = new HashMap<>();
        public ItemStack getItem(org.bukkit.inventory.EquipmentSlot s) { return inventory.getItem(s); }
        public void setItem(org.bukkit.inventory.EquipmentSlot s, ItemStack i) { inventory.setItem(s, i); }
        public ItemStack getItemInMainHand() { return inventory.getItemInMainHand(); }
        public void setItemInMainHand(ItemStack i) { inventory.setItemInMainHand(i); }
        public ItemStack getItemInOffHand() { return inventory.getItemInOffHand(); }
        public void setItemInOffHand(ItemStack i) { inventory.setItemInOffHand(i); }
        public ItemStack getHelmet() { return inventory.getHelmet(); }
        public void setHelmet(ItemStack i) { inventory.setHelmet(i); }
        public ItemStack getChestplate() { return inventory.getChestplate(); }
        public void setChestplate(ItemStack i) { inventory.setChestplate(i); }
        public ItemStack getLeggings() { return inventory.getLeggings(); }
        public void setLeggings(ItemStack i) { inventory.setLeggings(i); }
        public ItemStack getBoots() { return inventory.getBoots(); }
        public void setBoots(ItemStack i) { inventory.setBoots(i); }
        public ItemStack[] getArmorContents() { return inventory.getArmorContents(); }
        public void clear() { for (int i = 36; i < 41; i++) inventory.setItem(i, null); inventory.setItemInMainHand(null); }
        public float getItemInMainHandDropChance() { return chances.getOrDefault("hand", 1f); }
        public void setItemInMainHandDropChance(float c) { chances.put("hand", c); }
        public float getItemInOffHandDropChance() { return chances.getOrDefault("off", 1f); }
        public void setItemInOffHandDropChance(float c) { chances.put("off", c); }
        public float getHelmetDropChance() { return chances.getOrDefault("head", 1f); }
        public void setHelmetDropChance(float c) { chances.put("head", c); }
        public float getChestplateDropChance() { return chances.getOrDefault("chest", 1f); }
        public void setChestplateDropChance(float c) { chances.put("chest", c); }
        public float getLeggingsDropChance() { return chances.getOrDefault("legs", 1f); }
        public void setLeggingsDropChance(float c) { chances.put("legs", c); }
        public float getBootsDropChance() { return chances.getOrDefault("feet", 1f); }
        public void setBootsDropChance(float c) { chances.put("feet", c); }
    }
    public Block getTargetBlockExact(int max) { Block b = getTargetBlock(null, max); return b.getType().isAir() ? null : b; }

    // ---- effects ----
    public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    public boolean addPotionEffect(PotionEffect e, boolean force) { return addPotionEffect(e); }
    public boolean addPotionEffects(Collection<PotionEffect> es) { es.forEach(this::addPotionEffect); return true; }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public boolean clearActivePotionEffects() { boolean any = !effects.isEmpty(); effects.clear(); return any; }

    // ---- inventories ----
    public PlayerInventory getInventory() { return (PlayerInventory) inventory.api; }
    public Inventory getEnderChest() { return enderChest.api; }
    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }
    public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    public void setItemOnCursor(ItemStack i) { cursor = i; }
    public InventoryView getOpenInventory() { return view != null ? view.api : new ServerInventory.View(crafting, this).api; }
    public InventoryView openInventory(Inventory inv) { return open(new ServerInventory.View((ServerInventory) Proxies.target(inv), this)); }
    public void openInventory(InventoryView view) { open((ServerInventory.View) Proxies.target(view)); }
    private InventoryView open(ServerInventory.View v) {
        ServerInventory top = v.top;
        if (view != null) closeInventory();
        InventoryOpenEvent e = new InventoryOpenEvent(v.api, top.api, api);
        server.plugins.callEvent(e);
        if (Plugins.cancelled(e)) return null;
        view = v;
        top.viewers.add(api);
        say("(opened) " + v.title + " [" + top.getSize() + " slots]");
        return v.api;
    }
    /**
     * The location and force arguments are ignored. Bukkit, with force false, opens nothing and
     * returns null when there is no workbench block at the location.
     */
    public InventoryView openWorkbench(Location l, boolean force) { return openInventory(server.api.createInventory(api, InventoryType.WORKBENCH)); }
    public InventoryView openEnderChest() { return openInventory(enderChest.api); }
    public void closeInventory() {
        if (view == null) return;
        ServerInventory.View v = view;
        server.plugins.callEvent(new InventoryCloseEvent(v.api, v.top.api, api));
        v.top.viewers.remove(api);
        if (view == v) view = null;
    }

    // ---- experience ----
    public float getExp() { return exp; }
    public void setExp(float e) { exp = e; }
    public int getLevel() { return level; }
    public void setLevel(int l) { level = l; }
    public int getTotalExperience() { return totalExp; }
    public void setTotalExperience(int t) { totalExp = t; }
    public void giveExp(int amount) {
        totalExp += amount;
        exp += (float) amount / toNext();
        while (exp >= 1) { exp = (exp - 1) * toNext(); level++; exp /= toNext(); }
    }
    public void giveExpLevels(int n) { level = Math.max(0, level + n); }
    public int getExpToLevel() { return toNext(); }
    private int toNext() { return level >= 30 ? 112 + (level - 30) * 9 : level >= 15 ? 37 + (level - 15) * 5 : 7 + level * 2; }

    // ---- names, time, weather, visibility ----
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String n) { displayName = n == null ? name : n; }
    public String getPlayerListName() { return listName; }
    public void setPlayerListName(String n) { listName = n == null ? name : n; }
    public long getPlayerTime() { return timeRelative ? location.getWorld().getFullTime() + timeOffset : timeOffset; }
    public long getPlayerTimeOffset() { return timeOffset; }
    public boolean isPlayerTimeRelative() { return timeRelative; }
    public void setPlayerTime(long t, boolean relative) { timeOffset = t; timeRelative = relative; }
    public void resetPlayerTime() { timeOffset = 0; timeRelative = true; }
    public WeatherType getPlayerWeather() { return weather; }
    public void setPlayerWeather(WeatherType w) { weather = w; }
    public void resetPlayerWeather() { weather = null; }
    public boolean canSee(Player p) { return !hidden.contains(p.getUniqueId()); }
    public void hidePlayer(Player p) { hidden.add(p.getUniqueId()); }
    /**
     * The plug-in argument is ignored, so hiding is shared: one plug-in's showPlayer undoes
     * another's hidePlayer. Bukkit keeps the player hidden until each plug-in that hid them shows
     * them again.
     */
    public void hidePlayer(Plugin pl, Player p) { hidden.add(p.getUniqueId()); }
    public void showPlayer(Player p) { hidden.remove(p.getUniqueId()); }
    public void showPlayer(Plugin pl, Player p) { hidden.remove(p.getUniqueId()); }
    public boolean breakBlock(Block b) { return Console.breakBlock(server, this, b); }
    public void setStatistic(org.bukkit.Statistic s, int v) { statistics.put(s, v); }
    public int getStatistic(org.bukkit.Statistic s) { return statistics.getOrDefault(s, 0); }
    public org.bukkit.profile.PlayerProfile getPlayerProfile() { return server.createPlayerProfile(id, name); }

    // ---- data ----
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public void setMetadata(String key, MetadataValue v) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        synchronized (l) { l.removeIf(o -> owner(o) != null && owner(o) == owner(v)); l.add(v); }
    }
    public List<MetadataValue> getMetadata(String key) { List<MetadataValue> l = metadata.get(key); if (l == null) return List.of(); synchronized (l) { return List.copyOf(l); } }
    public boolean hasMetadata(String key) { return !getMetadata(key).isEmpty(); }
    public void removeMetadata(String key, Plugin p) { List<MetadataValue> l = metadata.get(key); if (l != null) synchronized (l) { l.removeIf(o -> owner(o) == p || owner(o) == null); } }
    /**
     * Only a FixedMetadataValue gives an owner here, and any other MetadataValue counts as
     * ownerless. So setMetadata never replaces such a value, and removeMetadata removes it for any
     * plug-in, while Bukkit compares getOwningPlugin of every value.
     */
    private static Plugin owner(MetadataValue v) { return v instanceof FixedMetadataValue f ? f.getOwningPlugin() : null; }

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }

    /** A player who never joined: a name and an id. */
    public static final class Offline {
        private final StandInServer server; private final UUID id; private final String name;
        Offline(StandInServer server, UUID id, String name) { this.server = server; this.id = id; this.name = name; }
        public String getName() { return name; }
        public UUID getUniqueId() { return id; }
        public Player getPlayer() { return null; }
        public boolean isOnline() { return false; }
        public boolean isOp() { return server.ops.contains(id); }
        public void setOp(boolean op) { if (op) server.ops.add(id); else server.ops.remove(id); }
        /**
         * As on the online player, whitelist and ban state are fixed false here rather than read
         * from the server's lists.
         */
        public boolean isWhitelisted() { return false; }
        public boolean isBanned() { return false; }
        public boolean hasPlayedBefore() { return false; }
        public long getFirstPlayed() { return 0; }
        public long getLastPlayed() { return 0; }
        public long getLastSeen() { return 0; }
        public Location getBedSpawnLocation() { return null; }
        public org.bukkit.profile.PlayerProfile getPlayerProfile() { return server.createPlayerProfile(id, name); }
        @Override public boolean equals(Object o) { return o instanceof Offline x && x.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return "CraftOfflinePlayer{name=" + name + "}"; }
    }
    static OfflinePlayer offline(StandInServer s, UUID id, String name) { return Proxies.make(OfflinePlayer.class, new Offline(s, id, name)); }
}

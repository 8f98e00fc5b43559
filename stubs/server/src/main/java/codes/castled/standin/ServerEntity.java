// Stand-in for the Paper server's entities other than players: mobs, items, TNT, projectiles, lightning, falling blocks. No AI, no physics beyond a fuse and a straight flight.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.StandInPersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Holds the state of a non-player entity in plain fields, and rarely used one-value settings fall
 * into a map through the Bag defaults. It is exposed as a proxy of Entity plus the type's own
 * interface and any extra interface it is seen as. Riding goes through the server's shared vehicle
 * map, damage fires EntityDamageEvent before health is taken, and death or removal drops the
 * entity from the server's map at once.
 */
public final class ServerEntity implements Proxies.Bag {
    static final AtomicInteger IDS = new AtomicInteger(1000);
    final Entity api;
    final StandInServer server;
    final EntityType type;
    final Class<?> kind;
    private final UUID id = UUID.randomUUID();
    private final int entityId = IDS.incrementAndGet();
    Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private String customName;
    private boolean nameVisible, glowing, invulnerable, silent, gravity = true, ai = true, persistent = true, tamed;
    boolean removed;
    double health, maxHealth;
    int fireTicks, ticksLived, fuse = 80, pickupDelay = 10, age;
    private float fall, yield = 4;
    private boolean incendiary;
    private UUID owner;
    Object shooter;
    ItemStack item;
    BlockData block;
    boolean effectOnly;
    private LivingEntity target;
    private final Map<String, Object> props = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Set<String> tags = new HashSet<>();
    private final PersistentDataContainer pdc = new StandInPersistentDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new ConcurrentHashMap<>();
    private final MobEquipment equipment = new MobEquipment();

    /** An entity of the given type, seen through the given interface (or the type's own). */
    ServerEntity(StandInServer server, EntityType type, Class<?> seenAs, Location at) {
        this.server = server;
        this.type = type;
        this.kind = type.getEntityClass() == null ? Entity.class : type.getEntityClass();
        this.location = at.clone();
        List<Class<?>> more = new ArrayList<>();
        if (seenAs != null && seenAs.isInterface() && seenAs != kind) more.add(seenAs);
        this.api = Proxies.make(Entity.class, this, concat(kind, more));
        this.maxHealth = this.health = living() ? defaultHealth(type) : 0;
    }
    private static Class<?>[] concat(Class<?> first, List<Class<?>> more) { List<Class<?>> l = new ArrayList<>(); l.add(first); l.addAll(more); return l.toArray(new Class<?>[0]); }
    boolean living() { return LivingEntity.class.isAssignableFrom(kind); }
    private static double defaultHealth(EntityType t) {
        // Many mobs differ from the game's values, which are for example 500 for the warden, 6 for
        // the bat and 3 for cod, salmon and rabbit; horses, donkeys, mules and llamas get a fixed
        // 22 rather than a random value.
        return switch (t) { case WITHER -> 300; case ENDER_DRAGON -> 200; case IRON_GOLEM, WARDEN -> 100; case RAVAGER -> 100; case CHICKEN, BAT, COD, SALMON -> 4; case CAT, OCELOT, RABBIT -> 10; case WOLF -> 8;
            case HORSE, DONKEY, MULE, LLAMA -> 22; default -> 20; };
    }

    /** The entity type for an API class: the one whose class it is, else the first whose class is a kind of it. */
    static EntityType typeFor(Class<?> c) {
        List<EntityType> exact = java.util.Arrays.stream(EntityType.values()).filter(t -> t.getEntityClass() == c).toList();
        if (exact.size() == 1) return exact.get(0);
        if (exact.size() > 1) throw new IllegalArgumentException("Cannot spawn an entity for " + c.getName() + " (not one entity type)");
        for (EntityType t : EntityType.values()) if (t.getEntityClass() != null && t != EntityType.PLAYER && c.isAssignableFrom(t.getEntityClass())) return t;
        throw new IllegalArgumentException("Cannot spawn an entity for " + c.getName());
    }

    public Map<String, Object> props() { return props; }

    // ---- identity ----
    public UUID getUniqueId() { return id; }
    public int getEntityId() { return entityId; }
    public EntityType getType() { return type; }
    public String getName() { return customName != null ? customName : type == EntityType.DROPPED_ITEM && item != null ? "item." + item.getType().getKey().getKey() : pretty(type); }
    static String pretty(EntityType t) { String n = t.getKey().getKey().replace('_', ' '); StringBuilder b = new StringBuilder(); for (String w : n.split(" ")) b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1)); return b.toString(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String n) { customName = n; }
    public void customName(net.kyori.adventure.text.Component c) { customName = c == null ? null : Text.plain(c); }
    public net.kyori.adventure.text.Component customName() { return customName == null ? null : net.kyori.adventure.text.Component.text(customName); }
    public boolean isCustomNameVisible() { return nameVisible; }
    public void setCustomNameVisible(boolean v) { nameVisible = v; }
    public Server getServer() { return server.api; }
    public void sendMessage(String m) { }
    public void sendMessage(String... m) { }
    public boolean hasPermission(String p) { return false; }
    public boolean isPermissionSet(String p) { return false; }
    public boolean isOp() { return false; }

    // ---- place ----
    public Location getLocation() { Entity v = getVehicle(); return v != null ? v.getLocation().add(0, 1, 0) : location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    public boolean teleport(Entity to) { return teleport(to.getLocation()); }
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        if (removed || !getPassengers().isEmpty()) return false;
        if (getVehicle() != null) leaveVehicle();
        location = to.clone();
        return true;
    }
    public boolean isValid() { return !removed && (!living() || health > 0); }
    public boolean isDead() { return removed || living() && health <= 0; }
    public void remove() { if (removed) return; Rides.forget(server, id); removed = true; server.entities.remove(id); }
    /**
     * Every living entity is 1.8 high and every other one 0.5, all 0.6 wide, where the server
     * sizes each entity type on its own.
     */
    public double getHeight() { return living() ? 1.8 : 0.5; }
    public double getWidth() { return 0.6; }
    public org.bukkit.util.BoundingBox getBoundingBox() { Location l = getLocation(); return new org.bukkit.util.BoundingBox(l.getX() - 0.3, l.getY(), l.getZ() - 0.3, l.getX() + 0.3, l.getY() + getHeight(), l.getZ() + 0.3); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public boolean isOnGround() { Location l = getLocation(); return !l.getWorld().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).getType().isAir(); }
    public boolean isInWater() { return getLocation().getBlock().getType() == Material.WATER; }
    public List<Entity> getNearbyEntities(double x, double y, double z) { return new ArrayList<>(getWorld().getNearbyEntities(getLocation(), x, y, z).stream().filter(e -> !e.equals(api)).toList()); }
    public int getTicksLived() { return ticksLived; }
    public void setTicksLived(int t) { ticksLived = t; }

    // ---- rides (shared with players through the server's vehicle map) ----
    public boolean addPassenger(Entity e) { return Rides.add(server, api, e); }
    public boolean removePassenger(Entity e) { return Rides.remove(server, api, e); }
    public List<Entity> getPassengers() { return Rides.passengers(server, id); }
    public Entity getPassenger() { List<Entity> l = getPassengers(); return l.isEmpty() ? null : l.get(0); }
    public boolean setPassenger(Entity e) { eject(); return addPassenger(e); }
    public boolean isEmpty() { return getPassengers().isEmpty(); }
    public boolean eject() { return Rides.eject(server, id); }
    public boolean isInsideVehicle() { return getVehicle() != null; }
    public Entity getVehicle() { return Rides.vehicle(server, id); }
    public boolean leaveVehicle() { return Rides.leave(server, id); }

    // ---- flags ----
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean g) { glowing = g; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean i) { invulnerable = i; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean s) { silent = s; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean g) { gravity = g; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean p) { persistent = p; }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    public float getFallDistance() { return fall; }
    public void setFallDistance(float d) { fall = d; }
    public void setFreezeTicks(int t) { props.put("FreezeTicks", t); }
    public int getMaxFreezeTicks() { return 140; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String t) { return tags.add(t); }
    public boolean removeScoreboardTag(String t) { return tags.remove(t); }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    /**
     * Each call appends, so a plugin that sets a key twice has two values, where Bukkit replaces
     * that plugin's earlier value.
     */
    public void setMetadata(String key, MetadataValue v) { metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(v); }
    public List<MetadataValue> getMetadata(String key) { return List.copyOf(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !getMetadata(key).isEmpty(); }
    /**
     * The plugin argument is ignored and all values under the key go, where Bukkit removes only
     * the given plugin's.
     */
    public void removeMetadata(String key, Plugin p) { metadata.remove(key); }

    // ---- living ----
    public double getHealth() { return health; }
    public void setHealth(double h) { if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + "(" + h + ")"); health = h; if (h <= 0) die(); }
    public double getMaxHealth() { return maxHealth; }
    public void setMaxHealth(double h) { maxHealth = h; health = Math.min(health, h); }
    public void damage(double amount) { damage(amount, null); }
    public void damage(double amount, Entity source) { hurt(amount, source, source == null ? EntityDamageEvent.DamageCause.CUSTOM : EntityDamageEvent.DamageCause.ENTITY_ATTACK); }
    /** Fires the damage event; takes the health; dies at 0. */
    boolean hurt(double amount, Entity source, EntityDamageEvent.DamageCause cause) {
        if (!living() || removed || invulnerable || health <= 0) return false;
        EntityDamageEvent e = source == null ? new EntityDamageEvent(api, cause, amount) : new org.bukkit.event.entity.EntityDamageByEntityEvent(source, api, cause, amount);
        server.plugins.callEvent(e);
        if (e.isCancelled()) return false;
        health = Math.max(0, health - e.getFinalDamage());
        if (health <= 0) die();
        return true;
    }
    /**
     * No EntityDeathEvent fires and nothing drops, where the server fires that event; the entity
     * leaves the server's map at once.
     */
    private void die() { Rides.forget(server, id); removed = true; server.entities.remove(id); }
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    public org.bukkit.attribute.AttributeInstance getAttribute(org.bukkit.attribute.Attribute a) {
        // Every attribute answers here, its base 0 unless set (max health aside) and getValue
        // adding no modifiers, where a real entity gives null for an attribute it lacks.
        return Proxies.make(org.bukkit.attribute.AttributeInstance.class, new Attr(a.toString()));
    }
    public final class Attr {
        private final String key;
        Attr(String key) { this.key = key; }
        private boolean health() { return key.toUpperCase().contains("MAX_HEALTH"); }
        public double getBaseValue() { return health() ? maxHealth : (double) props.getOrDefault("attr:" + key, 0.0); }
        public double getValue() { return getBaseValue(); }
        public double getDefaultValue() { return health() ? defaultHealth(type) : 0; }
        public void setBaseValue(double v) { if (health()) setMaxHealth(v); else props.put("attr:" + key, v); }
    }
    public org.bukkit.inventory.EntityEquipment getEquipment() { return living() ? Proxies.make(org.bukkit.inventory.EntityEquipment.class, equipment) : null; }
    /** A mob's worn and held items and drop chances, by slot. */
    static final class MobEquipment implements Proxies.Bag {
        /**
         * Drop chances are read through the Bag, so an unset one is 0 where the server's default
         * for a mob is 0.085.
         */
        private final Map<String, Object> props = new ConcurrentHashMap<>();
        public Map<String, Object> props() { return props; }
        public ItemStack getItem(org.bukkit.inventory.EquipmentSlot s) { return (ItemStack) props.getOrDefault(slot(s), new ItemStack(Material.AIR)); }
        public void setItem(org.bukkit.inventory.EquipmentSlot s, ItemStack i) { if (i == null) props.remove(slot(s)); else props.put(slot(s), i); }
        public ItemStack getItemInMainHand() { return (ItemStack) props.getOrDefault("ItemInMainHand", new ItemStack(Material.AIR)); }
        public void setItemInMainHand(ItemStack i) { if (i == null) props.remove("ItemInMainHand"); else props.put("ItemInMainHand", i); }
        public void clear() { props.keySet().removeIf(k -> !k.endsWith("DropChance")); }
        private static String slot(org.bukkit.inventory.EquipmentSlot s) {
            return switch (s.name()) { case "HAND" -> "ItemInMainHand"; case "OFF_HAND" -> "ItemInOffHand"; case "HEAD" -> "Helmet"; case "CHEST" -> "Chestplate"; case "LEGS" -> "Leggings"; case "FEET" -> "Boots"; default -> s.name(); };
        }
    }
    public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    public boolean addPotionEffect(PotionEffect e, boolean force) { return addPotionEffect(e); }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    Map<PotionEffectType, PotionEffect> effects() { return effects; }
    public <T extends Projectile> T launchProjectile(Class<? extends T> c) { return Worlds.launch(server, api, getEyeLocation(), c, null); }
    public void setAI(boolean a) { ai = a; }
    public boolean hasAI() { return ai; }
    public void setArrowsInBody(int n) { props.put("ArrowsInBody", n); }
    public boolean isGliding() { return false; }
    public void swingMainHand() { }
    public void swingOffHand() { }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }
    public void setBaby() { age = -24000; }
    public void setAdult() { age = 0; }
    public boolean isAdult() { return age >= 0; }
    public int getAge() { return age; }
    public void setAge(int a) { age = a; }

    // ---- tamed pets ----
    public boolean isTamed() { return tamed; }
    public void setTamed(boolean t) { tamed = t; if (!t) owner = null; }
    public AnimalTamer getOwner() { if (owner == null) return null; Player p = server.api.getPlayer(owner); return p != null ? p : server.api.getOfflinePlayer(owner); }
    public void setOwner(AnimalTamer t) { owner = t == null ? null : t.getUniqueId(); if (t != null) tamed = true; }
    public UUID getOwnerUniqueId() { return owner; }

    // ---- items, explosives, projectiles, blocks, lightning ----
    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack i) { item = i == null ? null : i.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int d) { pickupDelay = d; }
    public int getFuseTicks() { return fuse; }
    public void setFuseTicks(int t) { fuse = t; }
    public float getYield() { return yield; }
    public void setYield(float y) { yield = y; }
    public boolean isIncendiary() { return incendiary; }
    public void setIsIncendiary(boolean i) { incendiary = i; }
    public Entity getSource() { return shooter instanceof Entity e ? e : null; }
    public void setSource(Entity e) { shooter = e; }
    public org.bukkit.projectiles.ProjectileSource getShooter() { return shooter instanceof org.bukkit.projectiles.ProjectileSource s ? s : null; }
    public void setShooter(org.bukkit.projectiles.ProjectileSource s) { shooter = s; }
    public Vector getDirection() { return velocity.clone(); }
    public void setDirection(Vector d) { velocity = Worlds.unit(d); }
    public BlockData getBlockData() { return block; }
    public Material getMaterial() { return block == null ? Material.AIR : block.getMaterial(); }
    public boolean isEffect() { return effectOnly; }
    public Player getCausingPlayer() { return shooter instanceof Player p ? p : null; }
    public int getExperience() { return (int) props.getOrDefault("Experience", 0); }
    public void setExperience(int v) { props.put("Experience", v); }
    public void detonate() { fuse = 0; }

    /**
     * The transparent set is ignored, and with no block hit the entity's own block comes back
     * rather than the last block within range.
     */
    public Block getTargetBlock(Set<Material> transparent, int max) { Block b = getTargetBlockExact(max); return b != null ? b : getLocation().getBlock(); }
    public Block getTargetBlockExact(int max) { org.bukkit.util.RayTraceResult r = rayTraceBlocks(max, org.bukkit.FluidCollisionMode.NEVER); return r == null ? null : r.getHitBlock(); }
    public org.bukkit.util.RayTraceResult rayTraceBlocks(double max, org.bukkit.FluidCollisionMode mode) { Location eye = getEyeLocation(); return getWorld().rayTraceBlocks(eye, eye.getDirection(), max, mode); }
    public Set<org.bukkit.permissions.PermissionAttachmentInfo> getEffectivePermissions() { return Set.of(); }
    public void recalculatePermissions() { }

    @Override public String toString() { return "Craft" + kind.getSimpleName() + "{id=" + entityId + ", type=" + type + "}"; }
    @Override public boolean equals(Object o) { return o instanceof ServerEntity e && e.id.equals(id); }
    @Override public int hashCode() { return id.hashCode(); }

    /** A summary line for @entities. */
    String describe() {
        Location l = getLocation();
        StringBuilder b = new StringBuilder(type.name()).append('#').append(entityId).append(' ').append(l.getWorld().getName()).append(' ')
                .append(Math.round(l.getX() * 10) / 10.0).append(' ').append(Math.round(l.getY() * 10) / 10.0).append(' ').append(Math.round(l.getZ() * 10) / 10.0);
        if (customName != null) b.append(" name=").append(Text.plain(customName));
        if (living()) b.append(" health=").append(health);
        if (item != null) b.append(" item=").append(item.getType()).append('x').append(item.getAmount());
        if (tamed) b.append(" tamed owner=").append(getOwner() == null ? null : getOwner() instanceof org.bukkit.OfflinePlayer o ? o.getName() : owner);
        Entity v = getVehicle();
        if (v != null) b.append(" riding=").append(v.getName());
        if (!tags.isEmpty()) b.append(" tags=").append(tags);
        if (fireTicks > 0) b.append(" fire=").append(fireTicks);
        return b.toString();
    }
}

// Stand-in for what the Paper server's worlds do with entities: spawning, drops, projectiles, lightning, explosions, and each tick (fuses, flights, effects, fire, daylight).
package codes.castled.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Simulates, through static helpers over a StandInServer, what worlds do with entities. spawn
 * builds a ServerEntity, fires CreatureSpawnEvent for living ones and registers it, and drop,
 * launch and lightning all go through spawn. tick advances world time and moves each registered
 * entity, and fuses and impacts end in detonate and explode.
 */
final class Worlds {
    private Worlds() {}

    /** Adds a new entity of type at l (seen as the requested class); living ones fire CreatureSpawnEvent first. */
    @SuppressWarnings("unchecked")
    static <T extends Entity> T spawn(StandInServer s, Location l, EntityType type, Class<?> seenAs, Consumer<? super T> before) {
        if (l == null || l.getWorld() == null) throw new IllegalArgumentException("Location or world cannot be null");
        if (type == EntityType.PLAYER || type == EntityType.UNKNOWN) throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        ServerEntity e = new ServerEntity(s, type, seenAs, l);
        if (type == EntityType.DROPPED_ITEM) e.item = new ItemStack(Material.STONE);
        if (type == EntityType.FALLING_BLOCK) e.block = Blocks.Data.of(Material.SAND);
        if (before != null) before.accept((T) e.api);
        if (e.living()) {
            CreatureSpawnEvent ev = new CreatureSpawnEvent((LivingEntity) e.api, l.clone(), CreatureSpawnEvent.SpawnReason.CUSTOM);
            s.plugins.callEvent(ev);
            if (ev.isCancelled()) { e.removed = true; return (T) e.api; }
        }
        s.entities.put(e.getUniqueId(), e);
        return (T) e.api;
    }
    static <T extends Entity> T spawn(StandInServer s, Location l, Class<T> c, Consumer<? super T> before) {
        if (c == null || !Entity.class.isAssignableFrom(c)) throw new IllegalArgumentException("Entity class cannot be null");
        return spawn(s, l, ServerEntity.typeFor(c), c, before);
    }

    static org.bukkit.entity.Item drop(StandInServer s, Location l, ItemStack item, boolean naturally) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("Cannot drop air");
        Location at = naturally ? l.clone().add(0.5, 0.5, 0.5) : l.clone();
        return spawn(s, at, EntityType.DROPPED_ITEM, org.bukkit.entity.Item.class, (org.bukkit.entity.Item i) -> ((ServerEntity) Proxies.target(i)).item = item.clone());
    }

    /** A projectile leaves from at in the shooter's facing direction and flies straight on each tick. */
    @SuppressWarnings("unchecked")
    static <T> T launch(StandInServer s, Entity shooter, Location at, Class<?> c, Vector velocity) {
        Vector dir = velocity != null ? velocity.clone() : at.getDirection().multiply(c.getSimpleName().contains("Fireball") ? 1.0 : 2.0);
        Location from = at.clone().add(at.getDirection().multiply(1.0));
        Entity p = spawn(s, from, ServerEntity.typeFor(c), c, (Entity x) -> { ServerEntity e = (ServerEntity) Proxies.target(x); e.shooter = shooter; e.setVelocity(dir); });
        return (T) p;
    }

    static org.bukkit.entity.LightningStrike lightning(StandInServer s, Location l, boolean effect) {
        org.bukkit.entity.LightningStrike bolt = spawn(s, l, EntityType.LIGHTNING, null, (Entity x) -> ((ServerEntity) Proxies.target(x)).effectOnly = effect);
        if (!effect) for (Entity e : l.getWorld().getNearbyEntities(l, 3, 6, 3)) {
            if (e.equals(bolt)) continue;
            if (hurt(s, e, 5, bolt, DamageCause.LIGHTNING)) setFire(e, 160);
        }
        return bolt;
    }

    static Vector unit(Vector v) { double n = Math.sqrt(v.dot(v)); return n == 0 ? v.clone() : v.clone().multiply(1 / n); }

    static boolean hurt(StandInServer s, Entity target, double amount, Entity source, DamageCause cause) {
        Object t = Proxies.target(target);
        if (t instanceof ServerEntity e) return e.hurt(amount, source, cause);
        if (t instanceof ServerPlayer p) return p.hurt(amount, source, cause);
        return false;
    }
    private static void setFire(Entity e, int ticks) { Object t = Proxies.target(e); if (t instanceof ServerEntity x && x.living()) x.fireTicks = Math.max(x.fireTicks, ticks); else if (t instanceof ServerPlayer p) p.setFireTicks(Math.max(p.getFireTicks(), ticks)); }

    /**
     * An explosion: the blocks within the radius (not bedrock) go in an EntityExplodeEvent (with a source) or a
     * BlockExplodeEvent; those left in its list are removed, then living entities near it take damage.
     */
    static boolean explode(StandInServer s, Location l, float power, boolean fire, boolean breakBlocks, Entity source) {
        World w = l.getWorld();
        ServerWorld world = (ServerWorld) Proxies.target(w);
        List<Block> blocks = new ArrayList<>();
        int r = Math.round(power);
        // Every non-air block but bedrock inside the sphere is taken, unlike the real server,
        // where blast resistance decides which blocks an explosion breaks.
        if (breakBlocks) for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dy * dy + dz * dz > r * r) continue;
            int x = l.getBlockX() + dx, y = l.getBlockY() + dy, z = l.getBlockZ() + dz;
            Material m = world.type(x, y, z);
            if (!m.isAir() && m != Material.BEDROCK) blocks.add(w.getBlockAt(x, y, z));
        }
        org.bukkit.event.Cancellable ev = source != null ? new org.bukkit.event.entity.EntityExplodeEvent(source, l.clone(), blocks)
                : new org.bukkit.event.block.BlockExplodeEvent(l.getBlock(), blocks);
        s.plugins.callEvent((org.bukkit.event.Event) ev);
        if (ev.isCancelled()) return false;
        for (Block b : blocks) {
            b.setType(Material.AIR);
            // Fire goes on a fixed pattern of positions, where the real server places it on blocks
            // chosen at random.
            if (fire && (b.getX() + b.getZ()) % 3 == 0 && world.type(b.getX(), b.getY() - 1, b.getZ()).isSolid()) b.setType(Material.FIRE);
        }
        double reach = power * 2;
        if (power > 0) for (Entity e : w.getNearbyEntities(l, reach, reach, reach)) {
            if (e.equals(source)) continue;
            // Damage here depends on distance alone, while the real server also scales it by how
            // much of the entity the blast can reach past blocks.
            double d = Math.sqrt(e.getLocation().distanceSquared(l));
            if (d > reach) continue;
            double impact = 1 - d / reach;
            hurt(s, e, Math.floor((impact * impact + impact) * 3.5 * power + 1), source, source == null ? DamageCause.BLOCK_EXPLOSION : DamageCause.ENTITY_EXPLOSION);
        }
        return true;
    }

    /** One tick of every world: daylight, fuses and flights, effects and fire. */
    static void tick(StandInServer s) {
        for (ServerWorld w : s.worlds.values()) if (!Boolean.FALSE.equals(w.api.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) w.setFullTime(w.getFullTime() + 1);
        for (ServerEntity e : List.copyOf(s.entities.values())) {
            if (e.removed) continue;
            e.ticksLived++;
            switch (e.type) {
                case PRIMED_TNT -> { if (e.hasGravity()) fall(e, false); if (--e.fuse <= 0) detonate(s, e, e.getYield(), e.isIncendiary()); }
                case LIGHTNING -> { if (e.ticksLived > 2) e.remove(); }
                case FIREBALL, WITHER_SKULL, ARROW -> fly(s, e);
                case FALLING_BLOCK -> fall(e, true);
                default -> { }
            }
            if (e.living() && !e.removed) {
                countDown(e.effects());
                if (e.fireTicks > 0 && --e.fireTicks % 20 == 0) e.hurt(1, null, DamageCause.FIRE_TICK);
            }
        }
        for (ServerPlayer p : List.copyOf(s.online.values())) p.tick();
    }
    /** Each effect loses a tick; one at zero is gone (infinite ones stay). */
    static void countDown(java.util.Map<PotionEffectType, PotionEffect> effects) {
        for (PotionEffect x : List.copyOf(effects.values())) {
            if (x.getDuration() < 0) continue;
            if (x.getDuration() <= 1) effects.remove(x.getType());
            else effects.put(x.getType(), new PotionEffect(x.getType(), x.getDuration() - 1, x.getAmplifier(), x.isAmbient(), x.hasParticles(), x.hasIcon()));
        }
    }
    private static void detonate(StandInServer s, ServerEntity e, float yield, boolean fire) {
        org.bukkit.event.entity.ExplosionPrimeEvent prime = new org.bukkit.event.entity.ExplosionPrimeEvent(e.api, fire);
        s.plugins.callEvent(prime);
        Location at = e.getLocation();
        e.remove();
        if (!prime.isCancelled()) explode(s, at, yield, prime.getFire(), true, e.api);
    }
    private static void fly(StandInServer s, ServerEntity e) {
        Vector v = e.getVelocity();
        if (v.dot(v) == 0 || e.ticksLived > 200) { if (e.type != EntityType.ARROW) e.remove(); return; }
        Location next = e.location.clone().add(v);
        Block b = next.getBlock();
        Entity hit = next.getWorld().getNearbyEntities(next, 0.8, 1, 0.8).stream().filter(o -> !o.equals(e.api) && !o.equals(e.getShooter()) && o instanceof LivingEntity).findFirst().orElse(null);
        if (!b.getType().isAir() || hit != null) {
            if (e.type == EntityType.ARROW) { if (hit != null) { hurt(s, hit, 6, e.api, DamageCause.PROJECTILE); e.remove(); } else e.setVelocity(new Vector(0, 0, 0)); return; }
            if (hit != null) hurt(s, hit, 6, e.api, DamageCause.PROJECTILE);
            detonate(s, e, e.type == EntityType.WITHER_SKULL ? 1 : e.getYield() == 4 ? 1 : e.getYield(), e.isIncendiary());
            return;
        }
        e.location = next;
        if (e.type == EntityType.ARROW) e.setVelocity(new Vector(v.getX(), v.getY() - 0.05, v.getZ()));
    }
    /** Falls with gravity until the ground; a falling block then becomes a block. */
    private static void fall(ServerEntity e, boolean lands) {
        Vector v = e.getVelocity();
        double dy = Math.max(-3, v.getY() - 0.04);
        Location next = e.location.clone().add(0, dy, 0);
        if (next.getBlock().getType().isAir() && next.getY() > next.getWorld().getMinHeight()) { e.location = next; e.setVelocity(new Vector(v.getX(), dy, v.getZ())); return; }
        e.location = new Location(next.getWorld(), next.getX(), next.getBlockY() + 1, next.getZ());
        e.setVelocity(new Vector(0, 0, 0));
        if (!lands) return;
        Block land = e.location.getBlock();
        if (land.getType().isAir()) land.setBlockData(e.getBlockData(), true);
        e.remove();
    }
}

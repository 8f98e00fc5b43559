// Stand-in for org.bukkit.event.entity.EntityDamageEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/**
 * getFinalDamage returns the constructor's damage unchanged, whereas Bukkit's version sums the
 * damage modifiers. There is no setDamage.
 */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, STARVATION, POISON, MAGIC, WITHER, FALLING_BLOCK, THORNS, KILL, CUSTOM }

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }
    public DamageCause getCause() { return cause; }
    public double getFinalDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

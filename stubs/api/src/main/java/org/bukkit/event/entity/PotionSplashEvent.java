// Stand-in for org.bukkit.event.entity.PotionSplashEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Not Cancellable in this stub, unlike Bukkit's PotionSplashEvent.
 */
public class PotionSplashEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ThrownPotion potion;
    private final Map<LivingEntity, Double> affectedEntities;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        this.potion = potion;
        this.affectedEntities = new HashMap<>(affectedEntities);
    }
    public ThrownPotion getPotion() { return potion; }
    /**
     * Gives the live key set of the copied map, unlike Bukkit, which returns a new list.
     */
    public Collection<LivingEntity> getAffectedEntities() { return affectedEntities.keySet(); }
    public double getIntensity(LivingEntity entity) { return affectedEntities.getOrDefault(entity, 0.0); }
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) affectedEntities.remove(entity); else affectedEntities.put(entity, Math.min(intensity, 1.0));
    }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

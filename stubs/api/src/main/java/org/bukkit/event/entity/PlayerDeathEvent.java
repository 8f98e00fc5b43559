// Stand-in for org.bukkit.event.entity.PlayerDeathEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Extends EntityEvent rather than EntityDeathEvent, so there is no dropped experience or
 * keep-inventory setting.
 */
public class PlayerDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<ItemStack> drops;
    private String deathMessage;

    public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage) {
        super(player);
        this.drops = drops;
        this.deathMessage = deathMessage;
    }
    @Override public Player getEntity() { return (Player) entity; }
    public List<ItemStack> getDrops() { return drops; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String deathMessage) { this.deathMessage = deathMessage; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

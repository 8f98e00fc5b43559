// Stand-in for org.bukkit.event.block.BlockPlaceEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Lacks the replaced block state and the placed-against block that Bukkit's event has. There is no
 * setBuild, so canBuild stays as constructed.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final ItemStack itemInHand;
    private final Player player;
    private final boolean canBuild;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public BlockPlaceEvent(Block block, ItemStack itemInHand, Player player, boolean canBuild, EquipmentSlot hand) {
        super(block);
        this.itemInHand = itemInHand;
        this.player = player;
        this.canBuild = canBuild;
        this.hand = hand;
    }
    public ItemStack getItemInHand() { return itemInHand; }
    public Player getPlayer() { return player; }
    public boolean canBuild() { return canBuild; }
    public EquipmentSlot getHand() { return hand; }
    public Block getBlockPlaced() { return getBlock(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

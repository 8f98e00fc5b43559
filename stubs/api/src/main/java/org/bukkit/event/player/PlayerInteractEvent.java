// Stand-in for org.bukkit.event.player.PlayerInteractEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Result useClickedBlock;
    private Result useItemInHand;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        this.useClickedBlock = clickedBlock == null ? Result.DENY : Result.ALLOW;
        this.useItemInHand = Result.DEFAULT;
    }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useClickedBlock; }
    public Result useItemInHand() { return useItemInHand; }
    public void setUseItemInHand(Result useItemInHand) { this.useItemInHand = useItemInHand; }
    @Override public boolean isCancelled() { return useClickedBlock == Result.DENY; }
    @Override public void setCancelled(boolean cancel) {
        this.useClickedBlock = cancel ? Result.DENY : useClickedBlock == Result.DENY ? Result.DEFAULT : useClickedBlock;
        this.useItemInHand = cancel ? Result.DENY : useItemInHand == Result.DENY ? Result.DEFAULT : useItemInHand;
    }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

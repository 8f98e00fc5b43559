/*
 * A cancellable Bukkit event fired before Allium hands a batch of items to a player, by /give,
 * kits or mail. Listeners may cancel it to stop the whole delivery; the items they see are the
 * stacks about to be given.
 */
package codes.castled.allium.item.delivery;

import java.util.List;
import java.util.Objects;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ItemGiveEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final @Nullable CommandSender sender;
    private final Player target;
    private final List<ItemStack> items;
    private final boolean equipArmor;
    private boolean cancelled;

    /** @param sender who asked for the delivery, or null when nobody did */
    public ItemGiveEvent(@Nullable CommandSender sender, Player target, List<ItemStack> items,
            boolean equipArmor) {
        this.sender = sender;
        this.target = Objects.requireNonNull(target, "target");
        this.items = List.copyOf(items);
        this.equipArmor = equipArmor;
    }

    public @Nullable CommandSender getSender() {
        return sender;
    }

    public Player getTarget() {
        return target;
    }

    /** The stacks about to be given, unmodifiable. */
    public List<ItemStack> getItems() {
        return items;
    }

    /** True when armor pieces go to empty armor slots first. */
    public boolean isEquipArmor() {
        return equipArmor;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

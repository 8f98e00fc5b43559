/*
 * Carries one felling attempt to Bukkit listeners: the player, the first log, the tool id, the log
 * count and whether breaking acts as the player, plus a cancelled flag that any listener may set.
 */
package codes.castled.allium.tool.felltree;

import java.util.Objects;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * A cancellable event about a player felling a tree, starting from its first log.
 */
public final class LazyAxeFellEvent extends PlayerEvent implements Cancellable {

    /**
     * One list shared by all instances; Bukkit reaches it through the static getHandlerList() when
     * listeners register and through getHandlers() when the event fires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Block firstLog;
    private final String toolId;
    private final int logs;
    private final boolean breakAsPlayer;
    /**
     * Starts false, so the attempt goes ahead unless a listener cancels it.
     */
    private boolean cancelled;

    public LazyAxeFellEvent(final Player player, final Block firstLog, final String toolId, final int logs,
            final boolean breakAsPlayer) {
        super(player);
        this.firstLog = Objects.requireNonNull(firstLog, "firstLog");
        this.toolId = Objects.requireNonNull(toolId, "toolId");
        this.logs = logs;
        this.breakAsPlayer = breakAsPlayer;
    }

    public Block getFirstLog() {
        return firstLog;
    }

    public String getToolId() {
        return toolId;
    }

    public int getLogs() {
        return logs;
    }

    public boolean isBreakAsPlayer() {
        return breakAsPlayer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

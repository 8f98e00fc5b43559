// Stand-in for org.bukkit.event.block.SignChangeEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class SignChangeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String[] lines;
    private final Side side;
    private boolean cancelled;

    public SignChangeEvent(Block block, Player player, String[] lines, Side side) {
        super(block);
        this.player = player;
        this.lines = lines;
        this.side = side;
    }
    public Player getPlayer() { return player; }
    public String[] getLines() { return lines; }
    public Side getSide() { return side; }
    public SignChangeEvent(Block block, Player player, String[] lines) { this(block, player, lines, Side.valueOf("FRONT")); }
    public String getLine(int index) { return lines[index]; }
    public void setLine(int index, String line) { lines[index] = line; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

// Stand-in for org.bukkit.event.server.TabCompleteEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.server;

import java.util.List;
import java.util.Objects;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TabCompleteEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final CommandSender sender;
    private final String buffer;
    private List<String> completions;
    private boolean cancelled;

    /**
     * Accepts null arguments, whereas Bukkit's constructor rejects a null sender, buffer or
     * completions.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        this.sender = sender;
        this.buffer = buffer;
        this.completions = completions;
    }
    public CommandSender getSender() { return sender; }
    public String getBuffer() { return buffer; }
    public List<String> getCompletions() { return completions; }
    /**
     * A null list throws NullPointerException here, not Bukkit's IllegalArgumentException.
     */
    public void setCompletions(List<String> completions) { this.completions = Objects.requireNonNull(completions, "completions"); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

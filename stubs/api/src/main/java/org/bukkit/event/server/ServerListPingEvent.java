// Stand-in for org.bukkit.event.server.ServerListPingEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends Event implements Iterable<Player> {
    private static final HandlerList HANDLERS = new HandlerList();
    private final List<Player> players;

    public ServerListPingEvent(List<Player> players) { this.players = new ArrayList<>(players); }
    /**
     * Iterates a copied list, while Bukkit's base class throws UnsupportedOperationException here.
     */
    @Override public Iterator<Player> iterator() { return players.iterator(); }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}

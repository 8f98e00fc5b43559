// Stand-in for org.bukkit.event.player.PlayerEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected Player player;

    public PlayerEvent(Player who) { this.player = who; }
    public PlayerEvent(Player who, boolean async) { super(async); this.player = who; }

    public final Player getPlayer() { return player; }
}

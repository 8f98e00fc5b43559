// Stand-in for org.bukkit.event.hanging.HangingBreakByEntityEvent (Bukkit API), written from the plug-in's calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;

public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }
    public Entity getRemover() { return remover; }
}

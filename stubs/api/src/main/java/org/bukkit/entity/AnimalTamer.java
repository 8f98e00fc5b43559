// Stand-in for org.bukkit.entity.AnimalTamer (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

import java.util.UUID;

public interface AnimalTamer {
    UUID getUniqueId();
}

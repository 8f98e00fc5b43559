// Stand-in for org.bukkit.entity.LightningStrike, written from the plug-in's calls.
package org.bukkit.entity;

public interface LightningStrike {
}

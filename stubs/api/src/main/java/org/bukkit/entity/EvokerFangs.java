// Stand-in for org.bukkit.entity.EvokerFangs, written from the plug-in's calls.
package org.bukkit.entity;

public interface EvokerFangs {
}

// Stand-in for org.bukkit.scheduler.BukkitTask, written from the plug-in's calls.
package org.bukkit.scheduler;

public interface BukkitTask {
}

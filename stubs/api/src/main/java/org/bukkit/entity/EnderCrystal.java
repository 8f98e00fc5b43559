// Stand-in for org.bukkit.entity.EnderCrystal, written from the plug-in's calls.
package org.bukkit.entity;

public interface EnderCrystal {
}

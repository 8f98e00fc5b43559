// Stand-in for org.bukkit.entity.ItemFrame, written from the plug-in's calls.
package org.bukkit.entity;

public interface ItemFrame {
}

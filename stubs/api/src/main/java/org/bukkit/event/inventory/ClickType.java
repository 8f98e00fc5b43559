// Stand-in for org.bukkit.event.inventory.ClickType, written from the plug-in's calls.
package org.bukkit.event.inventory;

public enum ClickType {
}

// Stand-in for org.bukkit.persistence.PersistentDataContainer, written from the plug-in's calls.
package org.bukkit.persistence;

public interface PersistentDataContainer {
}

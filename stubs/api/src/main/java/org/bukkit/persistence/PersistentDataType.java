// Stand-in for org.bukkit.persistence.PersistentDataType, written from the plug-in's calls.
package org.bukkit.persistence;

public interface PersistentDataType {
}

// Stand-in for org.bukkit.persistence.PersistentDataAdapterContext (Bukkit API), written from the plug-in's calls.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}

// Stand-in for org.bukkit.inventory.meta.MusicInstrumentMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface MusicInstrumentMeta extends ItemMeta {
}

// Stand-in for org.bukkit.inventory.meta.MusicInstrumentMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.MusicInstrument;

public interface MusicInstrumentMeta extends ItemMeta {
    MusicInstrument getInstrument();
}

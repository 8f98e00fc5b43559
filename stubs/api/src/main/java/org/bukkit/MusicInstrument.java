// Stand-in for org.bukkit.MusicInstrument (Bukkit API), written from the plug-in's calls
// (MusicInstrumentMeta.getInstrument(), only tested for null).
package org.bukkit;

public abstract class MusicInstrument {
}

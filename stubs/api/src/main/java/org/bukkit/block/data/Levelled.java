// Stand-in for org.bukkit.block.data.Levelled, written from the plug-in's calls.
package org.bukkit.block.data;

public interface Levelled {
}

// Stand-in for org.bukkit.block.Container, written from the plug-in's calls.
package org.bukkit.block;

public interface Container {
}

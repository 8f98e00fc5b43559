// Stand-in for org.bukkit.block.Sign, written from the plug-in's calls.
package org.bukkit.block;

public interface Sign {
}

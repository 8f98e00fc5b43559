// Stand-in for org.bukkit.block.EndGateway, written from the plug-in's calls.
package org.bukkit.block;

public interface EndGateway {
}

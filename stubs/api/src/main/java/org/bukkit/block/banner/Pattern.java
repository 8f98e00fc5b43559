// Stand-in for org.bukkit.block.banner.Pattern, written from the plug-in's calls.
package org.bukkit.block.banner;

public class Pattern {
}

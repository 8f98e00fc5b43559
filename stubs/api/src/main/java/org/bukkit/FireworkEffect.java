// Stand-in for org.bukkit.FireworkEffect, written from the plug-in's calls.
package org.bukkit;

public class FireworkEffect {
}

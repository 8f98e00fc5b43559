// Stand-in for org.bukkit.Sound, written from the plug-in's calls.
package org.bukkit;

public enum Sound {
}

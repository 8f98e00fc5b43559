// Stand-in for org.bukkit.Particle, written from the plug-in's calls.
package org.bukkit;

public enum Particle {
}

// Stand-in for org.bukkit.entity.ExperienceOrb, written from the plug-in's calls.
package org.bukkit.entity;

public interface ExperienceOrb {
}

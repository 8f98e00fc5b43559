// Stand-in for org.bukkit.entity.ExperienceOrb (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface ExperienceOrb extends Entity {
    void setExperience(int value);
}

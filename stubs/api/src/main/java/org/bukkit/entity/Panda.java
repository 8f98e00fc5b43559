// Stand-in for org.bukkit.entity.Panda (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Panda extends Animals {
    void setMainGene(Gene gene);

    enum Gene { NORMAL, LAZY, WORRIED, PLAYFUL, BROWN, WEAK, AGGRESSIVE }
}

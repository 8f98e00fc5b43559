// Stand-in for org.bukkit.entity.Villager (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Villager extends Ageable {
    void setProfession(Profession profession);
    void setVillagerType(Type type);

    enum Profession { NONE, ARMORER, BUTCHER, CARTOGRAPHER, CLERIC, FARMER, FISHERMAN, FLETCHER, LEATHERWORKER, LIBRARIAN, MASON, NITWIT, SHEPHERD, TOOLSMITH, WEAPONSMITH }

    enum Type { DESERT, JUNGLE, PLAINS, SAVANNA, SNOW, SWAMP, TAIGA }
}

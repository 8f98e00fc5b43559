// Stand-in for org.bukkit.entity.Rabbit (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Rabbit extends Animals {
    void setRabbitType(Type type);

    enum Type { BROWN, WHITE, BLACK, BLACK_AND_WHITE, GOLD, SALT_AND_PEPPER, THE_KILLER_BUNNY }
}

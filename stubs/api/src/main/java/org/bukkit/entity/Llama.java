// Stand-in for org.bukkit.entity.Llama (Bukkit API), written from the plug-in's calls.
package org.bukkit.entity;

public interface Llama extends Tameable {
    void setColor(Color color);

    enum Color { CREAMY, WHITE, BROWN, GRAY }
}

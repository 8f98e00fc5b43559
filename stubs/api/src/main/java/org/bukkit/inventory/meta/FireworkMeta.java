// Stand-in for org.bukkit.inventory.meta.FireworkMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffects(Iterable<FireworkEffect> effects);
    void clearEffects();
    int getEffectsSize();
    boolean hasEffects();
    int getPower();
    void setPower(int power);
    FireworkMeta clone();
}

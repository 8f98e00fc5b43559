// Stand-in for org.bukkit.inventory.meta.Damageable (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();
    int getDamage();
    void setDamage(int damage);
}

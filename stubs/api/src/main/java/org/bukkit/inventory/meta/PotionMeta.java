// Stand-in for org.bukkit.inventory.meta.PotionMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.Color;
import org.bukkit.potion.PotionData;
import org.bukkit.potion.PotionEffect;

/**
 * Only part of Bukkit's PotionMeta; removeCustomEffect is absent.
 */
public interface PotionMeta extends ItemMeta {
    PotionData getBasePotionData();
    void setBasePotionData(PotionData data);
    boolean hasCustomEffects();
    List<PotionEffect> getCustomEffects();
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
    boolean clearCustomEffects();
    boolean hasColor();
    Color getColor();
    void setColor(Color color);
}

// Stand-in for org.bukkit.inventory.meta.BannerMeta (Bukkit API), written from the plug-in's calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.block.banner.Pattern;

public interface BannerMeta extends ItemMeta {
    List<Pattern> getPatterns();
}

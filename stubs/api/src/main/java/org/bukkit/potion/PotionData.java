// Stand-in for org.bukkit.potion.PotionData (Bukkit API), written from the plug-in's calls.
package org.bukkit.potion;

import java.util.Objects;

public final class PotionData {
    private final PotionType type;
    private final boolean extended;
    private final boolean upgraded;

    public PotionData(PotionType type, boolean extended, boolean upgraded) {
        this.type = Objects.requireNonNull(type, "potion type cannot be null");
        // Unlike Bukkit, a type that cannot be extended or upgraded is let through here.
        if (extended && upgraded) throw new IllegalArgumentException("potion cannot be both extended and upgraded");
        this.extended = extended;
        this.upgraded = upgraded;
    }

    public PotionType getType() { return type; }
    public boolean isExtended() { return extended; }
    public boolean isUpgraded() { return upgraded; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionData d && type == d.type && extended == d.extended && upgraded == d.upgraded;
    }

    @Override
    public int hashCode() { return Objects.hash(type, extended, upgraded); }
}

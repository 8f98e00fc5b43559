// Stand-in for org.bukkit.Particle (Bukkit API), written from the plug-in's calls.
package org.bukkit;

// The particles the plug-in names or resolves by key (heart, enchant, smoke, flame, ...), each with its
// registry key and the type of extra data it needs (Void: none).
public enum Particle implements Keyed {
    REDSTONE("dust", DustOptions.class), HEART("heart"), FLAME("flame"), SOUL_FIRE_FLAME("soul_fire_flame"),
    END_ROD("end_rod"), CLOUD("cloud"), LAVA("lava"), PORTAL("portal"), REVERSE_PORTAL("reverse_portal"), NOTE("note"), CRIT("crit"),
    SMOKE_NORMAL("smoke"), SMOKE_LARGE("large_smoke"), ENCHANTMENT_TABLE("enchant"), VILLAGER_HAPPY("happy_villager"),
    VILLAGER_ANGRY("angry_villager"), SPELL_WITCH("witch"), EXPLOSION_NORMAL("poof"), EXPLOSION_LARGE("explosion"),
    EXPLOSION_HUGE("explosion_emitter"), FIREWORKS_SPARK("firework"), TOTEM("totem_of_undying"), WATER_SPLASH("splash");

    private final String key;
    private final Class<?> dataType;

    Particle(String key) { this(key, Void.class); }
    Particle(String key, Class<?> dataType) { this.key = key; this.dataType = dataType; }

    public Class<?> getDataType() { return dataType; }
    @Override public NamespacedKey getKey() { return NamespacedKey.minecraft(key); }

    // Extra data of REDSTONE (dust): its colour and size.
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color; this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}

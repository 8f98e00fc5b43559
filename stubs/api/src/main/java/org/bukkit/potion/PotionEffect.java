// Stand-in for org.bukkit.potion.PotionEffect (Bukkit API), written from the plug-in's calls.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // Bukkit rejects a null type with IllegalArgumentException; this stub throws
        // NullPointerException.
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, true, true, true);
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && type.equals(e.type) && duration == e.duration && amplifier == e.amplifier
                && ambient == e.ambient && particles == e.particles && icon == e.icon;
    }

    @Override
    public int hashCode() { return Objects.hash(type, duration, amplifier, ambient, particles, icon); }
}

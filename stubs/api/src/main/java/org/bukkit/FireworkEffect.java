// Stand-in for org.bukkit.FireworkEffect (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
    public enum Type { BALL, BALL_LARGE, STAR, BURST, CREEPER }

    private final boolean flicker, trail;
    private final List<Color> colors, fadeColors;
    private final Type type;

    private FireworkEffect(boolean flicker, boolean trail, List<Color> colors, List<Color> fadeColors, Type type) {
        this.flicker = flicker; this.trail = trail; this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors); this.type = type;
    }

    public static Builder builder() { return new Builder(); }

    // Read by whatever applies the effect to a firework (the stand-in server's meta).
    public boolean hasFlicker() { return flicker; }
    public boolean hasTrail() { return trail; }
    public List<Color> getColors() { return colors; }
    public List<Color> getFadeColors() { return fadeColors; }
    public Type getType() { return type; }

    public static final class Builder {
        private boolean flicker, trail;
        private final List<Color> colors = new ArrayList<>(), fadeColors = new ArrayList<>();
        private Type type = Type.BALL;

        Builder() {}

        public Builder with(Type type) {
            if (type == null) throw new IllegalArgumentException("firework type cannot be null");
            this.type = type; return this;
        }
        public Builder flicker(boolean flicker) { this.flicker = flicker; return this; }
        public Builder trail(boolean trail) { this.trail = trail; return this; }
        /**
         * Only this Iterable form exists here, while Bukkit's builder also takes a single Color or
         * Color varargs, and has no-argument withFlicker() and withTrail() beside flicker(boolean)
         * and trail(boolean).
         */
        public Builder withColor(Iterable<?> colors) { add(this.colors, colors); return this; }
        public Builder withFade(Iterable<?> colors) { add(this.fadeColors, colors); return this; }

        private static void add(List<Color> into, Iterable<?> colors) {
            if (colors == null) throw new IllegalArgumentException("colours cannot be null");
            for (Object c : colors) {
                if (!(c instanceof Color color)) throw new IllegalArgumentException(c + " is not a Color");
                into.add(color);
            }
        }

        public FireworkEffect build() {
            if (colors.isEmpty()) throw new IllegalStateException("firework effect must have at least one colour");
            return new FireworkEffect(flicker, trail, colors, fadeColors, type);
        }
    }
}

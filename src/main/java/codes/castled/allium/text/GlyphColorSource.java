/*
 * Produces per-character colours as packed 0xRRGGBB ints through a single colorAt(index, n)
 * callback. The factories return lambdas: solid ignores both arguments, gradient maps the index
 * onto evenly spaced stops and blends neighbours with lerpRgb, and rainbow turns the index into a
 * hue for hsvToRgb. Every value is masked or built from 8-bit channels, so no result carries bits
 * above 23.
 */
package codes.castled.allium.text;

import java.util.Arrays;

/**
 * A per-glyph colour producer that returns a packed 24-bit RGB colour for a
 * character index within a string of a known length.
 *
 * <p>Used to paint each character individually rather than flat-colouring a
 * segment. The returned values are plain packed colours with the top byte
 * clear; any animation offset is baked in (see {@link #rainbow}).</p>
 */
@FunctionalInterface
public interface GlyphColorSource {
    /**
     * Returns the colour for the glyph at {@code index} within a string of
     * {@code n} characters.
     *
     * @param index the character index
     * @param n the string length
     * @return a packed 24-bit RGB colour
     */
    int colorAt(int index, int n);

    /**
     * A single solid colour regardless of index.
     *
     * @param rgb the solid colour, {@code 0xRRGGBB}
     * @return a constant-colour source
     */
    static GlyphColorSource solid(int rgb) {
        // The top byte is cleared once up front; the lambda then returns this constant for any
        // index and n.
        int c = rgb & 0xFFFFFF;
        return (index, n) -> c;
    }

    /**
     * Interpolates between evenly-spaced {@code stops}.
     *
     * @param stops the gradient's colour stops, {@code 0xRRGGBB} each
     * @return a gradient source
     * @throws IllegalArgumentException when fewer than two stops are given
     */
    static GlyphColorSource gradient(int... stops) {
        if (stops == null || stops.length < 2) {
            throw new IllegalArgumentException("Gradient requires at least 2 color stops");
        }
        // Copied so later writes to the caller's array do not change the gradient, then masked so
        // top bits cannot leak into lerpRgb.
        final int[] s = Arrays.copyOf(stops, stops.length);
        for (int i = 0; i < s.length; i++) s[i] &= 0xFFFFFF;

        return (index, n) -> {
            // The ends are pinned to the first and last stops, which also covers n of 0 or 1 and
            // indexes outside the string.
            if (n <= 1 || index <= 0) return s[0];
            if (index >= n - 1) return s[s.length - 1];
            double t = (double) index / (double) (n - 1);
            int last = s.length - 1;
            // pos places the glyph along the stops: its whole part picks the segment and its
            // fraction blends within it. With three stops and n = 5, index 3 gives t = 0.75 and
            // pos = 1.5, halfway between the second and third stops, while index 2 lands exactly
            // on the second stop.
            double pos = t * last;
            int seg = (int) Math.floor(pos);
            // Keeps seg + 1 inside the array should pos equal last.
            if (seg >= last) seg = last - 1;
            double lt = pos - seg;
            return lerpRgb(s[seg], s[seg + 1], lt);
        };
    }

    /**
     * Sweeps the full hue wheel across the string, offset by {@code offset}.
     *
     * @param offset the hue offset; only its fractional part is used
     * @param backwards {@code true} to sweep the hue wheel in reverse
     * @return a rainbow source
     */
    static GlyphColorSource rainbow(double offset, boolean backwards) {
        final double baseOffset = offset - Math.floor(offset);
        return (index, n) -> {
            // Divides by n rather than n - 1, so the hue steps by 1/n and the last glyph stops
            // short of wrapping back to the first glyph's hue; with n = 4 the fractions are 0,
            // 0.25, 0.5 and 0.75.
            double frac = n <= 1 ? 0.0 : (double) index / (double) n;
            if (backwards) frac = 1.0 - frac;
            double hue = (frac + baseOffset) % 1.0;
            // Java's % keeps the sign of the left operand, so a negative index would otherwise
            // give a negative hue.
            if (hue < 0) hue += 1.0;
            return hsvToRgb(hue, 1.0, 1.0);
        };
    }

    /**
     * Linear RGB blend between two packed colours, channel-wise, with
     * {@code t} clamped to {@code [0,1]}.
     *
     * @param rgb1 the start colour
     * @param rgb2 the end colour
     * @param t the blend factor (clamped to {@code [0,1]})
     * @return the blended packed colour
     */
    static int lerpRgb(int rgb1, int rgb2, double t) {
        // Clamping keeps each blended channel between its two endpoints. Red 0xFF0000 to blue
        // 0x0000FF at t = 0.5 gives 127.5 for red and for blue, rounded to 128, so the result is
        // 0x800080.
        t = Math.max(0.0, Math.min(1.0, t));
        int r1 = (rgb1 >> 16) & 0xFF, g1 = (rgb1 >> 8) & 0xFF, b1 = rgb1 & 0xFF;
        int dr = ((rgb2 >> 16) & 0xFF) - r1;
        int dg = ((rgb2 >> 8) & 0xFF) - g1;
        int db = (rgb2 & 0xFF) - b1;
        int r = (int) Math.round(r1 + dr * t) & 0xFF;
        int g = (int) Math.round(g1 + dg * t) & 0xFF;
        int b = (int) Math.round(b1 + db * t) & 0xFF;
        return (r << 16) | (g << 8) | b;
    }

    /**
     * HSV→RGB (as packed ints) – used by {@link #rainbow}.
     *
     * @param h the hue; only its fractional part is used
     * @param s the saturation in {@code [0,1]}
     * @param v the value in {@code [0,1]}
     * @return the packed 24-bit RGB colour
     */
    static int hsvToRgb(double h, double s, double v) {
        h = h - Math.floor(h);
        double h6 = h * 6;
        // The hue is split into six sectors: i picks the sector and f is the position inside it.
        // For h = 0.5, i = 3 and f = 0, so with s = v = 1 the result is (0, 255, 255), or
        // 0x00FFFF.
        int i = (int) Math.floor(h6);
        double f = h6 - i;
        double p = v * (1 - s);
        double q = v * (1 - s * f);
        double t = v * (1 - s * (1 - f));
        double rf, gf, bf;
        switch (i % 6) {
            case 0 -> {
                rf = v;
                gf = t;
                bf = p;
            }
            case 1 -> {
                rf = q;
                gf = v;
                bf = p;
            }
            case 2 -> {
                rf = p;
                gf = v;
                bf = t;
            }
            case 3 -> {
                rf = p;
                gf = q;
                bf = v;
            }
            case 4 -> {
                rf = t;
                gf = p;
                bf = v;
            }
            default -> {
                rf = v;
                gf = p;
                bf = q;
            }
        }
        int r = (int) Math.round(rf * 255) & 0xFF;
        int g = (int) Math.round(gf * 255) & 0xFF;
        int b = (int) Math.round(bf * 255) & 0xFF;
        return (r << 16) | (g << 8) | b;
    }
}

// Stand-in for org.bukkit.Color (Bukkit API), written from the plug-in's calls.
package org.bukkit;

public final class Color {
    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255)
            throw new IllegalArgumentException("colour component out of range 0-255: " + red + "," + green + "," + blue);
        this.red = red; this.green = green; this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("extra data in RGB value: " + Integer.toHexString(rgb));
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    public int getRed() { return red; }
    public int getGreen() { return green; }
    public int getBlue() { return blue; }
    public int asRGB() { return red << 16 | green << 8 | blue; }

    @Override public boolean equals(Object o) { return o instanceof Color c && c.asRGB() == asRGB(); }
    @Override public int hashCode() { return asRGB(); }
    @Override public String toString() { return "Color:[rgb0x" + String.format("%06X", asRGB()) + "]"; }
}

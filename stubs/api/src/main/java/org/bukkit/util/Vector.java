// Stand-in for org.bukkit.util.Vector (Bukkit API), written from the plug-in's calls.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

public class Vector implements Cloneable {
    protected double x, y, z;

    public Vector() { this(0, 0, 0); }
    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector subtract(Vector v) { x -= v.x; y -= v.y; z -= v.z; return this; }
    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double dot(Vector v) { return x * v.x + y * v.y + z * v.z; }
    public Location toLocation(World world) { return new Location(world, x, y, z); }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /**
     * Bukkit's equals also requires both objects to be of the same class, but this stub compares
     * only each axis within 1e-6, so a Vector subclass can equal a plain Vector.
     */
    @Override public boolean equals(Object obj) {
        return obj instanceof Vector o && Math.abs(x - o.x) < 1e-6 && Math.abs(y - o.y) < 1e-6 && Math.abs(z - o.z) < 1e-6;
    }
    @Override public int hashCode() {
        return java.util.Objects.hash(Double.doubleToLongBits(x), Double.doubleToLongBits(y), Double.doubleToLongBits(z));
    }
    @Override public String toString() { return x + "," + y + "," + z; }
}

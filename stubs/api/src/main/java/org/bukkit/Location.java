// Stand-in for org.bukkit.Location (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.Objects;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public Chunk getChunk() { return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4); }
    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setX(double x) { this.x = x; }
    public void setY(double y) { this.y = y; }
    public void setZ(double z) { this.z = z; }
    public int getBlockX() { return locToBlock(x); }
    public int getBlockY() { return locToBlock(y); }
    public int getBlockZ() { return locToBlock(z); }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public void setYaw(float yaw) { this.yaw = yaw; }
    public void setPitch(float pitch) { this.pitch = pitch; }

    private static int locToBlock(double loc) { return (int) Math.floor(loc); }

    // Unit vector the yaw and pitch point along (yaw 0 faces +z, pitch 90 faces down).
    public Vector getDirection() {
        double rotX = Math.toRadians(yaw), rotY = Math.toRadians(pitch);
        double xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    public Location add(double x, double y, double z) { this.x += x; this.y += y; this.z += z; return this; }
    public Location add(Vector vec) { return add(vec.getX(), vec.getY(), vec.getZ()); }
    public Location subtract(double x, double y, double z) { return add(-x, -y, -z); }
    public Location multiply(double m) { x *= m; y *= m; z *= m; return this; }

    public double distanceSquared(Location o) {
        if (o == null) throw new IllegalArgumentException("Cannot measure distance to a null location");
        if (o.world == null || world == null) throw new IllegalArgumentException("Cannot measure distance to a null world");
        // Bukkit throws whenever the two World objects differ, but this stub also accepts two
        // distinct World objects that share a name and measures the distance between them.
        if (o.world != world && !o.world.getName().equals(world.getName()))
            throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Vector toVector() { return new Vector(x, y, z); }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object obj) {
        return obj instanceof Location o && Objects.equals(world, o.world)
                && Double.doubleToLongBits(x) == Double.doubleToLongBits(o.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(o.y)
                && Double.doubleToLongBits(z) == Double.doubleToLongBits(o.z)
                && Float.floatToIntBits(yaw) == Float.floatToIntBits(o.yaw)
                && Float.floatToIntBits(pitch) == Float.floatToIntBits(o.pitch);
    }
    @Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }
    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}

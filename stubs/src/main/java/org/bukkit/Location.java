// Stand-in for Paper's org.bukkit.Location (stubs/).
package org.bukkit;

import java.util.Objects;
import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
    /**
     * Held strongly; Bukkit keeps the world weakly and its getWorld throws
     * IllegalArgumentException once the world is unloaded.
     */
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) { this(world, x, y, z, 0f, 0f); }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world; this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }
    public Chunk getChunk() { return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4); }

    public Location add(double dx, double dy, double dz) { x += dx; y += dy; z += dz; return this; }
    public Location add(Vector v) { return add(v.getX(), v.getY(), v.getZ()); }

    /** Unit vector of the look direction given by yaw and pitch. */
    public Vector getDirection() {
        double rotX = Math.toRadians(yaw), rotY = Math.toRadians(pitch);
        double xz = Math.cos(rotY);
        return new Vector(-xz * Math.sin(rotX), -Math.sin(rotY), xz * Math.cos(rotX));
    }

    @Override public Location clone() {
        try { return (Location) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    /**
     * Uses ==, so NaN never matches and 0.0 equals -0.0; Bukkit compares raw bits, doing the
     * reverse.
     */
    @Override public boolean equals(Object o) {
        return o instanceof Location l && Objects.equals(world, l.world) && x == l.x && y == l.y && z == l.z
                && yaw == l.yaw && pitch == l.pitch;
    }
    @Override public int hashCode() { return Objects.hash(world, x, y, z, yaw, pitch); }
    @Override public String toString() {
        return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
                + ",pitch=" + pitch + ",yaw=" + yaw + "}";
    }
}

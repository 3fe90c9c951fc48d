// Stand-in for Paper's org.bukkit.util.Vector (stubs/).
package org.bukkit.util;

import java.util.Objects;

public class Vector implements Cloneable {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector multiply(double m) { x *= m; y *= m; z *= m; return this; }
    public double length() { return Math.sqrt(x * x + y * y + z * z); }
    /**
     * A zero vector stays zero here; Bukkit's normalize divides by the zero length, giving NaN.
     */
    public Vector normalize() { double l = length(); if (l > 0) { x /= l; y /= l; z /= l; } return this; }

    @Override public Vector clone() {
        try { return (Vector) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public boolean equals(Object o) { return o instanceof Vector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return Objects.hash(x, y, z); }
    @Override public String toString() { return x + "," + y + "," + z; }
}

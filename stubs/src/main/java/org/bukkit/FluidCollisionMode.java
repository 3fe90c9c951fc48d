// Stand-in for Paper's org.bukkit.FluidCollisionMode (stubs/).
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}

// Stand-in for Paper's org.bukkit.Particle (stubs/).
package org.bukkit;

public enum Particle {
    EXPLOSION_EMITTER, SCULK_CHARGE_POP, SPLASH, WITCH
}

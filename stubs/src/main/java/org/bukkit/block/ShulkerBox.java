// Stand-in for Paper's org.bukkit.block.ShulkerBox (stubs/).
package org.bukkit.block;

public interface ShulkerBox extends Container {
}

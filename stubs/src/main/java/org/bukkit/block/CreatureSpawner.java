// Stand-in for Paper's org.bukkit.block.CreatureSpawner (stubs/).
package org.bukkit.block;

public interface CreatureSpawner extends TileState {
}

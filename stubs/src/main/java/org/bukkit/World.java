// Stand-in for Paper's org.bukkit.World (stubs/).
package org.bukkit;

import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Declares only a small subset of Paper's World methods, so plug-in code calling any other World
 * method will not compile against this stub.
 */
public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    int getHighestBlockYAt(int x, int z);
    int getMinHeight();
    Location getSpawnLocation();
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    /** The first block from start along the direction within maxDistance, or null. */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode);
}

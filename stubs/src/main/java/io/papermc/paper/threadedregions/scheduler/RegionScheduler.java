// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.RegionScheduler (stubs/).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs tasks for the region of a chunk (the main thread here). */
public interface RegionScheduler {
    ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task);
}

// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler (stubs/).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread; delays and periods are in ticks. */
public interface GlobalRegionScheduler {
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}

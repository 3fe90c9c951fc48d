// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.EntityScheduler (stubs/).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/**
 * Runs tasks for one entity (on the main thread here). When the entity is gone (a player who quit),
 * the task does not run: retired runs instead, if given, and run/runDelayed return null when it is
 * already gone.
 */
public interface EntityScheduler {
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks);
}

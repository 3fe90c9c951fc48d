// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask (stubs/).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    /** Stops the task from running again (a run in progress finishes). */
    void cancel();

    boolean isCancelled();
}

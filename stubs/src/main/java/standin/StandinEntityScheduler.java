// Stand-in for Folia's per-entity scheduler (stubs/): tasks run on the main thread while the entity is valid.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class StandinEntityScheduler implements EntityScheduler {
    private final StandinServer server;
    private final StandinMainScheduler main;
    private final Entity entity;

    StandinEntityScheduler(StandinServer server, StandinMainScheduler main, Entity entity) {
        this.server = server;
        this.main = main;
        this.entity = entity;
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        // The delay is not checked here, while Folia throws an IllegalArgumentException for a
        // delay below 1 tick.
        if (!server.isValid(entity)) return null;
        return main.schedule(plugin, task, delayTicks, 0, entity, retired);
    }
}

// Stand-in server (stubs/): the global and region schedulers; with the entity schedulers, every task runs on the main thread in tick().
package standin;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class StandinMainScheduler implements GlobalRegionScheduler, RegionScheduler {
    private final StandinServer server;
    private final List<StandinTask> tasks = new ArrayList<>();
    private long currentTick;

    StandinMainScheduler(StandinServer server) {
        this.server = server;
    }

    /** Queues a task delay ticks from now (period 0: once). */
    synchronized StandinTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, Entity entity, Runnable retired) {
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be <= 0");
        StandinTask task = new StandinTask(plugin, body, currentTick + delay, period, entity, retired);
        tasks.add(task);
        return task;
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period ticks may not be <= 0");
        return schedule(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    @Override
    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return schedule(plugin, task, 1, 0, null, null);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        // This cancels every queued task of the plug-in, entity tasks too, whereas Folia's global
        // scheduler cancels only the tasks it holds itself.
        for (StandinTask t : tasks) if (t.plugin == plugin) t.cancel();
    }

    /** Runs the tasks due this tick in the order they were scheduled. */
    void tick() {
        List<StandinTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(StandinTask::isCancelled);
            for (StandinTask t : new ArrayList<>(tasks)) {
                if (t.due > currentTick) continue;
                due.add(t);
                if (t.period > 0) t.due = currentTick + t.period; else tasks.remove(t);
            }
        }
        for (StandinTask t : due) {
            if (t.isCancelled()) continue;
            try {
                // A removed entity's task retires only once it comes due, whereas Folia runs the
                // retired callback when the entity is removed.
                if (t.entity != null && !server.isValid(t.entity)) {
                    t.cancel();
                    if (t.retired != null) t.retired.run();
                } else {
                    t.body.accept(t);
                }
            } catch (Throwable ex) {
                server.getLogger().log(java.util.logging.Level.SEVERE, "Task of " + t.plugin.getName() + " threw an exception", ex);
            }
        }
    }
}

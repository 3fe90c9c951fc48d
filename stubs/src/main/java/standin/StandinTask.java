// Stand-in server (stubs/): one task of the stand-in schedulers (main thread or async pool).
package standin;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

final class StandinTask implements ScheduledTask {
    final Plugin plugin;
    final Consumer<ScheduledTask> body;
    final long period;
    final Entity entity;
    final Runnable retired;
    long due;
    volatile Future<?> future;
    private volatile boolean cancelled;

    StandinTask(Plugin plugin, Consumer<ScheduledTask> body, long due, long period, Entity entity, Runnable retired) {
        this.plugin = plugin;
        this.body = body;
        this.due = due;
        this.period = period;
        this.entity = entity;
        this.retired = retired;
    }

    @Override public Plugin getOwningPlugin() { return plugin; }
    @Override public boolean isCancelled() { return cancelled; }

    /**
     * This returns nothing, unlike Paper's ScheduledTask.cancel, which reports a CancelledState.
     */
    @Override
    public void cancel() {
        cancelled = true;
        Future<?> f = future;
        if (f != null) f.cancel(false);
    }
}

// Stand-in for Folia's async scheduler (stubs/): a pool of two threads.
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;

final class StandinAsyncScheduler implements AsyncScheduler {
    private final StandinServer server;
    private final Set<StandinTask> tasks = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pool;

    StandinAsyncScheduler(StandinServer server) {
        this.server = server;
        AtomicInteger count = new AtomicInteger();
        this.pool = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "standin-async-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        StandinTask t = new StandinTask(plugin, task, 0, 0, null, null);
        tasks.add(t);
        t.future = pool.submit(() -> {
            try {
                execute(t);
            } finally {
                tasks.remove(t);
            }
        });
        return t;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        StandinTask t = new StandinTask(plugin, task, 0, period, null, null);
        tasks.add(t);
        t.future = pool.scheduleAtFixedRate(() -> execute(t), initialDelay, period, unit);
        return t;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (StandinTask t : tasks) {
            if (t.plugin == plugin) {
                t.cancel();
                tasks.remove(t);
            }
        }
    }

    /** Lets queued tasks finish for a few seconds, then stops the threads; periodic tasks stop at once. */
    void shutdown() {
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.SECONDS)) pool.shutdownNow();
        } catch (InterruptedException ex) {
            pool.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void execute(StandinTask t) {
        if (t.isCancelled()) return;
        try {
            t.body.accept(t);
        } catch (Throwable ex) {
            server.getLogger().log(Level.SEVERE, "Async task of " + t.plugin.getName() + " threw an exception", ex);
        }
    }
}

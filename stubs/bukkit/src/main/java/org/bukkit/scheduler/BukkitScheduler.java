package org.bukkit.scheduler;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Stand-in for Bukkit's scheduler at 20 ticks a second: sync tasks run on the one main thread,
 * async tasks on a pool, each after its delay in ticks. A task that throws is reported.
 */
public class BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> mainThread = new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    /**
     * The plugin argument is ignored here, where Bukkit refuses a disabled plugin and cancels a
     * plugin's tasks when it is disabled.
     */
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        main.schedule(guard(task), delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guard(task));
    }

    public void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        main.schedule(() -> async.execute(guard(task)), delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    private Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                Bukkit.getServer().report("A plugin task threw", e);
            }
        };
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Host side: runs the work on the main thread and waits for it. */
    public void callSync(Runnable work) {
        if (isPrimaryThread()) {
            guard(work).run();
            return;
        }
        try {
            main.submit(guard(work)).get();
        } catch (InterruptedException | ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Host side: stops taking tasks and lets the running async ones finish. */
    public void shutdown() throws InterruptedException {
        main.shutdown();
        main.awaitTermination(5, TimeUnit.SECONDS);
        async.shutdown();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }
}

// Stand-in for the server (see README): only what the plug-in calls, not the real API.
package org.bukkit.scheduler;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Tasks from any thread wait in a queue until the main thread, the one that created this, runs
 * them.
 */
public final class BukkitScheduler {

    private final Thread mainThread = Thread.currentThread();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        tasks.add(task);
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * Stand-in only, for the main thread: waits up to millis for the next task and runs it; false
     * when none came.
     */
    public boolean runNext(long millis) {
        try {
            Runnable task = tasks.poll(millis, TimeUnit.MILLISECONDS);
            if (task == null) {
                return false;
            }
            task.run();
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

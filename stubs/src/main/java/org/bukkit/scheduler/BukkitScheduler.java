/* Stand-in for the Bukkit/Paper API (stubs/): only what KastCustomTitle calls. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** Tasks run on the server's main thread; delays and periods are in ticks (20 a second). */
public final class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private long currentTick;

    private static final class Task {
        final int id;
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long nextRun;

        Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }

    private synchronized int schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        int id = nextId++;
        tasks.add(new Task(id, plugin, runnable, currentTick + Math.max(1L, delay), period));
        return id;
    }

    /**
     * In Bukkit, runTask and runTaskLater return a BukkitTask; here they return nothing, so these
     * tasks cannot be cancelled by id.
     */
    public void runTask(Plugin plugin, Runnable runnable) {
        schedule(plugin, runnable, 0L, -1L);
    }

    public void runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        schedule(plugin, runnable, delay, -1L);
    }

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable runnable, long delay, long period) {
        return schedule(plugin, runnable, delay, Math.max(1L, period));
    }

    public synchronized void cancelTask(int taskId) {
        tasks.removeIf(task -> task.id == taskId);
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Advances one tick and runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                Task task = it.next();
                if (task.nextRun > currentTick) continue;
                due.add(task);
                if (task.period < 0) it.remove();
                else task.nextRun = currentTick + task.period;
            }
        }
        for (Task task : due) {
            synchronized (this) {
                if (task.period >= 0 && !tasks.contains(task)) continue;
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                // A task that throws is printed to standard error here; Bukkit logs it as a
                // warning through the owning plug-in's logger.
                e.printStackTrace();
            }
        }
    }
}

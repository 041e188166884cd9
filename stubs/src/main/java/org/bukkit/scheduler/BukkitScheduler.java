// Stand-in for Paper's scheduler: tasks run on one server thread, 20 ticks to a second
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    public final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();

    public void runTaskLater(JavaPlugin plugin, Runnable task, long ticks) {
        this.thread.schedule(() -> {
            if (plugin.isEnabled()) task.run();
        }, ticks * 50, TimeUnit.MILLISECONDS);
    }
}

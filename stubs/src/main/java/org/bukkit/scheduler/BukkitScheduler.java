/*
 * Declares fewer methods than Bukkit's scheduler, which also has runTaskTimer.
 */
package org.bukkit.scheduler;

import java.util.List;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API: runs tasks on the server's ticks. */
public interface BukkitScheduler {
	int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);

	int scheduleSyncDelayedTask(Plugin plugin, Runnable task);

	int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);

	BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

	void cancelTask(int taskId);

	void cancelTasks(Plugin plugin);

	boolean isCurrentlyRunning(int taskId);

	boolean isQueued(int taskId);

	List<BukkitTask> getPendingTasks();
}

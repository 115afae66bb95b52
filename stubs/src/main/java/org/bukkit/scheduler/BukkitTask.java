package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit API: a task waiting in the scheduler. */
public interface BukkitTask {
	int getTaskId();

	Plugin getOwner();

	boolean isSync();

	void cancel();
}

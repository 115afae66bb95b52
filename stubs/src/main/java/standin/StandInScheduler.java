package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Stand-in server: sync tasks run on the ticks the server counts, in the order they were added. */
public class StandInScheduler implements BukkitScheduler {
	private final Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	private int nextId = 1;
	private long currentTick;
	private Task running;

	class Task implements BukkitTask {
		final int id;
		final Plugin owner;
		final Runnable runnable;
		final long period;
		long nextRun;

		Task(Plugin owner, Runnable runnable, long delay, long period) {
			this.id = nextId++;
			this.owner = owner;
			this.runnable = runnable;
			this.period = period;
			this.nextRun = currentTick + Math.max(0, delay);
		}

		public int getTaskId() { return id; }
		public Plugin getOwner() { return owner; }
		public boolean isSync() { return true; }
		public void cancel() { cancelTask(id); }
	}

	private Task add(Plugin plugin, Runnable runnable, long delay, long period) {
		// Bukkit throws IllegalPluginAccessException here, not IllegalStateException.
		if (plugin == null || !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
		Task task = new Task(plugin, runnable, delay, period);
		tasks.put(task.id, task);
		return task;
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		return add(plugin, task, delay, -1).id;
	}

	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task) {
		return scheduleSyncDelayedTask(plugin, task, 0);
	}

	public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
		// Bukkit turns a period of 0 into 1 but treats a negative period as a one-shot task. Here
		// any period below 1 repeats every tick: -5 gives 1.
		return add(plugin, task, delay, Math.max(1, period)).id;
	}

	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return add(plugin, task, delay, -1);
	}

	public void cancelTask(int taskId) {
		tasks.remove(taskId);
	}

	public void cancelTasks(Plugin plugin) {
		tasks.values().removeIf(t -> t.owner == plugin);
	}

	public boolean isCurrentlyRunning(int taskId) {
		return running != null && running.id == taskId;
	}

	public boolean isQueued(int taskId) {
		return tasks.containsKey(taskId);
	}

	public List<BukkitTask> getPendingTasks() {
		return new ArrayList<BukkitTask>(tasks.values());
	}

	/** Runs one tick: every task that is due, a repeating one again after its period. */
	void tick() {
		currentTick++;
		for (Task task : new ArrayList<Task>(tasks.values())) {
			if (task.nextRun > currentTick || !tasks.containsKey(task.id)) continue;
			if (task.period > 0) task.nextRun = currentTick + task.period;
			else tasks.remove(task.id);
			running = task;
			try {
				task.runnable.run();
			} catch (RuntimeException e) {
				System.out.println("Task #" + task.id + " for " + task.owner.getName() + " generated an exception");
				e.printStackTrace(System.out);
			} finally {
				running = null;
			}
		}
	}
}

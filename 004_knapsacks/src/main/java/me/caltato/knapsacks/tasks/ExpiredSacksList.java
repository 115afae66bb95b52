/*
 * Schedules a main-thread task that shows an online player the list of their expired knapsacks via
 * SackMethods.showPlayerOldSacks. Depending on the list-once setting, the listing runs once or
 * repeats. The scheduler's task id is recorded in plugin.sackListingTask under the player's UUID.
 * An empty map or an offline player schedules nothing and only logs.
 */
package me.caltato.knapsacks.tasks;

import java.util.Map;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.sacks.SackMethods;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ExpiredSacksList implements Runnable {

	private static Knapsacks plugin;
	/**
	 * Static, so it holds the id from the most recent scheduling across all instances, not one per
	 * player.
	 */
	private static int taskId;
	private final Player player;
	final Map<Integer, String> oldSacks;

	public ExpiredSacksList(Knapsacks plugin, Player schedulePlayer, Map<Integer, String> sacks) {
		ExpiredSacksList.plugin = plugin;
		this.player = schedulePlayer;
		// The map is kept by reference, so each run of the listing sees its contents at that
		// moment.
		this.oldSacks = sacks;
	}

	@Override
	public void run() {

		final long delay = NotificationServices.getNsOjd();
		final long repeat = NotificationServices.getNsRpt();
		final String pName = this.player.getName();
		final String uuid = this.player.getPlayer().getUniqueId().toString();
		final boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();

		try {
			if (oldSacks.size() > 0 && this.player.isOnline()) {

				if (NotificationServices.getEventExpiryListOnce()) {

					// The first run comes three ticks after the configured delay, e.g. a delay of
					// 100 gives 103 ticks.
					setTaskId(plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
						final Player pl;
						{
							pl = ExpiredSacksList.this.player;
						}

						@Override
						public void run() {
							SackMethods.instance.showPlayerOldSacks(oldSacks, pl, uuid, 0);
						}

					}, delay + 3L));

				} else {

					// Repeats every repeat ticks after the same first delay, until the task is
					// cancelled.
					setTaskId(plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
						final Player pl;
						{
							pl = ExpiredSacksList.this.player;
						}

						@Override
						public void run() {
							SackMethods.instance.showPlayerOldSacks(oldSacks, pl, uuid, 0);
						}

					}, delay + 3L, repeat));
				} // else

				// put replaces any id already stored for this UUID.
				plugin.sackListingTask.put(uuid, getTaskId());

				if (taskConsole)
					Knapsacks.logger.log(Level.INFO, String.format("%s Creating expiry listing task (%s : %s)", "[Knapsacks]:", ChatColor.stripColor(this.player.getName()), getTaskId()));

			} else {
				if (taskConsole)
					Knapsacks.logger.log(Level.INFO, String.format("%s Cancelled expiry listing task (%s : %s)", "[Knapsacks]:", ChatColor.stripColor(pName), "-offline"));
			}
		} catch (Exception ex) {
			System.out.println("ExpiredSacksListSchedulerTask-Error-Exception:" + ex);
			System.out.println("ExpiredSacksListSchedulerTask-Error-Messsage : " + ex.getMessage());
		}
	}

	public static int getTaskId() {
		return taskId;
	}

	public static void setTaskId(int id) {
		ExpiredSacksList.taskId = id;
	}

}

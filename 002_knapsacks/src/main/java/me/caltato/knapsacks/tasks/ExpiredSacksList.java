/*
 * Lists a player's expired sacks, once or repeatedly depending on NotificationServices settings,
 * through SackMethods.showPlayerOldSacks. When run, it schedules a Bukkit task for an online
 * player with a non-empty map, stores that task's id in plugin.sackListingTask under the player's
 * UUID, and logs to the console when console logging is enabled. The plugin reference and task id
 * are static, so all instances share them and getTaskId returns the id scheduled last.
 */
package me.caltato.knapsacks.tasks;

import java.util.Map;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.supportmethods.SackMethods;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ExpiredSacksList implements Runnable {

	private static Knapsacks plugin;
	private static int taskId;
	private final Player player;
	final Map<Integer, String> oldSacks;

	public ExpiredSacksList(Knapsacks plugin, Player schedulePlayer, Map<Integer, String> sacks) {
		ExpiredSacksList.plugin = plugin;
		this.player = schedulePlayer;
		this.oldSacks = sacks;
	}

	@Override
	public void run() {
		// Ticks before the first listing and between repeats; 3 is added to the delay, so a delay
		// of 20 first lists at tick 23.
		long delay = NotificationServices.getNsOjd();
		long repeat = NotificationServices.getNsRpt();
		String pName = player.getName();
		final String uuid = player.getPlayer().getUniqueId().toString();
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();

		try {
			// An empty map or an offline player schedules nothing; only the optional console line
			// records the skip.
			if ((oldSacks.size() > 0) && player.isOnline()) {

				if (NotificationServices.getEventExpiryListOnce()) {
					ExpiredSacksList.setTaskId(plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
						final Player pl = player;
						@Override
						public void run() {
							SackMethods.instance.showPlayerOldSacks(oldSacks, pl, uuid, 0, false);							
						}
					}, (delay + 3L)));	
				} else {
					ExpiredSacksList.setTaskId(plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
						final Player pl = player;
						@Override
						public void run() {
							SackMethods.instance.showPlayerOldSacks(oldSacks, pl, uuid, 0, false);							
						}
					}, (delay + 3L), repeat));	
				}
				// Reads the static id set just above, so it is read before another instance can
				// schedule.
				plugin.sackListingTask.put(uuid, getTaskId());
				if (taskConsole) {
					Knapsacks.logger.log(Level.INFO, String.format("%s Creating expiry listing task (%s : %s)", "[Knapsacks]:", ChatColor.stripColor(player.getName()), getTaskId()));
				}
				
			} else {
				if (taskConsole) {
					Knapsacks.logger.log(Level.INFO, String.format("%s Cancelled expiry listing task (%s : %s)", "[Knapsacks]:", ChatColor.stripColor(pName), "-offline"));
				}				
			}

		} catch (Exception ex) {
			// Exceptions while scheduling go to standard output, not the plugin logger, and are
			// not rethrown.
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

/*
 * Starts a repeating main-thread reminder that tells an online player they have expired knapsacks
 * and how to clean them. The first message arrives after the configured delay and then every
 * repeat ticks. The task id is stored in plugin.houseKeepingTask under the player's UUID. If the
 * player is offline when run is called, nothing is scheduled and the cancellation is only logged.
 */
package me.caltato.knapsacks.tasks;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ExpiredSacksNotify implements Runnable {

	private static Knapsacks plugin;
	/**
	 * Static, so it holds the id of the latest task scheduled by any instance.
	 */
	private static int taskId;
	private final Player player;

	public ExpiredSacksNotify(Knapsacks plugin, Player schedulePlayer) {
		ExpiredSacksNotify.plugin = plugin;
		this.player = schedulePlayer;
	}

	@Override
	public void run() {

		final String uuid = this.player.getPlayer().getUniqueId().toString();

		final String pName = this.player.getName();

		final long delay = NotificationServices.getNsOjd();
		final long repeat = NotificationServices.getNsRpt();
		final boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();

		try {
			if (this.player.isOnline()) {

				setTaskId(plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, new Runnable() {
					final Player pl;
					{
						pl = ExpiredSacksNotify.this.player;
					}

					@Override
					public void run() {
						if (pl.getUniqueId().toString() != null) {
							// The message is rebuilt on every run from the current
							// NotificationServices values.
							Utils.sendMsg(this.pl, getNotificationMessage());
						}

					}
				}, delay, repeat));

				// put replaces any id already stored for this UUID.
				plugin.houseKeepingTask.put(uuid, getTaskId());

				if (taskConsole)
					Knapsacks.logger.log(Level.INFO, String.format("%s Created housekeeping task (%s : %s)!", "[Knapsacks]:", ChatColor.stripColor(this.player.getName()), getTaskId()));

			} else {
				if (taskConsole)
					Knapsacks.logger.log(Level.INFO, String.format("%s Cancelled housekeeping task (%s : %s)", "[Knapsacks]:", ChatColor.stripColor(pName), "-offline"));
			}
		} catch (Exception ex) {
			System.out.println("ExpiredSacksNotifySchedulerTask-Error-Exception:" + ex);
			System.out.println("ExpiredSacksNotifySchedulerTask-Error-Messsage : " + ex.getMessage());
		}
	}

	public static int getTaskId() {
		return taskId;
	}

	public static void setTaskId(int id) {
		ExpiredSacksNotify.taskId = id;
	}

	/**
	 * Builds a two-line message: the tag and expiry text, then the /ks command that cleans
	 * knapsacks. A third line is added when listing runs only once.
	 */
	public String getNotificationMessage() {
		final StringBuilder msg = new StringBuilder();
		final String tag = NotificationServices.getNsTag();
		final String confirmCmd = NotificationServices.getEventExpiryCleanCmd();
		final String expiryMsg = NotificationServices.getEventExpiryMsg();
		final boolean listOnce = NotificationServices.getEventExpiryListOnce();

		msg.append(tag).append(" ").append(ChatColor.LIGHT_PURPLE).append(expiryMsg);
		msg.append("\n").append(ChatColor.GOLD).append("Use: ").append(ChatColor.GREEN).append("/ks ").append(confirmCmd).append(ChatColor.GOLD).append(" to clean Knapsacks!");
		// With list-once set, ExpiredSacksList shows the expired list a single time, so this
		// reminder adds how to view it again.
		if (listOnce) {
			msg.append(ChatColor.GOLD).append("\nUse: ").append(ChatColor.GREEN).append("/ks list -e (").append(ChatColor.GRAY).append("size").append(ChatColor.GREEN).append(") ");
			msg.append(ChatColor.GOLD).append("to view expired Knapsacks");
		}

		return msg.toString();
	}

}

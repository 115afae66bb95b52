/*
 * Handles a player's login for knapsack expiry. When expiry events are disabled and the player has
 * aged sacks, it messages them about those sacks, plays a sound, logs, and stops there. In every
 * other case it schedules a task two ticks later that calls SackMethods.BuildPlayerAgedSacks and
 * stores the returned number in sacks.
 */
package me.caltato.knapsacks.tasks;

import java.util.Map;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class PlayerLogIn implements Runnable {

	private static Knapsacks plugin;
	private int taskId;
	/**
	 * Stays 0 until the delayed task has run; on the early-return path it is never set.
	 */
	private int sacks;
	private Player player;

	public PlayerLogIn(Knapsacks plugin, Player scheduledPlayer) {
		PlayerLogIn.plugin = plugin;
		this.player = scheduledPlayer;
		this.setTaskId(0);
	}

	@Override
	public void run() {
		final String uuid = this.player.getPlayer().getUniqueId().toString();
		// Held in a local so the anonymous task below can read it, which needs an effectively
		// final variable.
		boolean genConsole = NotificationServices.getNsGeneralConsoleEnabled();

		// Do not notify if user has oldsacks && ExpiryEnabled
		if (!NotificationServices.getEventExpiryEnabled()) {

			final boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
			final boolean cleanOnConfirm = NotificationServices.getEventExpiryCleanOnConfirm();
			final String tag = NotificationServices.getNsTag();

			// Returns aged sacks keyed by integer; only the map's size is used here.
			Map<Integer, String> oldSacks = SackMethods.instance.getAgedSacks(this.player, uuid, 0);

			// If sacks size > 0 advise user of sacks that need attention, skip
			// completely
			if (oldSacks.size() > 0) {
				// Plural only for more than one: 1 gives "Knapsack", 3 gives "Knapsacks".
				Utils.sendMsg(this.player, tag + " &aYou have [&6" + oldSacks.size() + "&a] Expired Knapsack" + (oldSacks.size() > 1 ? "s" : ""));
				Utils.sendMsg(this.player, " &5You can view your expired Knapsacks with &7/ks list -e");
				Utils.sendMsg(this.player, " &5If you want to unexpire them, Open them or Clean them (&a/ks " + NotificationServices.getEventExpiryCleanCmd() + "&5)");
				// The warning wording follows the clean-on-confirm setting: removal of sacks and
				// contents, or unexpiring only.
				final String msg = (cleanOnConfirm ? "will remove Expired Knapsacks and their contents" : "will unexpire Knapsacks only");
				Utils.sendMsg(this.player, " &4Using the cleanup command " + msg);
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(this.player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), 10, 1);

				if (taskConsole)
					Knapsacks.logger.log(Level.INFO, String.format("%s %s has %s expired Knapsacks", "[Knapsacks]:", ChatColor.stripColor(this.player.getName()), oldSacks.size()));

				// Returning here skips the delayed build task and leaves taskId at 0.
				return;
			} // sacks.size > 0
		} // if

		try {
			// The returned scheduler id is kept in taskId, which the delayed task writes to the
			// log.
			this.setTaskId(Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
				@Override
				public void run() {

					if (genConsole)
						Knapsacks.logger.info(String.format("%s Init. Housekeeping & Expiry Tasks (%s)..%s..", "[Knapsacks]:", ChatColor.stripColor(player.getName()), getTaskId()));

					setSacks(SackMethods.instance.BuildPlayerAgedSacks(player, uuid, 0, true));
				}// run

			}, 2L));
		} catch (Exception ex) {
			System.out.println("PlayerLogInTask-Error-Exception:" + ex);
			System.out.println("PlayerLogInTask-Error-Messsage : " + ex.getMessage());
		}
	}

	public int getTaskId() {
		return this.taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public int getSacks() {
		return this.sacks;
	}

	public void setSacks(int sacks) {
		this.sacks = sacks;
	}

}

/*
 * Handles the expiry clean command, which a player sends to confirm their expired knapsacks.
 * Players with the cleanup-override permission are sent to /ks remove instead. Otherwise, a single
 * argument equal to the configured clean command counts only when the player's housekeeping-task
 * value is above zero. In that case the sacks are either cleaned through doSackCleanup, or the
 * player is warned and, when expiry is enabled, tasks are killed and cancelled. Every path returns
 * true, and console logging depends on the tasks-console setting.
 */
package me.caltato.knapsacks.commands;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.SoundEvents.EventName;
import me.caltato.knapsacks.sounds.Sounds;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Cleanup extends CommandHandler {
	/**
	 * Captured once, when this instance is created, so a later NotificationServices.doReload does
	 * not change it for this instance.
	 */
	private boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
	public Cleanup(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		player = (Player) sender;
		String cmd = null;

		// Override holders are turned away before the arguments are examined.
		if(plugin.hasPermission(player, Perms.CLEANUP_OVERRIDE.getNode())) {
			
			sendMsg(player, "&4You have unlimted Knapsack storage. Use '/ks remove' to do your own sack cleaning!");

			if(SoundEvents.areSoundsEnabled()) { 
				Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), 10, 1);
			}
			return true;
		}
		// Any other argument count falls through and does nothing.
		if (args.length == 1) {
			cmd = args[0];
			// Matching ignores case. A matching command with a housekeeping-task value of zero or
			// below is treated the same as a mismatch and reaches the else branch.
			if (cmd.equalsIgnoreCase(NotificationServices.getEventExpiryCleanCmd()) && plugin.getPlayerHouseKeepingTask(player.getUniqueId().toString()) > 0) {

				if (NotificationServices.getEventExpiryCleanOnConfirm()) {
					/*expiry clean on confirm is enabled*/
					/*remove/refund all the sacks*/
					SackMethods.instance.doSackCleanup(player, "ONLINE");			

				} else {
					/*not cleaning on confirm*/
					sendMsg(player, "&aExpired Knapsacks confirmed, but still MAY be expired! Open them to remove expiry!");
					// The loss warning appears only when global expiry is off but auto-clean at
					// logout is on.
					if (!NotificationServices.getEventExpiryEnabled() && NotificationServices.getEventExpiryAutoCleanAtLogout()) {
						/*saftey check in config*/
						sendMsg(player, "&c\nLoss of Knapsacks and Contents MAY take place on logout if u don't open them!");
						sendMsg(player, "&B&c\nThis is your only warning!&r");
						
					}
					/*messages only, no removal*/
					/*cleanup expiry tasks if global expiry is on
					 * cancel only if it is on
					 * */
					if (NotificationServices.getEventExpiryEnabled()) {
						if (taskConsole) { doTaskConsoleMsg(player, "cleaning up");}
						
						// Kills this player's tasks first. The cancel call that follows is not
						// given a player, so it is not limited to this one.
						plugin.doPlayerKillTasks(player.getUniqueId().toString(), ChatColor.stripColor(player.getName()));
						plugin.cancelAllHouseKeepingTasks();

					}
					if(SoundEvents.areSoundsEnabled()) { 
						Sounds.instance.playSound(player, EventName.NOSEEKNAPSACK.getNodeName(), 10, 1);
					}	
				}
			} else {
				if (taskConsole){doTaskConsoleMsg(player, "issued;- no tasks detected");}
			}
		}
		return true;
	}

	/**
	 * Writes four INFO lines: player name with the addendum, this player's housekeeping-task
	 * value, the size of sackListingTask, and the size of houseKeepingTask.
	 */
	private void doTaskConsoleMsg(Player player, String addendum) {
		Knapsacks.logger.log(Level.INFO, 
				String.format("%s %s: %s...", "[Knapsacks]:", ChatColor.stripColor(player.getName()), addendum));
		Knapsacks.logger.log(Level.INFO, 
				String.format("%s player/house task  : %s", "[Knapsacks]:", plugin.getPlayerHouseKeepingTask(player.getUniqueId().toString())));
		Knapsacks.logger.log(Level.INFO, 
				String.format("%s sack/player tasks  : %s", "[Knapsacks]:", plugin.sackListingTask.size()));
		Knapsacks.logger.log(Level.INFO, 
				String.format("%s house tasks        : %s", "[Knapsacks]:", plugin.houseKeepingTask.size()));
	}
	/**
	 * Returns true, after sending messages, when the sender lacks the node; OnCommand above never
	 * calls it.
	 */
	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&4You don't have permission to that!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");	
			if(SoundEvents.areSoundsEnabled()) { 
				Sounds.instance.playSound(player, EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		}
		return false;
	}

}

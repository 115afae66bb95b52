/*
 * Handles the player's reply to an expired-Knapsack notice. The player must lack the
 * cleanup-override permission and pass exactly one argument that matches the configured expiry
 * clean command. The player must also have a stored housekeeping task value above zero. On a match
 * it either runs the sack cleanup at once or warns the player and, when expiry is enabled, stops
 * their tasks. With console task logging on, each step is also written to the log.
 */
package me.caltato.knapsacks.commands;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.system.SystemMethods;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Cleanup extends CommandHandler
{
	private Player actPlayer;
	/**
	 * Read once, when the instance is built, so this value stays fixed for the life of the object.
	 */
	private boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();

	public Cleanup(Knapsacks plugin) {
		super(plugin);
	}
	
	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		this.player = (Player)sender;
		actPlayer = (Player)sender;		
		String cmd=null;
		
		// Players with unlimited storage never have expired sacks to clean, so they are refused
		// before the arguments are looked at.
		if(plugin.hasPermission(actPlayer, Perms.CLEANUP_OVERRIDE.getNode())) {			
			sendMsg(actPlayer, "&4You have unlimted Knapsack storage. Access them or Use '/ks remove' to do your own cleaning!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), 10, 1);
			return true;
		}
		
		// Only the one-argument form does anything; any other count falls out of the switch and
		// returns true without a message.
		switch(args.length) {
			case 1:
				cmd = args[0];
				// Both tests must hold: the argument equals the configured command, ignoring case,
				// and the stored task value is above zero. A value of 0 lands in the else branch.
				if(cmd.equalsIgnoreCase(NotificationServices.getEventExpiryCleanCmd()) && 
						plugin.getPlayerHouseKeepingTask(actPlayer.getUniqueId().toString())>0) {
					if(NotificationServices.getEventExpiryCleanOnConfirm())
						SackMethods.instance.doSackCleanup(actPlayer,"ONLINE");
					else {
						sendMsg(actPlayer, "&aExpired Knapsacks confirmed, but still MAY be expired! Open them to remove expiry!");
						// The logout-loss warning is shown only when expiry is off but auto-clean
						// at logout is on.
						if(!NotificationServices.getEventExpiryEnabled() && NotificationServices.getEventExpiryAutoCleanAtLogout()) {
							sendMsg(actPlayer, "&c\nLoss of Knapsacks and Contents MAY take place on logout if u don't open them!");
							sendMsg(actPlayer, "&B&c\nThis is your only warning!&r");
						}
						if(NotificationServices.getEventExpiryEnabled()) {
							// Logged before the tasks are killed, so the console shows the task
							// counts as they were before cleanup.
							if(taskConsole) doTaskConsoleMsg(actPlayer,"cleaning up");
							SystemMethods.instance.doPlayerKillTasks(actPlayer.getUniqueId().toString(),ChatColor.stripColor(actPlayer.getName()));
							SystemMethods.instance.cancelAllHouseKeepingTasks();
						}
						if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(),10, 1);								
					}
				}
				else {
					if(taskConsole) doTaskConsoleMsg(actPlayer,"issued;- no tasks detected");
				}
		}
		return true;
	}
	/**
	 * Writes four log lines: the player and addendum, that player's housekeeping task value, and
	 * the sizes of the sack-listing and housekeeping task collections.
	 */
	private void doTaskConsoleMsg(Player player, String addendum) {
		Knapsacks.logger.log(Level.INFO, String.format("%s %s: %s...",			"[Knapsacks]:", ChatColor.stripColor(player.getName()), addendum));
		Knapsacks.logger.log(Level.INFO, String.format("%s player/house task  : %s","[Knapsacks]:", plugin.getPlayerHouseKeepingTask(player.getUniqueId().toString()) ));
		Knapsacks.logger.log(Level.INFO, String.format("%s sack/player tasks  : %s","[Knapsacks]:", plugin.sackListingTask.size()));
		Knapsacks.logger.log(Level.INFO, String.format("%s house tasks        : %s","[Knapsacks]:", plugin.houseKeepingTask.size()));
		
	}

	// 	checking permissions based off commands
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Returns true, after messages and a sound, when the node is missing; the sound uses
		// actPlayer, so OnCommand must set it first.
		if(!plugin.hasPermission((Player)sender, node)) {
			sendMsg("&4You don't have permission to that!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		return false;
	}
}

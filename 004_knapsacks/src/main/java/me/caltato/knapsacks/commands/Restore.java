/*
 * Restores a player's saved knapsacks on "getsacks": a console sender gets a console message and
 * nothing else happens. A player with a saved inventory is told and a SpawnSacks task is scheduled
 * on the server thread; otherwise the player hears there is nothing to restore. The console flag
 * is reset on every call and is what isInvalid reads to pick its reply.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.tasks.SpawnSacks;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Restore extends CommandHandler {
	public Restore(Knapsacks plugin) {
		super(plugin);
	}

	private boolean console;

	@Override
	protected Boolean OnCommand(CommandSender sender, String args[])
			throws InterruptedException   {
		this.sender = sender;
		console = false;

		// A sender that is not a player is treated as console, and only a player sender is cast to Player.
		if (!(sender instanceof Player)) {
			this.console = true;
		} else {
			this.player = (Player) sender;
		}

		if (this.console) {
			System.out
					.println("Can't restore players inventory from console... Must be done in-game!!");
			return true;
		}

		// Only a single argument matches, compared case-insensitively, so "GetSacks" works but
		// "getsacks extra" does not.
		if (args.length == 1 && args[0].equalsIgnoreCase("GETSACKS")) {
			if (InventoryManager.instance.hasSavedInventory(player)) {
				sendMsg(player, ChatColor.YELLOW + player.getName()
						+ ", restoring your saved Knapsacks...");

				// The 10L delay is in server ticks, about half a second at the normal 20 ticks per
				// second.
				plugin.getServer()
						.getScheduler()
						.scheduleSyncDelayedTask(plugin,
								new SpawnSacks(plugin, player), 10L);
			} else {
				sendMsg(player, ChatColor.GREEN
						+ "No Saved Knapsacks to Restore!");
			}
			return true;
		}
		// Any other argument shape ends here with no reply.
		return true;
	}

	/**
	 * Returns true whether or not the permission check passes; a message is sent only on a failed
	 * check.
	 */
	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			if (!this.console) {
				sendMsg("&cYou don't have permission for that!");
			} else {
				sendMsg("Usage: ' /ks getsacks '");
			}
		}
		return true;
	}

}

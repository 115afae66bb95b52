/*
 * Lets an in-game player restore saved Knapsacks: when the only argument is "getsacks" and the
 * player has a saved inventory, a SpawnSacks task is queued on the server's main thread after a
 * short delay. Console senders only get a printed refusal.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.tasks.SpawnSacks;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GetSacks extends CommandHandler {
	
	public GetSacks(Knapsacks plugin) {
		super(plugin);
	}

	private boolean console;

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args)
			throws InterruptedException {
		this.sender = sender;
		console = false;
		
		// Console is detected by the sender's name, not its type; any other sender is cast to
		// Player.
		if (sender.getName().equalsIgnoreCase("CONSOLE")) {
			console = true;
		}
		else {
			player = (Player) sender;
		}
		
		if (console) {
			System.out.println("Not allowed via console... in-game only");
			return true;
		}
		
		// Respawn the player's saved Knapsacks if they have a saved inventory
		if (args.length == 1 && args[0].equalsIgnoreCase("GETSACKS")) {
			if (InventoryManager.instance.hasSavedInventory(player)) {
				sendMsg(player, ChatColor.YELLOW + player.getName() + ", getting saved Knapsacks...");
				// The delay is 10 server ticks; the task is created with this player.
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new SpawnSacks(plugin, player),10);
			}
			else {
				sendMsg(player, ChatColor.GREEN + "You have no saved Knapsacks...");
			}
		}
		// True is returned on every path, even when the argument does not match.
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Returns true, meaning the command is refused, when the sender lacks the given permission
		// node.
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&cYou don't have permission for that!");
			return true;
		} else {
			return false;
		}
	}
}

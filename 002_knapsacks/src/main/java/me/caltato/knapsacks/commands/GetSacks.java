/*
 * Handles the in-game getsacks command. A player who is not in Creative mode and has a saved
 * inventory gets a SpawnSacks task scheduled to return their knapsacks. Console senders and
 * Creative-mode players are turned away with a message.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.tasks.SpawnSacks;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class GetSacks extends CommandHandler {
	
	public GetSacks(Knapsacks plugin) {
		super(plugin);
	}

	private boolean console;
	private Player actPlayer;
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws InterruptedException {
		this.sender = sender;
		console = false;
		// Any sender that isn't a player is treated as the server console. Every player is cast to
		// Player.
		if(!(sender instanceof Player))
			console = true;
		else {
			this.player = (Player) sender;
			actPlayer = (Player) sender;
		}
		// OnlyIn Game
		if(console) {
			System.out.println("Not allowed via console... in-game only");
			return true;
		}
		if(!console) {			
			if(this.actPlayer.getGameMode() == GameMode.CREATIVE) {
				sendMsg(this.actPlayer, "&cCan't while in Creative Mode");
				return true;
			}
		}
		// Only acts when the argument list is exactly the single word getsacks, in any case. Any
		// other arguments fall through to the final return without a message.
		if(args.length==1 && args[0].equalsIgnoreCase("GETSACKS")) {
			if(this.actPlayer.getGameMode() == GameMode.CREATIVE) {
				sendMsg(this.actPlayer, "&cNot allowed to Carry Knapsacks in Creative Mode!");
				return true;
			}
			if(InventoryManager.instance.hasSavedInventory(actPlayer)) {
				sendMsg(this.actPlayer, (ChatColor.YELLOW+actPlayer.getName()+", getting your saved Knapsacks..."));
				// The 10-tick delay means SpawnSacks runs later on the server's main thread
				// through the Bukkit scheduler, not inside this call. So the confirmation message
				// above reaches the player before the sacks are spawned.
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new SpawnSacks(plugin, actPlayer), 10L);
			}
			else
				sendMsg(this.actPlayer, (ChatColor.GREEN+"You don't have any saved Knapsacks..."));
		}
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Casts the sender to Player, so a caller must pass a player sender.
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&cYou don't have permission for that!");
			return true;
		}
		return false;
	}

}

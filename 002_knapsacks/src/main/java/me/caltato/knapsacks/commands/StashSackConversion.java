package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /ks sconvert: converts the lore of the player's stashed knapsacks.
 */
public class StashSackConversion extends CommandHandler {

	public StashSackConversion(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&cYou don't have permission for that!");
			return true;
		}
		return false;
	}
}

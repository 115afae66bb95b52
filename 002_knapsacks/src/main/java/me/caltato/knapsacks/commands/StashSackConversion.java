package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.system.SystemMethods;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /ks sconvert: converts the owner lore of the player's knapsacks stashed in chests to the
 * player's current name, then opens the last chest converted.
 */
public class StashSackConversion extends CommandHandler {

	public StashSackConversion(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		if (isInvalid(sender, Perms.CONSOLE_DEBUG.getNode())) return true;
		// As a debugger command, the last chest converted is opened afterwards.
		SystemMethods.instance.doStashedKnapsackLoreConversion((Player) sender, "DEBUGGER");
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&4You don't have permission for that!");
			return true;
		}
		return false;
	}
}

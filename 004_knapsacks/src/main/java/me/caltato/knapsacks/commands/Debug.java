/*
 * Handles the debug command, which flips the plugin-wide Knapsacks.debug flag and logs the new
 * state as ON or OFF. A sender named CONSOLE skips the permission check, and any other sender is
 * cast to Player and passed through isInvalid before anything changes.
 */
package me.caltato.knapsacks.commands;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Debug extends CommandHandler {
	private boolean console;

	public Debug(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws InterruptedException {

		this.sender = sender;

		console = false;

		if (sender.getName().equalsIgnoreCase("CONSOLE"))
			console = true;
		else
			player = (Player) sender;

		// Do they have basic perms?
		if (!console)
			if (isInvalid(sender, Perms.CONSOLE_DEBUG.getNode()))
				return true;

		// ks debug
		if (args.length == 1) {
			// Only the bare command with a single argument toggles the flag; extra arguments leave
			// it as it is.
			Knapsacks.debug = !Knapsacks.debug;
			Knapsacks.logger.log(Level.INFO, String.format("%s Debug Mode Toggled %s ", "[Knapsacks]:",
					(Knapsacks.debug ? "ON" : "OFF")));
		}

		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			if (!console)
				sendMsg("&cYou don't have permission for that;console only command!");
			else
				sendMsg("Use: 'ks debug' for this console only command");
		}
		return true;
	}

}

package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Stand-in for the Bukkit API: who runs a command, a player or the console. */
public interface CommandSender extends Permissible {
	void sendMessage(String message);

	void sendMessage(String[] messages);

	String getName();

	Server getServer();
}

package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API: a player known to the server, online or not. */
public interface OfflinePlayer {
	String getName();

	UUID getUniqueId();

	boolean isOnline();

	boolean isOp();

	Player getPlayer();
}

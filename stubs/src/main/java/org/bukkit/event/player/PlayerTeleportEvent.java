package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API: a player is teleported (the plug-in names only its causes). */
public class PlayerTeleportEvent extends PlayerMoveEvent {
	/** Stand-in for the Bukkit API: why a player is teleported. */
	public enum TeleportCause {
		ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, UNKNOWN
	}

	public PlayerTeleportEvent(Player player, Location to) {
		super(player, to);
	}
}

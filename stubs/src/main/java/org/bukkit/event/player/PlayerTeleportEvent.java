package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API: a player is teleported. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
	/** Stand-in for the Bukkit API: why a player is teleported. */
	public enum TeleportCause {
		ENDER_PEARL, COMMAND, PLUGIN, NETHER_PORTAL, END_PORTAL, UNKNOWN
	}

	private final TeleportCause cause;

	public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
		super(player, from, to);
		this.cause = cause;
	}

	public TeleportCause getCause() { return cause; }
}

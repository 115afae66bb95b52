package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API: a player moves from one place to another. */
public class PlayerMoveEvent extends PlayerEvent {
	private Location from;
	private Location to;

	public PlayerMoveEvent(Player player, Location from, Location to) {
		super(player);
		this.from = from;
		this.to = to;
	}

	public Location getFrom() { return from; }
	public void setFrom(Location from) { this.from = from; }
	public Location getTo() { return to; }
	public void setTo(Location to) { this.to = to; }
}

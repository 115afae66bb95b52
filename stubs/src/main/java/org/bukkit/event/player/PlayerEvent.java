package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** Stand-in for the Bukkit API: an event about one player (cancellable where the game lets it be). */
public abstract class PlayerEvent extends CancellableEvent {
	protected final Player player;

	protected PlayerEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() { return player; }
}

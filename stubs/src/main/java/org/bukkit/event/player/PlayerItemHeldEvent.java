package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API: a player selects another hotbar slot. */
public class PlayerItemHeldEvent extends PlayerEvent {
	private final int current;

	public PlayerItemHeldEvent(Player player, int current) {
		super(player);
		this.current = current;
	}

	public int getNewSlot() { return current; }
}

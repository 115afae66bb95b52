package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API: a player is about to pick up an item lying on the ground. */
public class PlayerPickupItemEvent extends PlayerEvent {
	private final Item item;
	private final int remaining;

	public PlayerPickupItemEvent(Player player, Item item, int remaining) {
		super(player);
		this.item = item;
		this.remaining = remaining;
	}

	public Item getItem() { return item; }
	public int getRemaining() { return remaining; }
}

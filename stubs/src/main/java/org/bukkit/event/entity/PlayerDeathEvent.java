package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API: a player died; the drops fall where the body lies. */
public class PlayerDeathEvent extends Event {
	private final Player player;
	private final List<ItemStack> drops;
	private String deathMessage;
	private boolean keepInventory;

	public PlayerDeathEvent(Player player, List<ItemStack> drops, String deathMessage) {
		this.player = player;
		this.drops = drops;
		this.deathMessage = deathMessage;
	}

	public Player getEntity() { return player; }
	public List<ItemStack> getDrops() { return drops; }
	public String getDeathMessage() { return deathMessage; }
	public void setDeathMessage(String message) { deathMessage = message; }
	public boolean getKeepInventory() { return keepInventory; }
	public void setKeepInventory(boolean keep) { keepInventory = keep; }
}

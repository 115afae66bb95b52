package org.bukkit.inventory;

/** Stand-in for the Bukkit API: what an inventory belongs to (a player or a container block). */
public interface InventoryHolder {
	Inventory getInventory();
}

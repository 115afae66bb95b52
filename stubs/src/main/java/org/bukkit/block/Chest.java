package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Stand-in for the Bukkit API: a chest block and its inventory. */
public interface Chest extends BlockState, InventoryHolder {
	Inventory getInventory();
}

package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API: the kinds of inventory. */
public enum InventoryType {
	CHEST, DISPENSER, DROPPER, FURNACE,
	WORKBENCH, CRAFTING, ENCHANTING, BREWING,
	PLAYER, CREATIVE, MERCHANT, ENDER_CHEST,
	ANVIL, BEACON, HOPPER;

	/** Stand-in for the Bukkit API: what a clicked slot is for. */
	public enum SlotType {
		RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
	}
}

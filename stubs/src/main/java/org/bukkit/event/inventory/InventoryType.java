package org.bukkit.event.inventory;

/** Stand-in for the Bukkit API: the kinds of inventory, with their default size and title. */
public enum InventoryType {
	CHEST(27, "Chest"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), FURNACE(3, "Furnace"),
	WORKBENCH(10, "Crafting"), CRAFTING(5, "Crafting"), ENCHANTING(1, "Enchanting"), BREWING(4, "Brewing"),
	PLAYER(36, "Player"), CREATIVE(9, "Creative"), MERCHANT(3, "Villager"), ENDER_CHEST(27, "Ender Chest"),
	ANVIL(3, "Repairing"), BEACON(1, "container.beacon"), HOPPER(5, "Item Hopper");

	/** Stand-in for the Bukkit API: what a clicked slot is for. */
	public enum SlotType {
		RESULT, CRAFTING, ARMOR, CONTAINER, QUICKBAR, OUTSIDE, FUEL
	}

	private final int size;
	private final String title;

	InventoryType(int size, String title) {
		this.size = size;
		this.title = title;
	}

	public int getDefaultSize() { return size; }
	public String getDefaultTitle() { return title; }
}

package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API: an item stack lying on the ground. */
public interface Item extends Entity {
	ItemStack getItemStack();

	void setItemStack(ItemStack stack);

	int getPickupDelay();

	void setPickupDelay(int delay);
}

package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** Stand-in for the Bukkit API: a player's 36 slots (0-8 the hotbar) and four armour slots. */
public interface PlayerInventory extends Inventory {
	ItemStack getItemInHand();

	void setItemInHand(ItemStack item);

	int getHeldItemSlot();

	void setHeldItemSlot(int slot);

	HumanEntity getHolder();
}

package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/**
 * Stand-in for the Bukkit API: an open window, a top inventory over the player's own. Raw slots
 * count the top inventory first, then the player's storage slots 9-35, then the hotbar 0-8.
 */
public class InventoryView {
	private final Inventory top;
	private final Inventory bottom;
	private final HumanEntity player;

	public InventoryView(Inventory top, Inventory bottom, HumanEntity player) {
		this.top = top;
		this.bottom = bottom;
		this.player = player;
	}

	public Inventory getTopInventory() { return top; }
	public Inventory getBottomInventory() { return bottom; }
	public HumanEntity getPlayer() { return player; }
	public InventoryType getType() { return top.getType(); }
	public String getTitle() { return top.getTitle(); }

	/** The player's own inventory (the 2x2 crafting grid on top) numbers its slots as the game does. */
	private boolean isOwnView() {
		return top.getType() == InventoryType.CRAFTING;
	}

	public int countSlots() {
		return isOwnView() ? 45 : top.getSize() + 36;
	}

	/** The inventory a raw slot belongs to; null for the armour slots 5-8 of the own view. */
	public Inventory getInventory(int rawSlot) {
		if (rawSlot < top.getSize()) return top;
		if (isOwnView() && rawSlot < 9) return null;
		return bottom;
	}

	public int convertSlot(int rawSlot) {
		if (rawSlot < top.getSize()) return rawSlot;
		if (isOwnView()) return (rawSlot >= 36) ? rawSlot - 36 : rawSlot;
		int slot = rawSlot - top.getSize();
		return (slot >= 27) ? slot - 27 : slot + 9;
	}

	public ItemStack getItem(int rawSlot) {
		Inventory inv = getInventory(rawSlot);
		return (inv == null) ? null : inv.getItem(convertSlot(rawSlot));
	}

	public void setItem(int rawSlot, ItemStack item) {
		Inventory inv = getInventory(rawSlot);
		if (inv != null) inv.setItem(convertSlot(rawSlot), item);
	}

	public ItemStack getCursor() {
		return player.getItemOnCursor();
	}

	public void setCursor(ItemStack item) {
		player.setItemOnCursor(item);
	}

	public void close() {
		player.closeInventory();
	}
}

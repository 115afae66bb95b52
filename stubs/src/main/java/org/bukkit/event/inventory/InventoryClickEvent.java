package org.bukkit.event.inventory;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API: a player clicks a raw slot of an open view. */
public class InventoryClickEvent extends InventoryEvent {
	private final SlotType slotType;
	private final int rawSlot;
	private final ClickType click;
	private final InventoryAction action;
	private final int hotbarKey;

	public InventoryClickEvent(InventoryView view, SlotType type, int rawSlot, ClickType click, InventoryAction action) {
		this(view, type, rawSlot, click, action, -1);
	}

	public InventoryClickEvent(InventoryView view, SlotType type, int rawSlot, ClickType click, InventoryAction action, int key) {
		super(view);
		this.slotType = type;
		this.rawSlot = rawSlot;
		this.click = click;
		this.action = action;
		this.hotbarKey = key;
	}

	public HumanEntity getWhoClicked() { return view.getPlayer(); }
	public SlotType getSlotType() { return slotType; }
	public int getRawSlot() { return rawSlot; }
	public int getSlot() { return (rawSlot < 0) ? rawSlot : view.convertSlot(rawSlot); }
	public ClickType getClick() { return click; }
	public InventoryAction getAction() { return action; }
	public int getHotbarButton() { return hotbarKey; }
	public boolean isShiftClick() { return click.isShiftClick(); }
	public boolean isRightClick() { return click.isRightClick(); }
	/**
	 * Unlike Bukkit, this stub has no setCurrentItem, so a listener cannot replace the clicked
	 * stack.
	 */
	public ItemStack getCursor() { return view.getCursor(); }

	/** An empty slot of the view gives an AIR stack; only a click outside the window gives null. */
	public ItemStack getCurrentItem() {
		// Here a negative raw slot means outside the window; Bukkit checks for the OUTSIDE slot
		// type instead.
		if (rawSlot < 0) return null;
		ItemStack item = view.getItem(rawSlot);
		return (item == null) ? new ItemStack(Material.AIR, 0) : item;
	}
}

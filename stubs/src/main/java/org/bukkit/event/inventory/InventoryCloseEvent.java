package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API: a player closes an inventory view. */
public class InventoryCloseEvent extends InventoryEvent {
	public InventoryCloseEvent(InventoryView view) {
		super(view);
	}

	public HumanEntity getPlayer() { return view.getPlayer(); }
}

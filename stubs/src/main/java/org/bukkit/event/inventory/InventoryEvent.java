package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Stand-in for the Bukkit API: an event about an open inventory view. */
public abstract class InventoryEvent extends CancellableEvent {
	/**
	 * Here even a close event can be cancelled, unlike in Bukkit.
	 */
	protected final InventoryView view;

	protected InventoryEvent(InventoryView view) {
		this.view = view;
	}

	public InventoryView getView() { return view; }
	public Inventory getInventory() { return view.getTopInventory(); }
	public List<HumanEntity> getViewers() { return view.getTopInventory().getViewers(); }
}

package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Stand-in for the Bukkit API: numbered slots of item stacks. */
public interface Inventory extends Iterable<ItemStack> {
	ListIterator<ItemStack> iterator();

	/** Starts at the slot index. */
	ListIterator<ItemStack> iterator(int index);

	int getSize();

	String getName();

	String getTitle();

	InventoryType getType();

	InventoryHolder getHolder();

	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	ItemStack[] getContents();

	void setContents(ItemStack[] items);

	/**
	 * Bukkit pairs this with removeItem, which this stub leaves out.
	 */
	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	int firstEmpty();

	boolean contains(Material material);

	boolean contains(ItemStack item);

	void remove(ItemStack item);

	void clear();

	void clear(int index);

	List<HumanEntity> getViewers();
}

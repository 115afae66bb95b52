/*
 * Pulls knapsack items out of a dead player's drops and holds them by player UUID until respawn.
 * saveInventory runs on death, then hasSavedInventory and loadSavedInventory on respawn, and
 * clearSavedInventory once the items are given back. All of them share the one map behind the
 * static instance.
 */
package me.caltato.knapsacks.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import me.caltato.knapsacks.Knapsacks;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

public class InventoryManager {

	private static Knapsacks plugin;
	// store player inventory knapsacks lists during respawn
	private HashMap<UUID, ItemStack[]> plInvSacks;

	// Constructor should be private
	private InventoryManager(Knapsacks plugin) {
		InventoryManager.plugin = plugin;
		this.plInvSacks = new HashMap<>();
	}
	/**
	 * The constructor is private, so this field is the only instance the shown code creates.
	 */
	public static InventoryManager instance = new InventoryManager(plugin);

	// get the players list of inventory knapsacks and store them
	public void saveInventory(Player player, PlayerDeathEvent event) throws Exception {
		ArrayList<ItemStack> keepSacks = new ArrayList<>();

		try {
			Iterator<org.bukkit.inventory.ItemStack> iterator = event.getDrops().iterator();
			while (iterator.hasNext()) {
				ItemStack current = iterator.next();
				// An item is kept when its first lore line contains "Knapsack~". It is removed
				// through the iterator so it no longer drops on the ground, and removing it this
				// way does not break the loop.
				if ( (current).hasItemMeta()
						&& (current).getItemMeta().hasLore()
						&& (current).getItemMeta().getLore() != null
						&& (current).getItemMeta().getLore().get(0).contains("Knapsack~") ) {
					iterator.remove();
					keepSacks.add(current);
				}
			}
		} catch (NullPointerException np) {
			System.out.println(np + "\n" + np.getMessage());
		}
		// The array is stored even when it is empty, so hasSavedInventory is true after any death.
		// A second death before clearing replaces the earlier entry, and items collected before a
		// caught NullPointerException are still saved.
		ItemStack[] sacks = keepSacks.toArray(new ItemStack[keepSacks.size()]);
		this.plInvSacks.put(player.getUniqueId(), sacks);

		keepSacks.clear();
	}

	public boolean hasSavedInventory(Player player) {
		return this.plInvSacks.containsKey(player.getUniqueId());
	}

	/**
	 * Returns null when nothing was saved under the player's UUID.
	 */
	public ItemStack[] loadSavedInventory(Player player) {
		return this.plInvSacks.get(player.getUniqueId());
	}

	public void clearSavedInventory(Player player) {
		this.plInvSacks.remove(player.getUniqueId());
	}

	@SuppressWarnings("unused")
	private void displayInventorySacks(Player player) {
		if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
		for (UUID saved: this.plInvSacks.keySet()) {
			if (saved == player.getUniqueId()) {
				for (ItemStack item: this.plInvSacks.get(saved)) {
					if (Knapsacks.debug) System.out.println("item: " + item.toString());
				}
			}
		}
		if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
	}

}

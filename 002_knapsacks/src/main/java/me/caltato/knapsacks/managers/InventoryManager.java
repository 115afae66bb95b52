/*
 * Keeps per-player copies of knapsack items across death or removal, and scans player and knapsack
 * inventories to separate knapsacks from ordinary items. Most scans treat a stack as a knapsack
 * when SackMethods.hasKnapsackLore accepts it and its first lore line contains "Knapsack~" or its
 * display name contains "Crafted Knapsack<". The colour-stripped first lore line serves as the
 * sack name handed to SackData. The save methods fill the savedKnapsacks map keyed by player UUID,
 * and hasSavedInventory, loadSavedInventory and clearSavedInventory read and drop that entry, so a
 * save has to come before a load. The remaining methods build slot arrays for knapsack contents,
 * place stashed sacks in the final slots, test fullness and free space, compare stacks and decide
 * whether a hotbar swap is permitted.
 */
package me.caltato.knapsacks.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.UUID;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;

import org.bukkit.ChatColor;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

@SuppressWarnings("deprecation")
public class InventoryManager {

	/**
	 * One array of knapsack stacks per player UUID; each save call overwrites the previous entry
	 * for that player rather than merging with it.
	 */
	private HashMap<UUID, ItemStack[]> savedKnapsacks;
	/**
	 * Static, so whichever constructor call ran last supplies the plugin used for config lookups
	 * and permission checks by every instance.
	 */
	private static Knapsacks plugin;
	
	/**
	 * Built during class initialization, before the static plugin field has been assigned; because
	 * that field is shared, a later constructor call sets the plugin this instance uses too.
	 */
	public static InventoryManager instance = new InventoryManager(InventoryManager.plugin);
	
	public InventoryManager(Knapsacks plugin) {
		InventoryManager.plugin = plugin;
		this.savedKnapsacks = new HashMap<>();
	}
	
	
	/**
	 * Death path that keeps knapsacks out of the world: qualifying sacks are removed from the
	 * event's drop list and stored for the player, and each one gets today's drop date in
	 * SackData.
	 */
	public void saveInventory(Player player, PlayerDeathEvent event) throws Exception {
		ArrayList<ItemStack> keepSacks = new ArrayList<>();
		
		try {
			
			Iterator<ItemStack> drops = event.getDrops().iterator();
			
			while ( drops.hasNext() ) {
				ItemStack current = drops.next();
				
				// hasKnapsackLore is checked first, then the first lore line must also contain
				// "Knapsack~"; a stack that passes only the first test still drops normally.
				if ( (current != null) && SackMethods.instance.hasKnapsackLore(player, current)) {
					
					if ( current.hasItemMeta() && current.getItemMeta().hasLore() 
							&& current.getItemMeta().getLore() != null 
							&& current.getItemMeta().getLore().get(0).contains("Knapsack~")) {
						
						// Removing through the iterator edits the event's drop list in place,
						// which is why these stacks are not spawned on death.
						drops.remove();
						keepSacks.add(current);
						SackData.instance.setKnapsackDropDate(player.getUniqueId().toString(), ChatColor.stripColor(current.getItemMeta().getLore().get(0)), Utils.formatDate());	
					}
				}
			}
		}
		catch ( NullPointerException np ) {
			// A NullPointerException ends the scan early, but the sacks collected before it are
			// still stored below.
			System.out.println(np + "\n" + np.getMessage());
			np.printStackTrace();
		}
		
		// Stores an empty array when no sack was found, so hasSavedInventory still reports true
		// after any death save.
		ItemStack[] sacks = keepSacks.toArray(new ItemStack[keepSacks.size()]);
		this.savedKnapsacks.put(player.getUniqueId(), sacks);
		keepSacks.clear();
	}
	
	
	/**
	 * Alternative death path: each qualifying sack is dropped at the player's location by this
	 * method with a configured pickup delay and taken out of the event drops, so it is not dropped
	 * twice. Unlike the other death save, the stack must also have a display name.
	 */
	public void saveKnapsacksWithDropDate(Player player, PlayerDeathEvent event) throws Exception {
		
		int delay = InventoryManager.plugin.getConfig().getInt("Config.KnapsackDrops.PickupDelay");
		
		// Out-of-range config values are replaced rather than clamped to the bound: -5 becomes 500
		// and 45000 becomes 1000, while 30000 passes through unchanged.
		if ( delay < 0 ) {
			delay = 500;
		}
		
		if ( delay > 30000 ) {
			delay = 1000;
		}
		
		try {
			
			Iterator<ItemStack> drops = event.getDrops().iterator();
			
			while ( drops.hasNext() ) {
				ItemStack current = drops.next();
				
				if ( (current != null) && SackMethods.instance.hasKnapsackLore(player, current)) {
					
					if ( (current.hasItemMeta() && current.getItemMeta().hasDisplayName()) 
							&& current.getItemMeta().hasLore() 
							&& current.getItemMeta().getLore() != null 
							&& current.getItemMeta().getLore().get(0).contains("Knapsack~")) {
						
						// Colour codes are stripped so the name matches the key SackData records
						// the drop date under.
						String sack = ChatColor.stripColor(current.getItemMeta().getLore().get(0));
						SackData.instance.setKnapsackDropDate(player.getUniqueId().toString(), sack, Utils.formatDate());
						
						// drop the sack ourselves with a pickup delay
						Item dropped = player.getWorld().dropItemNaturally(player.getLocation(), current);
						dropped.setItemStack(current);
						// Bukkit measures the pickup delay in ticks, so the default of 500 is 25
						// seconds at 20 ticks per second.
						dropped.setPickupDelay(delay);
						
						// remove it from the killed player's drops
						drops.remove();
					}
				}
			}
		}
		catch ( NullPointerException np ) {
			System.out.println(np + "\n" + np.getMessage());
			np.printStackTrace();
		}
	}
	
	
	/**
	 * Collects every knapsack in the player's inventory into the saved map, optionally taking them
	 * out of the inventory and recording a drop date. Unlike the death paths, a stack also
	 * qualifies through a crafted display name even if its first lore line lacks "Knapsack~".
	 */
	public void saveInventory(Player player, boolean removeFromPlayer, boolean addDropDays) {
		ArrayList<ItemStack> keepSacks = new ArrayList<>();
	
		String crafted = "Crafted Knapsack<";
		
		try {
			
			Iterator<ItemStack> sacks = player.getInventory().iterator();
			
			while ( sacks.hasNext() ) {
				ItemStack current = sacks.next();
				
				if ( (current != null) && SackMethods.instance.hasKnapsackLore(player, current) ) {
					
					if ( (current.hasItemMeta() && current.getItemMeta().hasDisplayName()) 
						&& (current.getItemMeta().hasLore()) 
						&& (current.getItemMeta().getLore() != null) 
							&& (current.getItemMeta().getLore().get(0).contains("Knapsack~") 
								|| current.getItemMeta().getDisplayName().contains(crafted)) ) {		
						keepSacks.add(current);
						
						if ( removeFromPlayer ) {
							// Removal happens during the same pass, so the collected list and the
							// inventory change together.
							player.getInventory().remove(current);
						}
						
						if ( addDropDays ) {
							// The drop date is keyed by the colour-stripped first lore line, even
							// for sacks accepted only by their crafted display name.
							SackData.instance.setKnapsackDropDate(player.getUniqueId().toString(), ChatColor.stripColor(current.getItemMeta().getLore().get(0)), Utils.formatDate());
						}
					}
				}
			}
		}
		catch ( NullPointerException np ) {
			System.out.println(np + "\n" + np.getMessage());
			np.printStackTrace();
		}
		
		ItemStack[] sacks = keepSacks.toArray(new ItemStack[keepSacks.size()]);
		this.savedKnapsacks.put(player.getUniqueId(), sacks);
		keepSacks.clear();
		
		// The client is resynchronised only when stacks were actually taken away.
		if ( removeFromPlayer ) {
			player.updateInventory();
		}
	}
	
	
	/**
	 * Returns every non-null inventory stack except knapsacks identified by lore or crafted name,
	 * optionally keeping the one named sack. Stacks whose material is a knapsack material skip the
	 * lore test entirely, so they are always returned.
	 */
	@Deprecated
	public ItemStack[] getPlayerInvExcludeSacks(Player player, String knapsack, boolean includeKnapsack) {
		ArrayList<ItemStack> inv = new ArrayList<>();
		
		String crafted = "Crafted Knapsack<";
		
		try {
			
			Iterator<ItemStack> noSacks  = player.getInventory().iterator();
			
			while ( noSacks.hasNext() ) {
				ItemStack current = noSacks.next();
				boolean addCurrent = true;
	
				// Only non-knapsack materials reach the lore check; for knapsack materials
				// addCurrent stays true.
				if ( (current != null) && !SackItems.isItemOfMaterialKnapsack(current.getType()) ) {
					
					if ( current.hasItemMeta() && current.getItemMeta().hasLore() && (current.getItemMeta().getLore() != null) ) {
						
						// knapsacks are left out of the list
						if ( current.getItemMeta().getLore().get(0).contains("Knapsack~") 
								|| (current.getItemMeta().hasDisplayName() && current.getItemMeta().getDisplayName().contains(crafted))) {
							addCurrent = false;
							
							// unless it is the given knapsack and it is to be included
							
							if ( includeKnapsack && knapsack != null && !knapsack.isEmpty() ) {
								
								// The full first lore line, colour codes included, is compared
								// case-insensitively with the requested name.
								if ( current.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack) ) {
									addCurrent = true;
								}
							}
						}
					}
				}
				
				// Null slots are dropped, so positions in the returned array do not match
				// inventory slot numbers.
				if ( (current != null) && addCurrent ) {
					inv.add(current);
				}
			}
		}
		
		catch ( NullPointerException np ) {
			System.out.println(np + "\n" + np.getMessage());
			np.printStackTrace();
		}
		
		ItemStack[] noSacks = inv.toArray(new ItemStack[inv.size()]);
		inv.clear();
		
		return noSacks;
	}
	
	
	/**
	 * Selects knapsacks from the player's inventory in three modes. With allSacks false only the
	 * sack whose first lore line equals knapsack (case-insensitive) is returned. With allSacks
	 * true every sack is returned. With allSacks and exclude both true, every sack except the
	 * named one is returned.
	 */
	public ItemStack[] getPlayerInvSacks(Player player, String knapsack, boolean allSacks, boolean exclude) {
		ArrayList<ItemStack> inv = new ArrayList<>();
		
		String crafted = "Crafted Knapsack<";
		
		try {
			
			Iterator<ItemStack> sacks  = player.getInventory().iterator();
			
			while ( sacks.hasNext() ) {
				ItemStack current = sacks.next();
				boolean addCurrent = false;
	
				if ( (current != null) && SackMethods.instance.hasKnapsackLore(player, current) ) {
					
					if ( current.hasItemMeta() && (current.getItemMeta().hasDisplayName() && current.getItemMeta().hasLore()) 
								&& current.getItemMeta().getLore() != null ) {
						
						if ( Knapsacks.debug ) System.out.println("getPlayerInvSacks: pl: " + ChatColor.stripColor(player.getName()) + ", lore[0]: " + current.getItemMeta().getLore().get(0));
						
						if ( current.getItemMeta().getLore().get(0).contains("Knapsack~") || current.getItemMeta().getDisplayName().contains(crafted)) {
								
							// A null or empty name matches nothing here, so in single-sack mode
							// the result is then an empty array.
							if ( !allSacks && current.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack) ) {
								
								if ( knapsack != null && !knapsack.isEmpty() ) {
									addCurrent = true;
								}
							}
							else if ( allSacks ) {
								addCurrent = true;
								
								// In all-sacks mode the exclusion applies only when a non-empty
								// name is supplied; a null name leaves every sack included.
								if ( exclude && current.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack) ) {
									
									if ( knapsack != null && !knapsack.isEmpty() ) {
										addCurrent = false;
									}
								}
							}
						}
					}
				}
				
				if ( (current != null) && addCurrent ) {
					inv.add(current);
				}
			}
		}
		catch ( NullPointerException np ) {
			// Logs the arguments for diagnosis; the sacks gathered before the failure are still
			// returned.
			System.out.println(np + "\n" + np.getMessage());
			np.printStackTrace();
			System.out.println("-----------------------------------------------------");
			System.out.println("getPlayerInvSacks_Crash: _player: " + ChatColor.stripColor(player.getName()) + ", w/Knapsack: " + knapsack + ", allSacks: " + allSacks + ", exclude: " + exclude);
			System.out.println("-----------------------------------------------------");
		}
		
		ItemStack[] sacks = inv.toArray(new ItemStack[inv.size()]);
		inv.clear();
		
		return sacks;
	}
	
	
	/**
	 * Returns a copy the same length as sackInv with knapsacks and empty slots both set to null,
	 * so the remaining items keep their slot positions: [dirt, sack, null] becomes [dirt, null,
	 * null]. An empty input returns null, not an empty array.
	 */
	public ItemStack[] getKnapsackInvNoSacks(Player player, ItemStack[] sackInv) {
		ArrayList<ItemStack> inv = new ArrayList<>();
		
		if ( sackInv.length <= 0 ) return null;
		
		for (ItemStack stack : sackInv) {
			
			if ( stack != null ) {
				
				if ( !SackMethods.instance.hasKnapsackLore(player, stack) ) {
					inv.add(stack);
				}
				else inv.add(null);
			}
			else inv.add(null);
		}
		
		// The output length always equals sackInv.length because every element adds exactly one
		// entry.
		ItemStack[] noSackInv = inv.toArray(new ItemStack[inv.size()]);
		inv.clear();
		
		return noSackInv;
	}
	
	
	/**
	 * Lists the knapsacks stashed inside a sack's contents, leaving out the sack named by knapsack
	 * itself, whose first lore line is compared case-insensitively. An empty input returns null.
	 */
	public ItemStack[] getKnapsackStashedSackOfInvSack(Player player, String knapsack, ItemStack[] sackInv) {
		ArrayList<ItemStack> sacks = new ArrayList<>();
		
		if ( sackInv.length <= 0 ) return null;
		
		for (ItemStack stack : sackInv) {
			
			if ( (stack != null) && SackMethods.instance.hasKnapsackLore(player, stack) ) {
				
				// Only stacks with lore are considered, so a lore-less stack accepted by
				// hasKnapsackLore is skipped.
				if ( stack.hasItemMeta() && stack.getItemMeta().hasLore() 
						&& !stack.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack) ) {

					sacks.add(stack);
				}
			}
		}
		
		ItemStack[] stashedSacks = sacks.toArray(new ItemStack[sacks.size()]);
		sacks.clear();
		
		return stashedSacks;
	}
	
	
	public boolean hasSavedInventory(Player player) {
		return this.savedKnapsacks.containsKey(player.getUniqueId());
	}
	
	
	/**
	 * Returns null when no save exists for the player, so callers should test hasSavedInventory
	 * first.
	 */
	public ItemStack[] loadSavedInventory(Player player) {
		return this.savedKnapsacks.get(player.getUniqueId());
	}
	
	
	public void clearSavedInventory(Player player) {
		this.savedKnapsacks.remove(player.getUniqueId());
	}
	
	
	@SuppressWarnings("unused")
	private void displayInventorySacks(Player player) {
		
		if ( Knapsacks.debug ) System.out.println("-----------------------------------------------------");
		
		for ( UUID saved : this.savedKnapsacks.keySet() ) {
			
			if ( saved == player.getUniqueId() ) {
				
				for (ItemStack item : this.savedKnapsacks.get(saved)) {
					if ( Knapsacks.debug ) System.out.println("item: " + item.toString());
				}
			}
		}
		
		if ( Knapsacks.debug ) System.out.println("-----------------------------------------------------");
	}
	
	
	/**
	 * Reports full only when the count of full stacks reaches the inventory size, so any empty
	 * slot or partial stack makes it false. A full stack that is the same object as testStack
	 * counts as having room. Example: 9 slots all holding 64 of 64, one of them testStack, gives
	 * full = 8 and returns false.
	 */
	public boolean inventoryFull(Inventory inv, ItemStack testStack) {
		boolean invFull = false;
		
		int full = 0;
		int notFull = 0;
		
		for (ItemStack stacks : inv) {
			
			if ( stacks != null ) {
				
				if ( stacks.getAmount() < stacks.getMaxStackSize() ) {
					if ( Knapsacks.debug ) { System.out.println("NOT full-stacks: " + stacks); }
					
					invFull = false;
					notFull++;
				}
				else {
					if ( Knapsacks.debug ) { System.out.println("full-stacks: " + stacks); }
					
					if ( testStack != null && stacks == testStack ) {
						invFull = false;
						notFull++;
					}
					else { 
						invFull = true;
						full++;
					}
			 	}
			}
			else {
				notFull++;
			}
		}
		
		// Only this final comparison decides the result; the per-slot assignments above are
		// replaced here.
		if ( full >= inv.getSize() ) {
			invFull = true;
		}
		else invFull = false;
	
		if ( Knapsacks.debug ) System.out.println("full : " + full + ", notFull: " + notFull + ", invSize: " + inv.getSize() + ", invFULL= " + invFull);
		
		return invFull;
	}
	
	
	/**
	 * Counts occupied against null slots: a 27-slot inventory with 5 stacks returns 5 when getFull
	 * is true and 22 otherwise.
	 */
	public int getNumberOfSlotsFullOrEmpty(Inventory inv, boolean getFull) {
		
		int notEmpty = 0;
		int empty = 0;
		
		for (ItemStack stacks : inv) {
			
			if ( stacks != null ) {
				notEmpty++;
			}
			else empty++;
		}
		
		if ( Knapsacks.debug ) System.out.println("notEmpty : " + notEmpty + ", empty: " + empty + ", invSize: " + inv.getSize());
		
		return ( getFull ? notEmpty : empty );
	}
	
	
	/**
	 * Array form of the fullness test, without a stack to exempt: it returns true only if every
	 * element is a stack at its maximum size. An empty array gives 0 >= 0 and so returns true.
	 */
	public boolean inventoryFull(ItemStack[] inv) {
		boolean invFull = false;
		
		int full = 0;
		int notFull = 0;
		
		for (ItemStack stack: inv) {
			
			if ( stack != null ) {
				
				if ( stack.getAmount() < stack.getMaxStackSize() ) {
					
					if ( Knapsacks.debug ) { System.out.println("NOT full-stacks: " + stack); }
					
					invFull = false;
					notFull++;
				}
				else {
					if ( Knapsacks.debug ) { System.out.println("full-stacks: " + stack); }
					
					invFull = true;
					full++;
				}
			}
			else {
				notFull++;
			}
		}
		
		if ( full >= inv.length ) {
			invFull = true;
		}
		else invFull = false;
	
		if ( Knapsacks.debug ) System.out.println("full : " + full + ", notFull: " + notFull + ", invSize: " + inv.length + ", invFULL= " + invFull);
		
		return invFull;
	}
	
	
	/**
	 * Builds a new sack content array of the sack's recorded size, keeping ordinary items in their
	 * slots and placing the stashed sacks in the final stashedSacks.length slots. sackInv must
	 * have at least size elements, because slots 0 to size-1 are read directly. An empty sackInv
	 * returns an all-null array.
	 */
	public ItemStack[] relocateStashesToSackEnd(Player player, String knapsack, String knapsackOwner, ItemStack[] sackInv, ItemStack[] stashedSacks) {
		// Size comes from SackData for the owner's UUID, not the opening player's, so the array
		// matches the stored sack.
		int size = SackData.instance.getKnapsackSize(SackData.instance.getSackOwnerUUID(knapsackOwner), knapsack);
		ItemStack[] newSackInv = new ItemStack[size];
		int slot = 0;
		int slots = 0;
		int stashed = 0;
		
		if ( sackInv.length > 0 ) {
			
			// copy the non-knapsack items, counting the used slots
			
			if ( Knapsacks.debug ) System.out.println("---- S T A S H  R E L O C A T I N G ----");
			if ( Knapsacks.debug ) System.out.println("pl: " + ChatColor.stripColor(player.getName()) + ", knapsack: " + knapsack + ", sackInv.length: " + sackInv.length + ", size: " + size);
			
			// The first pass copies only non-knapsack items; knapsacks in sackInv are left out
			// here and re-added from stashedSacks.
			for(slot = 0; slot < size; slot++) {

				if ( Knapsacks.debug ) System.out.println("@slot: " + slot + ", sackInv[slot]_contains: " + sackInv[slot] + ", slots: " + slots);
				
				if ( (sackInv[slot] != null) && !SackMethods.instance.hasKnapsackLore(player, sackInv[slot]) ) {
					if ( Knapsacks.debug ) System.out.println("add " + sackInv[slot] + " from [" + slot + "] to newSackInv[" + slot + "]");
					
					newSackInv[slot] = sackInv[slot];
					slots++;
				}
			}
			
			if ( Knapsacks.debug ) System.out.println("------slots: " + slots + "------" + ", slots <= (" + size + " - " + stashedSacks.length + "= " + (size-stashedSacks.length) + ")");
			
			// The shuffle runs only when the ordinary items fit in the slots before the reserved
			// tail; otherwise the stashes are written straight into the tail slots.
			if ( stashedSacks.length > 0 && slots <= (size-stashedSacks.length) ) {
				
				for(slot = (size - stashedSacks.length); slot < size; slot++) {

					if ( (sackInv[slot] != null) && !SackMethods.instance.hasKnapsackLore(player, sackInv[slot]) ) {
						
						// Example: size 9, two stashes, item A in slot 7 and slot 8 empty. For
						// slot 7 the search walks down from slot 6 to the first empty slot, say 5,
						// moves A there and puts the first stash in slot 7. Slot 8 then takes the
						// second stash directly.
						for(int swapSlot = slot-1; (swapSlot >= 0) && (swapSlot < size); swapSlot--) {
							if ( Knapsacks.debug ) System.out.println("--slot: " + slot + ");- swapSlot[" + swapSlot + "] - " + newSackInv[swapSlot]);
							
							if ( newSackInv[swapSlot] == null ) {							
								System.out.println("--relocate: " + sackInv[slot] + "@slot[" + slot + "] to empty slot: " + swapSlot + " for a stash");
								
								newSackInv[swapSlot] = sackInv[slot];
								newSackInv[slot] = stashedSacks[stashed];
								stashed++;
								break;
							}
						}
						
					}
					else { 
						// else just put it there because it is free
						if ( Knapsacks.debug ) System.out.println("--put " + stashedSacks[stashed] + " to newSackInv[" + slot + "]");
						
						// stashed advances once per reserved slot, so across the loop it runs from
						// 0 to stashedSacks.length - 1.
						newSackInv[slot] = stashedSacks[stashed];
						stashed++;
					}
				}
			}	
			else {
				// put the stashes straight into the last slots
				
				for(slot = (size - stashedSacks.length); slot < size; slot++) {
					if ( Knapsacks.debug ) System.out.println("in_pos:--put " + stashedSacks[stashed] + " to newSackInv[" + slot + "]");
					
					// The tail slots are assigned without checking what the first pass copied into
					// them.
					newSackInv[slot] = stashedSacks[stashed];	
					stashed++;
				}
			}
			
			if ( Knapsacks.debug ) System.out.println("-----------------------------------------------------");
		}
		
		return newSackInv;
	}
	
	
	/**
	 * Builds the knapsack contents when it is closed while in sack mode,
	 * leaving out knapsacks and filler items.
	 */
	
	public ItemStack[] doKnapsackCloseWhileInSackMode(Player player, ItemStack[] playerSackInv, int openSize, String knapsack, Inventory knapsackInv) {
		// invArray always has openSize slots; if playerSackInv is empty it is returned with every
		// slot null.
		ItemStack[] invArray = new ItemStack[openSize];
		
		if ( playerSackInv.length > 0 ) {
			String uuid = player.getUniqueId().toString();
			
			// The first pass covers at most the 36 storage slots of a player inventory, even when
			// the open view is larger.
			int loopSize = ( openSize > 36 ? 36 : openSize );
			int slot = 0;
			int slots = 0;
			
			ItemStack[] sackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
			ItemStack[] stashedSacks = InventoryManager.instance.getKnapsackStashedSackOfInvSack(player, knapsack, sackInv);
			
			if ( Knapsacks.debug ) System.out.println("---- SACK CLOSE WHILE IN SACK MODE ----");
			if ( Knapsacks.debug ) System.out.println("pl: " + ChatColor.stripColor(player.getName()));
			
			// The last stashedSacks.length slots of that range are left out of the copy; stashed
			// sacks are read from the stored sack contents for the player's own UUID.
			for (slot = 0; slot < (loopSize - stashedSacks.length); slot++) {
				
				if ( (playerSackInv[slot] != null) && (playerSackInv[slot].getAmount() > 0) 
						&& !SackMethods.instance.hasKnapsackLore(player, playerSackInv[slot]) ) {
					
					if ( Knapsacks.debug ) System.out.println("pl2SackInv-PL[" + slot + "] = " + playerSackInv[slot] + ", openSize: " + openSize);
					
					invArray[slot] = playerSackInv[slot];
					slots++;
				}
			}
			
			// take the stashed sacks into account
			
			if ( (slots < (loopSize - stashedSacks.length)) && (stashedSacks.length > 0) ) {
				// Adds the stash count to the copied-item count. Example: 10 items copied with 2
				// stashes gives slots = 12. The value only decides whether the pass below runs.
				slot = (slots + stashedSacks.length);
				
				if ( Knapsacks.debug ) System.out.println("pl2SackInv-ST-bump slot by: " + stashedSacks.length + ", for stashe(s) - slot: " + slot);
				
				slots = slot;
			}
			
			ItemStack[] remainingInv = knapsackInv.getContents();
			
			if ( slots < openSize ) {
				
				// skip filler items
				ItemInfo filler = SackLinkMethods.instance.getFillerItemInfo();
				int subId = SackLinkMethods.instance.getFillerSubId();
				
				// Example: openSize 54 gives loopSize 36 and remaining 54, so slots 35 to 53 are
				// read from the open inventory. openSize 27 gives 27 for both, so only slot 26 is
				// read.
				int remaining = ( openSize > 36 ? openSize : loopSize );
				
				for(slot = (loopSize - 1); slot < remaining; slot++) {
					
					// Any stack whose durability equals the filler sub-id is skipped, whatever its
					// material, so the sub-id check does most of the filtering.
					if ( (remainingInv[slot] != null) && (remainingInv[slot] != filler.toStack()) 
							&& remainingInv[slot].getDurability() != subId) {
						if ( Knapsacks.debug ) System.out.println("pl2SackInv-REM[" + slot + "] = " + remainingInv[slot]);
						
						invArray[slot] = remainingInv[slot];
					}
				}
			}
		}
		
		if ( Knapsacks.debug ) System.out.println("-----------------------------------------------------");
		
		return invArray;	
	}
	
	
	/**
	 * Decides whether the hotbar item in slot hotBarBut may be swapped into an open knapsack view,
	 * sending the player a message for most refusals. Knapsack items are checked for lore, crafted
	 * status, being the open sack and stash permissions; other items are checked against the
	 * blacklists and world rules. An empty slot, or an index of 9 or more, returns true.
	 */
	public boolean isHotBarSwapAllowed(Player player, int hotBarBut, String openKnapsack, int eventSize) {
		boolean allowHotBarSwap = true; 
		
		boolean hasStashPerm = plugin.hasPermission(player, Perms.STASH_SACKS.getNode());
		boolean hasStashOtherPerm = plugin.hasPermission(player, Perms.STASH_SACKS_OTHER.getNode());
		
		String noStashMsg = ChatColor.RED + "No permission to stash Knapsacks";
		String noStashCraftedMsg = ChatColor.RED + "Server forbids Stashing Crafted Knapsacks!";
		String noStashSameMsg = ChatColor.RED + "Your using that Knapsack right now!!";
		String notAvailMsg  = ChatColor.RED + "Can't swap unavailable items!";
		String blacklisted = ChatColor.RED + "Item is black listed for Knapsacks";
		String noWorld = ChatColor.RED + "Item is not allowed in Knapsacks in this world!";
		
		// Because && binds tighter than ||, any eventSize other than 5 enables the checks even
		// with no open knapsack.
		if ((hotBarBut >= 0) && openKnapsack != null && !openKnapsack.isEmpty() || eventSize != 5) {
			
			ItemStack[] barInv = player.getInventory().getContents();
			int index = 0;
			
			for (ItemStack stack : barInv) {
			
				// Only the first nine content slots can match, and only the slot at index
				// hotBarBut is examined before the loop breaks.
				if ( (index >= 9) || (index != hotBarBut) ) { index++; continue; }
				
				ItemStack barItem = stack;
			
				if ( barItem == null) break;
				
				// an item with an amount of zero can't be swapped
				
				if ( barItem.getAmount() <= 0 ) {
					Utils.sendMsg(player, notAvailMsg);
					return false;
				}
				
				if ( SackItems.isItemOfMaterialKnapsack(barItem.getType()) ) {
					String dispName = (barItem.hasItemMeta() ? barItem.getItemMeta().getDisplayName() : "");
					String crafted = "Crafted Knapsack<";
								
					// A stack without meta yields an empty name, so it is never treated as
					// crafted.
					boolean cr = ( (dispName != null && !dispName.isEmpty()) ? dispName.contains(crafted) : false );
											
					boolean hasKnapsackLore = SackMethods.instance.hasKnapsackLore(player, barItem);
											
					if ( !hasKnapsackLore ) {
						allowHotBarSwap = false;
						break;
					}
					
					// The first lore line is taken as the sack name and the second as the owner's
					// name; a sack with a single lore line has no owner and is refused silently
					// below.
					String knapsack = (barItem.getItemMeta().getLore().size() >= 0 ? 
							ChatColor.stripColor(barItem.getItemMeta().getLore().get(0)): "" );
						
					String sackOwner = (barItem.getItemMeta().getLore().size() > 1 ? ChatColor.stripColor(barItem.getItemMeta().getLore().get(1)) : "");
						
					if ( knapsack.isEmpty() || sackOwner.isEmpty() ) {
						allowHotBarSwap = false;
						break;
					}
					
					if ( cr ) {
						Utils.sendMsg(player, noStashCraftedMsg);
						return false;
					}
					
					// Stashing the sack that is currently open is refused only when the player
					// also counts as its owner.
					if ( hasKnapsackLore && openKnapsack != null && openKnapsack.equalsIgnoreCase(knapsack) 
							&& plugin.sameKnapsackOwners(sackOwner, player) ) {
						Utils.sendMsg(player, noStashSameMsg);
						return false;
					}					
					else if ( hasKnapsackLore ) {
					
						// Own sacks need the stash permission and other players' sacks need the
						// stash-other permission; a refusal breaks out and returns false after the
						// message.
						if ( !hasStashPerm && plugin.sameKnapsackOwners(sackOwner, player) ) {
							allowHotBarSwap = false;
							Utils.sendMsg(player, noStashMsg);
							break;
						}
					
						if ( !hasStashOtherPerm && !plugin.sameKnapsackOwners(sackOwner, player) ) {
							allowHotBarSwap = false;
							Utils.sendMsg(player, noStashMsg);
							break;
						}
					
						if ( !allowHotBarSwap ) { 
						     Utils.sendMsg(player, noStashMsg);
						}
					}	
				}
				else {
					// check if its in blacklist
					boolean isGlobalBlacklisted = SackMethods.instance.isBlacklistedItem("GLOBAL", barItem, eventSize);
					boolean isSackBlacklisted = SackMethods.instance.isBlacklistedItem("KNAPSACKS", barItem, eventSize);
					
					if ( isGlobalBlacklisted || isSackBlacklisted ) {
						Utils.sendMsg(player, blacklisted);
						return false;
					}
					
					// is item blocked by the world
					if ( allowHotBarSwap ) {
						// Both the GLOBAL and SACKS world checks run; a failure in either refuses
						// the swap.
						boolean failGlobalWorldChecks = WorldManager.instance.failedWorldChecks(player, eventSize, "GLOBAL");
						boolean failSackWorldChecks = WorldManager.instance.failedWorldChecks(player, eventSize, "SACKS");
						
						if ( failGlobalWorldChecks || failSackWorldChecks ) {
							Utils.sendMsg(player, noWorld);
							return false;
						}
					}
				}
				
				break;
			}
		}
		
		return allowHotBarSwap;
	}
	
	
	/**
	 * Free capacity for itemToCheck across player inventory slots 0 to size-1.
	 */
	@Deprecated
	public int getPlayerFreeSpaces(Player player, ItemStack itemToCheck, int size) {
		return getFreeSpaces(player, itemToCheck, player.getInventory(), 0, size);
	}
	
	
	/**
	 * Sums how many more of itemToCheck fit in slots start to end-1: each empty slot adds the
	 * item's maximum stack size, and each matching stack adds its shortfall. Example: with a
	 * maximum of 64, one empty slot plus a matching stack of 40 gives 64 + 24 = 88. An empty or
	 * reversed range, or an end past the inventory size, returns 0.
	 */
	@Deprecated
	public int getFreeSpaces(Player player, ItemStack itemToCheck, Inventory inventory, int start, int end) {
		int free = 0;
		
		if (start >= end || end > inventory.getSize()) {
			return 0;
		}
		
		ListIterator<ItemStack> iter = inventory.iterator(start);
		
		for (int i = start; iter.hasNext() && i < end; i++) {
			ItemStack slot = iter.next();
			int maxAmount = itemToCheck.getMaxStackSize();
			
			if (slot == null)
				free += maxAmount;
			else if (isSameItem(slot, itemToCheck )) {
				// Non-matching stacks add nothing, and a matching stack already at or above the
				// maximum adds nothing either.
				int freeInSlot = maxAmount - slot.getAmount();
				
				if (freeInSlot > 0)
					free += freeInSlot;
			}
		}
		
		return free;
	}
	
	
	/**
	 * Strict comparison: durabilities must be exactly equal.
	 */
	public boolean isSameItem(ItemStack one, ItemStack two) {
		return isSameItem(one, two, false);
	}
	
	
	/**
	 * Two stacks match when type, durability, enchantments and item meta agree; either argument
	 * being null gives false. Enchantments and meta each match when equal or when both are null;
	 * if one side has meta and the other does not, they differ.
	 */
	public boolean isSameItem(ItemStack one, ItemStack two, boolean negativeDurAllowed) {
		boolean same = false;
		
		if (one == null || two == null)
			return false;
		
		boolean sameType = one.getType() == two.getType();
		boolean sameDur = one.getDurability() == two.getDurability();
		// A durability of Short.MAX_VALUE on either stack acts as a wildcard, but only when
		// negativeDurAllowed is true.
		boolean negativeDur = (one.getDurability() == Short.MAX_VALUE) || (two.getDurability() == Short.MAX_VALUE);
		boolean sameEnchant = false;
		boolean noEnchant = one.getEnchantments() == null && two.getEnchantments() == null;
		if ( !noEnchant ) { sameEnchant = one.getEnchantments().equals(two.getEnchantments()); }
		boolean sameMeta = false;
		boolean noMeta = (one.getItemMeta() == null) && (two.getItemMeta() == null);
		// check if both items have meta
		if ( !noMeta ){ sameMeta = one.getItemMeta() != null && two.getItemMeta() != null ? one.getItemMeta().equals(two.getItemMeta()): false;  }
		
		if ( sameType && (sameDur || negativeDurAllowed && negativeDur)
				&& (sameEnchant || noEnchant) && (sameMeta || noMeta) ) {
			same = true;
		}
		
		return same;
	}
	
	
	@SuppressWarnings("unused")
	private int checkItemInInventory(Inventory inventory, ItemStack ing, int amt) {
		if (amt == 0 || ing == null)
			return amt;
		
		int ingAmount = ing.getAmount();
		int holdingAmount = 0;
		
		ListIterator<ItemStack> iter = inventory.iterator();
		iter.next();
		
		while (iter.hasNext()) {
			ItemStack item = iter.next();
			
			if (item != null) {
				if (isSameItem(item, ing, true)) {
					int temp = item.getAmount();
					
					if (holdingAmount == 0 || holdingAmount > temp)
						holdingAmount = temp;
					else continue;
				}
			}
		}
		
		int craftAmount = (int) Math.floor(holdingAmount / ingAmount);
		
		if (amt == -1 || amt > craftAmount)
			amt = craftAmount;
		
		return amt;
	}
	
	
	/**
	 * Sends two lines: the refusal, then the number of slots needed and the /ks getsacks command
	 * to retry once there is room.
	 */
	public void doNoSpaceMessage(Player player, int requiredSlots) {
		Utils.sendMsg(player, "&cNot enough space in your inventory to retrieve Knapsacks");
		Utils.sendMsg(player, "&dNeed &f" + requiredSlots + " &dslots! Use &f/ks getsacks &dwhen you have space!");
	}

}

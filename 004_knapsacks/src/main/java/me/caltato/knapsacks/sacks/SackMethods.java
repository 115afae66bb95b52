package me.caltato.knapsacks.sacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.NotificationServices.PlayerFeeds;
import me.caltato.knapsacks.commands.Share;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.SoundEvents.EventName;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.tasks.ExpiredSacksList;
import me.caltato.knapsacks.tasks.ExpiredSacksNotify;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SackMethods {
	
	private static Knapsacks plugin;
	
    public SackMethods(Knapsacks plugin) {
        // plugin is static, so each construction replaces it for every caller, including the
        // shared instance.
        this.plugin = plugin;
    }
	
	public static SackMethods instance = new SackMethods(plugin);

	
	/*
	 * Do you have access to THIS shared Knapsack? May open Knapsack inventory?
	 * 		if not own sack, has share permission and sack has shares
	 * 			if is a SHAREE
	 * 				then let them open it (-1)
	 * 			else NO access (1)
	 * 			endif
	 * 		else 0
	 * 		endif
	 */
	public int doesHaveShareAccess(final Player player, final String ownerUUID, final int knapsackId) {
		
		// Returns 0 for the player's own sack, or when the player lacks SHARE or the sack has no
		// shares. Returns -1 when the player is a sharee, and 1 when access is denied after a
		// message and sound.
		int access = 0;
		
		if (!plugin.sameKnapsackOwnersUUID(ownerUUID, player)) {
			
			if (plugin.hasPermission(player, Perms.SHARE.getNode()) &&
					SackData.instance.getKnapsackHasShares(ownerUUID, knapsackId)) {
					
				if (Share.hasSharedAccess(player, ownerUUID, knapsackId)) {
					
					access = -1;
					
				} else {
					
					if (!player.hasPermission(Perms.OPEN_OTHER.getNode())) {
						Utils.sendMsg(player, ChatColor.DARK_RED + "No Permission to open others Knapsacks!");
					} else {
						Utils.sendMsg(player, ChatColor.RED + "You don't have access to this shared Knapsack!");
					}
					
					if (SoundEvents.areSoundsEnabled()) {
						Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(),
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
					
					access = 1;
					
				}
					
			}
		}
		
		return access;
	}
	
	/**
	 * Cleans up old or stale sacks based on player.
	 * 
	 * @param player
	 * @param event
	 */
	public void doSackCleanup(final Player player, final String event) {
		
		String uuid = player.getUniqueId().toString();
		// A LOGOUT event is always treated as offline, so no items are dropped and no chat message
		// is sent during logout.
		boolean isOnline = event.equalsIgnoreCase("LOGOUT") ? false : player.isOnline();
		
		if (plugin.playerCleanDays > 0) {
			
			boolean hasTasks = plugin.getPlayerHouseKeepingTask(uuid) > 0;
			boolean hasDropsPerm = plugin.hasPermission(player, Perms.CLEANUP_DROPS.getNode());
			
			// Cleanup runs when the player has a housekeeping task or expiry events are off.
			// Otherwise an online player is told there is nothing to clean.
			if (hasTasks || !NotificationServices.getEventExpiryEnabled()) {
				
                boolean hadDrops = false;
                int sacksCleaned = 0;
				// Size 0 lists expired sacks of every size.
				Map<Integer, String> oldSacks = getAgedSacks(player, uuid, 0);
				
				for (Map.Entry<Integer, String> entry : oldSacks.entrySet()) {
					String knapsack = entry.getValue();
					
					if (isOnline && hasDropsPerm) {
						
						// The contents are read before doKnapsackRemoval below. Reading them after
						// the delete would leave nothing to drop.
						ItemStack[] sackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
						
						if(sackInv != null) {
			                for(final ItemStack itemDrop : sackInv) {
			                    if(itemDrop != null && itemDrop.getAmount() > 0) {
			                        final Item dropped = player.getWorld().dropItemNaturally(player.getLocation(), itemDrop);
			                        // The pickup delay is in ticks and holds back everyone,
			                        // including the owner, as the message below says.
			                        dropped.setPickupDelay(NotificationServices.getEventExpiryCleanItemPickupDelay());
			                        hadDrops = true;
			                    }
			                }
						}
					}
					
					// Removes the sack whether or not its items were dropped. Without drops, the
					// contents go with it.
					instance.doKnapsackRemoval(uuid, knapsack);
					
					// also, remove from players inventory if holding
					ItemStack isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
					if (isHolding != null) { //remove item from inv.
						player.getInventory().remove(isHolding);
					}
					sacksCleaned++;
				}
				
				if (hasTasks) {
					SystemMethods.instance.doPlayerKillTasks(uuid, ChatColor.stripColor(player.getName()));
				}
				
				if (hadDrops && isOnline) {
					StringBuilder msg = new StringBuilder();
					msg.append(ChatColor.GREEN).append("Items in the cleaned Knapsack")
						.append(sacksCleaned > 1 ? "s" : "").append(" were dropped, not trashed!");
					msg.append(ChatColor.GRAY).append("\nNo one, including you, can pick em up just yet!\n");
					msg.append(NotificationServices.getEventExpiryConfirm());
					Utils.sendMsg(player, msg.toString());
					
					if (SoundEvents.areSoundsEnabled()) {
		    			Sounds.instance.playSound(player, EventName.CLEANDROP.getNodeName(), 10, 1);
		    		}
				}
				
				if (NotificationServices.getNsGeneralConsoleEnabled() && sacksCleaned > 0) {
					// Produces, e.g., "[Knapsacks]: <name> has cleaned up all 3 expired
					// Knapsacks". The offline variant starts with a space.
					String sysPly = isOnline ? new StringBuilder(ChatColor.stripColor(player.getName())).append(" has cleaned up all").toString() : 
							new StringBuilder(" auto system cleanup for ").append(ChatColor.stripColor(player.getName())).append("'s").toString();
				    		
			    	Knapsacks.logger.log(Level.INFO, 
			    			String.format("%s %s %s expired Knapsacks", "[Knapsacks]:", sysPly, sacksCleaned));	
			    		
			    }
				
				
			} else if (isOnline) {
				Utils.sendMsg(player, ChatColor.DARK_RED + "Nothing to Cleanup! No Expired Knapsacks Exist...");
				if (SoundEvents.areSoundsEnabled()) {
		   			 Sounds.instance.playSound(player, EventName.BADSACKSIZE.getNodeName(),
		   					 Sounds.instance.getVolume(), Sounds.instance.getPitch());
		   		}
			}
			
		}
	}
	
	/**
	 * Removes the selected Knapsack from the database.
	 * 
	 * CALLED BY: doSackCleanup
	 * 
	 * @param uuid
	 * @param knapsack
	 */
	public void doKnapsackRemoval(final String uuid, final String knapsack) {
		
		SackData.instance.deleteKnapsack(uuid, knapsack);
		// The owner record is removed only after the count reaches 0 following this delete.
		if (SackData.instance.getPlayerKnapsacksTotalCount(uuid) == 0) {
        	if (SackData.instance.sackOwnerUUIDExist(uuid.toString())) {
        		SackData.instance.deleteKSackOwner(uuid);
			}
		}
	}
	
	
	/**
	 * Builds the title of the sack about to be opened
	 * 
	 * @param player
	 * @param title
	 * @param cmd
	 * @param sackOwnerUUID
	 * @param sackName
	 */
	public String parsePreOpenSackTitle(final Player player, String title, final Boolean cmd, final String sackOwnerUUID, final String sackName) {

		// cmd is unboxed here, so it must not be null. Another player's sack always shows the
		// owner's name, whatever cmd is.
		if (cmd && sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString())) {	// player opened sack
			title += SackData.instance.getSackOwnerName(sackOwnerUUID);	// add current sack owner name
		}else if (!sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString())) {	//  sharee opened sack
			title += SackData.instance.getSackOwnerName(sackOwnerUUID);	// add owners name
		} else {
			title += sackName;	// they opened from gui, add their sack name to title
		}
		
		return title;
	}
	
	public void doSackOpenEvent(final Player player, final String sackOwnerUUID, final String knapsack, final String sackName) {
		
		if (plugin.sameKnapsackOwnersUUID(sackOwnerUUID, player)) {
			
			if (SoundEvents.areSoundsEnabled()) {
   			 Sounds.instance.playSound(player, EventName.SACKOPEN.getNodeName(),
   					 Sounds.instance.getVolume(), Sounds.instance.getPitch());
   		   }
			
		} else {
			// NOTIFICATION TO ONLINE SACK OWNER SACKS NOTIFICATIONS
			if (SoundEvents.areSoundsEnabled()) {
	   		   Sounds.instance.playSound(player, EventName.OPENOTHER.getNodeName(), 10, 1);
	   	    }
			
		   PlayerFeeds.sackOpen(player, sackOwnerUUID, knapsack, sackName);
		}
	}
	
	/**
	 * Shows the player's old sacks based on their clean days setting
	 * 
	 * @param oldSacks
	 * @param player
	 * @param uuid
	 * @param size
	 */
	public void showPlayerOldSacks(final Map<Integer, String> oldSacks, final Player player, final String uuid, final int size) {
		
		 if (oldSacks.size() == 0) {
			 Utils.sendMsg(player, ChatColor.DARK_RED + "No Expired Knapsacks" 
			   + (size > 0 ? " of that size [&7" + size + "&4] " : "") + "Exist...");
			 if (SoundEvents.areSoundsEnabled()) {
					 Sounds.instance.playSound(player, EventName.BADSACKSIZE.getNodeName(),
							 Sounds.instance.getVolume(), Sounds.instance.getPitch());
			 }
			 
	    } else {
	    	 
	    	String sackList = instance.formatSackList(oldSacks, uuid, player, SackData.instance.getSackOwnerName(uuid));
	    	
	    	
	    	Utils.sendMsg(player, ChatColor.YELLOW + "-----------------------------------------------------");
	    	Utils.sendMsg(player, ChatColor.AQUA + ChatColor.stripColor(player.getName().toUpperCase()) + "'S " + NotificationServices.getEventExpiryHeaderTag());
	    	Utils.sendMsg(player, ChatColor.DARK_RED + "-----------------------------------------------------");
	    	Utils.sendMsg(player, ChatColor.WHITE + sackList);
	    	Utils.sendMsg(player, ChatColor.DARK_RED + "-----------------------------------------------------");
	    	Utils.sendMsg(player, " &4H &7= &dhas inv. &7| &4S &7= &dhas shares &7 | &5P &7= &din your inv. &7|&c expired");    
	    	
	    }
		 
	}
	
	/**
	 * Returns true when selected item is on an ItemsBlackList.
	 * 
	 * The blacklisted item will not be allowed for addition into specified list of Knapsacks.
	 * 
	 * @param config
	 * @param item
	 * @param size
	 */
	public boolean isBlacklistedItem(String config, ItemStack item, int size) {
		
		String[] list = null;
		
		// Only GLOBAL and KNAPSACKS, in any case, are checked. Any other value leaves list null
		// and returns false.
		switch (config.toUpperCase()) {
		case "GLOBAL":	// match global list on all server sacks
			String serverBlacklist = plugin.globallyBlackListed().replaceAll(" ", "");
			if (serverBlacklist == null || serverBlacklist.isEmpty()) {
				return false;
			}
			list = serverBlacklist.split(",");
			break;
		case "KNAPSACKS":	// when sack is on a blacklist
			String sackBlacklist = plugin.sackBlackListed(String.valueOf(size));
			if (sackBlacklist == null || sackBlacklist.isEmpty()) { 
				return false; 
			}
			// Spaces are stripped and the list is split on commas, e.g. "STONE, DIRT" becomes
			// STONE and DIRT. These are matched case-insensitively against the material name.
			list = sackBlacklist.replaceAll(" ", "").split(",");
			break;
		}
		
		if (list != null && list.length > 0) {
			for (String bl : list) {				
				String matl = Material.getMaterial(item.getType().name()).toString();
				if (matl.equalsIgnoreCase(bl)) {
					return true;
				}
			}
		} else {
			return false;
		}
		
		return false;
	}
	

	/**
	 * Method to check if item is blacklisted by sack size.
	 * 
	 * True means item NOT allowed to be added to sack
	 * 
	 * @param blacklisted
	 * @param item
	 * @param sackId 
	 */
	public boolean isBlackListed(HashMap<ItemStack, Integer> blacklisted, ItemStack item, int sackId) {
		
		Set<Entry<ItemStack, Integer>> blItemSacks = blacklisted.entrySet();
			
		for (Entry<ItemStack, Integer> itm : blItemSacks) {
		    // Only the material type is compared, not amount or meta.
		    if (itm.getKey().getType() == item.getType() ) {
		    	
		    	if (Knapsacks.debug) System.out.println("itm: " + itm.getKey() + " of sackId: " + itm.getValue());
		    	
		    	
		    	// The Integer value is unboxed, so this compares values.
		    	if (itm.getValue() == sackId) {
		  			return true;
		  		}
		    }
		}
		return false;
	}
	
	
	/**
	 * Returns true when a matching stack still has room for the item
	 */
	public boolean stackNotFull(Inventory invStacks, ItemStack stack) {
		for (ItemStack inv : invStacks.getContents()) {
		    if (inv != null) {
		        if (inv.getType() == stack.getType()) {
		            // Only non-empty slots are checked, against the incoming stack's max size.
		            // Adding 20 to a stack of 50 with max 64 gives 70, so that slot does not
		            // count.
		            if (stack.getAmount() + inv.getAmount() <= stack.getMaxStackSize()) {
		                return true;
		            }
		        }
		    }
		}
		return false;
	}
	
	
	/**
	 * Builds the formatted list of the given Knapsacks
	 * 
	 * @param knapsacks
	 * @param playerUUID
	 * @param player
	 * @param playerName
	 */
	public String formatSackList(final Map<Integer, String> knapsacks, final String playerUUID, final Player player, final String playerName) {

		StringBuilder sackList = new StringBuilder();
		
		
		if (knapsacks.size() > 0) {

		    // vertical header
			sackList.append(String.format("&8%9s: %3s %4s  %2s  %2s  %2s  %10s%n",
					"LAST USED", " ID", " SIZE", "&4H&8", "&5S&8", "&5P&8", "SACK  NAME"));
			sackList.append("&8-----------------------------------------------------&6\n");

			for (Map.Entry<Integer, String> entry : knapsacks.entrySet()) {
			    Integer id = entry.getKey();
			    String knapsack = entry.getValue();

			    String size = String.valueOf(SackData.instance.getKnapsackSize(playerUUID, knapsack));

			    String sackname = SackData.instance.getSackName(playerUUID, id);

			    String sackdate = SackData.instance.getKnapsackDate(playerUUID, knapsack);

			    // Both values are in seconds: sackExpiryDays gives the period and daysLeft gives
			    // the time elapsed. A row turns red once elapsed reaches the period, e.g. 7 clean
			    // days is 604800 s, and a sack last used 8 days ago is 691200 s old, so 604800 -
			    // 691200 < 0. With cleanup off, the fixed 365 and 1 keep the difference positive,
			    // so no row is ever red.
			    long days = plugin.playerCleanDays > 0 ? sackExpiryDays("PLAYER") : 365L;

			    long daysLeft = plugin.playerCleanDays > 0 ? daysLeft(days, sackdate) : 1L;

				sackList.append(days - daysLeft <= 0L ? "&c" : ChatColor.GOLD).append(Utils.dateFormatter(sackdate) + " : ");
				sackList.append(days - daysLeft <= 0L ? "&c" : ChatColor.GOLD).append(Utils.leftPad(String.valueOf(id), 3, " ", "0") + "  ");
				sackList.append(days - daysLeft <= 0L ? "&c" : ChatColor.GOLD).append(Utils.leftPad(size, 2, " ", "0") + "   ").append(ChatColor.GOLD);
				// H is Y when any slot is non-null. A zero-amount stack still counts as contents.
				sackList.append((isSackEmpty(playerUUID, knapsack) ? ChatColor.DARK_GRAY + "N " : ChatColor.DARK_RED + "Y ") + " ");
				sackList.append((!SackData.instance.getKnapsackHasShares(playerUUID, id) ? ChatColor.DARK_GRAY + "N " : ChatColor.DARK_RED +"Y ") + " ").append(ChatColor.GOLD);
				ItemStack isHolding = SackItems.isHolding(knapsack, player, playerName);
				if (isHolding != null) { 
		
				    // P is purple when the held sack's owner name, lore line 1, is the viewer, and
				    // green otherwise.
				    if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(ChatColor.stripColor(player.getName()))) {
						     sackList.append(ChatColor.DARK_PURPLE + "Y ");
						} else {
							 sackList.append(ChatColor.DARK_GREEN + "Y ");
						}
				
				} else {
					sackList.append(ChatColor.DARK_GRAY + "N ");
				}
				sackList.append(days - daysLeft <= 0L ? "&c" : ChatColor.GOLD).append("  " + sackname + "\n");
				
		  }
		  
		} else {
			// An empty map gives an empty string with no header.
			sackList.append("");
		}
	  
	  return sackList.toString();
	}
	
	
	/**
	 * Returns the seconds elapsed since the sack date
	 * 
	 * @return seconds since the sack date
	 */
	public long daysLeft(long playerDays, String knapsackDate) {
		
	    Date sackDate = null;
	    
		Date date = new Date();
		
		// parse the string
		try {
			sackDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(knapsackDate);
		} catch (ParseException e) {
		  e.printStackTrace();
		  e.getMessage();
		}
		
		// The result is the seconds elapsed since the sack date, not days remaining. knapsackDate
		// must match yyyy-MM-dd HH:mm:ss and is read in the JVM's default time zone.
		return TimeUnit.MILLISECONDS.toSeconds(date.getTime() - sackDate.getTime());
		
	}
	
	
	
	/**
	 * Returns the expiry period in seconds for player or system cleanup
	 * 
	 * @return expiry period in seconds
	 */
	public long sackExpiryDays(String method) {
		
		if (method.equalsIgnoreCase("PLAYER")) {
			// 86400 seconds per day, so 30 clean days gives 2592000. Any method other than PLAYER,
			// in any case, gets the system period.
			return (plugin.playerCleanDays * 86400);
		}
		
		return (plugin.systemCleanDays * 86400);
		
	}
	
	/**
	 * Method determines if selected Knapsack is empty.
	 * 
	 * @param uuid
	 * @param knapsack
	 */
	public boolean isSackEmpty(String uuid, String knapsack) {
		
		ItemStack[] inv = SackData.instance.getKnapsackInventory(uuid, knapsack);
		
		// Empty means every slot is null.
		for (ItemStack slot : inv) { 
			if (slot != null) {
				return false;
			}
		}
		return true;	
	}
	
	
	/**
	 * Returns the allowable max number of shares for specified sack based on its size
	 * 
	 * @param size
	 */
	public int maxSackShares(String size) {
		
		// getInt returns 0 when the path is missing.
		return plugin.getConfig().getInt("Knapsacks." 
			+ SackItems.getEnumSackName(String.valueOf(size)) + ".Max-Shares");
		
		
	}
	
	
	/**
	 * Returns the allowable max weight for specified sack based on its size
	 * 
	 * @param size
	 */
	public int maxSackWeight(String size) {
		
		return plugin.getConfig().getInt("Knapsacks."
			+ SackItems.getEnumSackName(String.valueOf(size)) + ".Max-Weight");
			
	}
	
	
	/**
	 * Returns true if exceeding allowable limit of Knapsack owned by player
	 * 
	 * @param player
	 * @return exceeded sack total
	 */
	public boolean atMaxKnapsacks(Player player) {
		
		int sacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());

		// Reaching the limit counts as at max, so no further sack may be added.
		if (sacks >= Knapsacks.MAX_PLAYER_SACKS) { 
			return true;
		}
		
		return false;
		
	}  
	
	
	/**
	 * Returns true if exceeding allowable limit for specified Knapsack size owned by player
	 * 
	 * @param player
	 * @param size
	 * @return exceeded sack size max
	 */
	public boolean atMaxSacks(Player player, String size) {

		int hasSacks = SackData.instance.getPlayerKnapsackSizeCount(player.getUniqueId().toString(), Integer.valueOf(size));

		// A missing ".Max" entry reads as 0, so every player counts as at max. size must parse as
		// an integer.
		int maxSizeSacks = plugin.getConfig().getInt("Knapsacks." 
				+ SackItems.getEnumSackName(String.valueOf(size)) + ".Max");

		if (hasSacks >= maxSizeSacks) {
			return true;
		}

		return false;

	}
	
	/****************************************************************
	 * 
	 * 
	 * 							AUTO FILL SACKS
	 * 
	 * 
	 *****************************************************************/
	
	
	/**
	 * Returns allowable max number of automatic fill sacks.  Set in the config.yml file
	 */
	public int maxAutoFills() {

		return plugin.getConfig().getInt("Config.AutoFill.MaxSacks");

	}
	
	/**
	 * Returns true if player exceeds max Auto Fill sack allowable limit
	 * 
	 * @param player
	 */
	public Boolean atMaxFills(Player player) {

		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());

		// The stored fills are comma-separated, and one part is not counted as a fill. A string
		// that splits into 3 parts counts as 2, so with MaxSacks 2 the player is already at max.
		// An empty string counts as 0.
		String[] f = fills.split(",");

		if (f.length - 1 >= maxAutoFills()) { 
			return true;
		}

		return false;

	}
	

	/**
	 * Method checks for valid name, returns bool and sends an error message
	 * 
	 * @param player
	 * @param knapsack
	 * @param sackOwner
	 * @param newName
	 */
	public Boolean isvalidName(final Player player, final String knapsack, final String sackOwner, String newName) {

		// check that name is allowable
		if (plugin.isReservedName(newName)) {
			Utils.sendMsg(player, ChatColor.RED + "Name has reserved or knapsack specific words. Can't use that name!");
			if (SoundEvents.areSoundsEnabled()) {
	    		Sounds.instance.playSound(player, EventName.BADRENAME.getNodeName(),
	    				Sounds.instance.getVolume(), Sounds.instance.getPitch());
	   		}
			
			return false;
		} 
		
		if (plugin.isNamePlusGuiTooLong(newName)) {
			Utils.sendMsg(player, ChatColor.RED + "Name is too long! Shorten it up!");
			if (SoundEvents.areSoundsEnabled()) {
	    		Sounds.instance.playSound(player, EventName.BADRENAME.getNodeName(),
	    				Sounds.instance.getVolume(), Sounds.instance.getPitch());
	   		}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets the display name of the item
	 * 
	 * @param player
	 * @param knapsack
	 * @param sackOwner
	 * @param item
	 * @param name
	 */
	public void itemLoreUpdate(final Player player, final String knapsack, final String sackOwner, ItemStack item, final String name) {

		// get the item metadata
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(name);

		// getItemMeta returns a copy, so the change applies only once it is set back. Only the
		// display name changes; lore is untouched.
		item.setItemMeta(meta);
		
	}
	
	
	/**
	 * Method checks DeathSacks inventory
	 * 
	 * Determine if player has an allocated DeathSacks inventory and saves to database
	 * 
	 * @param player
	 * @param playerUUID
	 */
	public void CheckPlayerOnDeath(final Player player, final String playerUUID) {
		
		// If coming BACK here, THEY HAVE MOVED AWAY WITHOUT RESPAWNING!
        if(InventoryManager.instance.hasSavedInventory(player)) {	// save death sacks bail out
        	if (NotificationServices.getNsGeneralConsoleEnabled()) {
        		Knapsacks.logger.log(Level.INFO, String.format("%s %s is quitting before respawning; has DeathSacks! Saving...", "[Knapsacks]:",
        	    		ChatColor.stripColor(player.getName())));
        	}
        	ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);	// load sacks from memory
        	// Saves to the database before clearing memory. Clearing first would lose the death
        	// sacks.
        	SackData.instance.saveDeathSacks(playerUUID, invArray); // save sacks to db
            InventoryManager.instance.clearSavedInventory(player); // clear the memory
        }
		
	}
	
	/**
	 * Determines if knapsack is listed as an expired knapsack
	 * 
	 * @param player
	 * @param uuid
	 * @param knapsack
	 */
	public boolean isKnapsackExpired(final Player player, final String uuid, final String knapsack) {
		
		Map<Integer, String> oldSacks = getAgedSacks(player, uuid, 0);
		
		boolean isExpired = false;
		
		for (Map.Entry<Integer, String> entry : oldSacks.entrySet()) {
			String sack = entry.getValue();
			// The sack key is matched case-insensitively against expired sacks of all sizes.
			if (sack.equalsIgnoreCase(knapsack)) {
			    isExpired = true;
			    break;
			}
		}
		
		return isExpired;
	}
	
	/*  
	 *
	 * 		ALL INFORMATION NEEDED FOR AGED OR EXPIRED SACKS
	 */	

	/**
	 * METHOD that builds the preferred SYSTEM LIST location: task or display, before or after expiry message
	 * 
	 * @param player
	 * @param uuid
	 * @param size
	 * @param task
	 */
	public int BuildPlayerAgedSacks(final Player player, final String uuid, final int size, final boolean task) {
		
		long delay = NotificationServices.getNsOjd();
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
		
		 Map<Integer, String> oldSacks = getAgedSacks(player, uuid, size);
	    
		 // With task false this returns 0 and logs "No Task Needed" even when expired sacks exist.
		 // Only the task path reports the count.
		 if (oldSacks.size() > 0 && task) {
			 
			 if (taskConsole) {
		    	 Knapsacks.logger.log(Level.INFO, String.format("%s %s has %s expired Knapsacks", "[Knapsacks]:",
		    			 ChatColor.stripColor(player.getName()), oldSacks.size()));
		     }
		      
		     generateExpiryTasks(player, oldSacks, delay);
	      
		     return oldSacks.size();
		     
		 } else {
			 if (taskConsole) {
			    Knapsacks.logger.log(Level.INFO, String.format("%s No Task Needed for %s. No Expired Knapsacks!", "[Knapsacks]:",
			    		ChatColor.stripColor(player.getName())));
			 }
			 
			 return 0;
		 }
	}
	
	
	
	/**
	 * # Perform Task To Remove All Expired Sacks
	 * 
	*/
	public void getSystemAgedSacks() {
		
		boolean genConsole = NotificationServices.getNsGeneralConsoleEnabled();
		
		HashMap<String, String> owner = SackData.instance.getAllKnapsacksList();
		HashMap<Integer, String> oldSacks = null;
		HashMap<String, Integer> cleaned = new HashMap<String, Integer>();
		System.out.println("---------------------------------------------------------");
		int totalSacks = 0;
		int playerCount = 0;
		
		for (Map.Entry<String, String> entry : owner.entrySet()) {
			String uuid = entry.getKey();

		    OfflinePlayer offlinePlayer = null;
		    
		    try {
		    	Map<Integer, String> knapsacks = SackData.instance.getKnapsackList(uuid, 0);	 // not this player but we use method
			    // offlinePlayer is always null here, so oldPlayerSacks receives a null player in
			    // SYSTEM mode.
			    oldSacks = SackData.instance.oldPlayerSacks(knapsacks, (Player) offlinePlayer, uuid, "SYSTEM", true);
			    
			    if (oldSacks.size() > 0) {
				    cleaned.put(uuid, oldSacks.size());
				    
				    totalSacks += oldSacks.size();		       	
			    }
			    
		    } catch (NullPointerException np) {
		    	np.printStackTrace();
		    	np.getMessage();
		    }
			    
		    // Counts owners with at least one expired sack.
		    if (cleaned.containsKey(uuid)) {playerCount++;}
			   
			
		}
		
		if (genConsole) {
			Knapsacks.logger.log(Level.INFO, String.format("%s System Auto Cleaned: %s Player%s (%s Total Knapsack%s)", "[Knapsacks]:",
			playerCount,  playerCount != 1 ? "s" : "", totalSacks, totalSacks != 1 ? "s" : ""));
		}
		
	}

    public Map<Integer, String> getAgedSacks(final Player player, final String uuid, final int size) {
    	
       	Map<Integer, String> knapsacks = SackData.instance.getKnapsackList(uuid, size);	
		Map<Integer, String> oldSacks = SackData.instance.oldPlayerSacks(knapsacks, player, uuid, "PLAYER", false);
		
		return oldSacks;		
    	
    }

    
    public void generateExpiryTasks(Player player, Map<Integer, String> oldSacks, final long delay) {
    
	    if (NotificationServices.getEventExpiryListOn()) {	
	    	
		    if (NotificationServices.getEventExpiryListPos().equalsIgnoreCase("BELOW")) {
		    	plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksNotify(plugin, player), delay);
		    	// The second task always runs 50 ticks after the first. With "BELOW" the notice
		    	// comes before the list. The 5-tick fallback applies only when delay is -50 or
		    	// less. For example, delay 20 gives 20 and 70 ticks. Nothing is scheduled when the
		    	// expiry list is off.
		    	plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksList(plugin, player, oldSacks), delay + 50 > 0 ? delay + 50 : 5);
		    } else {
			    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksList(plugin, player, oldSacks), delay);
			    plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksNotify(plugin, player), delay + 50 > 0 ? delay + 50 : 5);   
		    } 
	    } 
    }
	   
	
	/**
	 * METHOD determines if player has a Knapsacks with lore text
	 * 
	 * @param player
	 * @return true if condition is met
	 */
	public Boolean hasKnapsackLore(Player player) {
		
		ItemStack item = player.getItemInHand();
		
		if (item != null && item.hasItemMeta() && item.getItemMeta().hasLore() && item.getItemMeta().getLore() != null) {
			      
    	      if (item.getItemMeta().getLore().get(0).contains("Knapsack~")) {
    	    	  return true;
    	      }      	
              else if (item.getItemMeta().hasDisplayName() && item.getItemMeta().getDisplayName().contains("Crafted Knapsack<")) {
                  return true;
              }
      }
      
      return false;
		
	}

	/**
	 * Determines who is opening the sack, gets their info and sets the sack owner info, 
	 * Creates it if doesn't yet exist
	 * 
	 * @param player
	 * @param sackOwner
	 * @param strDate
	 * @return sack owner uuid
	 */
	public String getSetSackOwnerInfo(final Player player, String sackOwner, final String strDate) {
		
		String whoIsOpening = ChatColor.stripColor(player.getName());
    	String feeds = "not yet implemented";
    	
    	// VERIFY that player has a knapsack character name allocated in its db.  If not, then let's create it just in case.
    	if (!SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))) {
			 // Ensures the opener has an owner record before any lookup.
			 SackData.instance.createSackOwner(ChatColor.stripColor(player.getName()), player.getUniqueId().toString(), feeds, null, strDate, null, null, null, null, null);
		}
	
		// get Sack OWNERS UUID 
		if (!sackOwner.equalsIgnoreCase(whoIsOpening)) {
				// The owner name comes in and a UUID goes out. Another player's UUID is looked up
				// in the database, and the opener's own comes from the plugin.
				sackOwner = SackData.instance.getSackOwnerUUID(sackOwner);
		} else {
				sackOwner = plugin.getUUID(sackOwner).toString();
		}
		
		return sackOwner;
	}
	
	
	/************************************************************************************************
	 * METHOD determines if exceeding player global Knapsack limit
	 * 
	 * Based on sack size and whether exceeding a limit or ...
	 * Verifies with a warning if so
	 * 
	 * 
	 * @param player
	 * @param knapsack
	 * @param size
	 * @param addOne
	 * @param dspMsg
	 * @return condition is met
	 */	
	public boolean atMaxAllowables(Player player, String knapsack, int size, boolean addOne, boolean dspMsg) {
			
			int hasSizeSacks = SackData.instance.getPlayerKnapsackSizeCount(player.getUniqueId().toString(), 
					Integer.valueOf(size));
			
			int totalSacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());
			
			int maxSizeSacks = plugin.getConfig().getInt("Knapsacks." 
					+ SackItems.getEnumSackName(String.valueOf(size)) + ".Max");
			
			String configName = plugin.getConfig().getString("Knapsacks." 
					+ SackItems.getEnumSackName(String.valueOf(size)) + ".Name");
			
			// sack name truncated length
			String sackName = Utils.truncate(configName, 32);

			// Holders of MAX_OVERRIDE always get false, whatever the counts.
			if (!player.hasPermission(Perms.MAX_OVERRIDE.getNode())) {
				
				// addOne counts the sack about to be made. That is why this method blocks on '>'
				// while atMaxKnapsacks and atMaxSacks block on '>='. For example, max 3, owning 2,
				// plus one makes 3, which is allowed.
				if (addOne) {
					hasSizeSacks += 1;
					totalSacks += 1;
				}
				
				// when maxout, we need to check if we have one in our hand as well 
				if (knapsack.equalsIgnoreCase("New " + sackName)) {
					for (ItemStack item : player.getInventory().getContents()) { 
						if (item != null) {
							if (SackItems.isItemOfMaterialKnapsack(item.getType()))  {
								if(item.getItemMeta().hasLore()) {
									if (item.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack)) {
										hasSizeSacks += 1;
										totalSacks += 1;
										break;
									}
								}
							}
						}
					}
				}
				
				
				// The size limit is checked before the total limit, so its message wins when both
				// are exceeded.
				if (hasSizeSacks > maxSizeSacks) {
					if (dspMsg) {
						Utils.sendMsg(player, ChatColor.RED + "You will exceed the allowable Knapsacks for that size!");
					}
					return true;
				} else if (totalSacks > Knapsacks.MAX_PLAYER_SACKS) {
					if (dspMsg) {
						Utils.sendMsg(player, ChatColor.RED + "You will exceed the total allowable Player Knapsacks!");
					}
					return true;
				}

			}

		return false;
		
	}


	
	/** 
	 * Returns the free spaces in the player's inventory up to the given size
	 * 
	 * @param player
	 * @param itemToCheck
	 * @param size
	 */
	public int getPlayerFreeSpaces(Player player, ItemStack itemToCheck, int size) {
		
		return getFreeSpaces(player, itemToCheck, player.getInventory(), 0, size);

	}
	
	
	/**
	 * METHOD checks inventory for free spaces
	 * 
	 * @param player 
	 * @param itemToCheck the item to compare to when looking for space
	 * @param inventory the inventory to check
	 * @param start the first slot of the inventory
	 * @param end the last slot of the inventory
	 * @return the number of free spaces
	 */
	public int getFreeSpaces(Player player, ItemStack itemToCheck, Inventory inventory, int start, int end) {
		
	    int free = 0;
	    
	    // An empty or reversed range, or one past the inventory size, returns 0.
	    if (start >= end || end > inventory.getSize()) {
	        return free;
	    }
	    
	    ListIterator<ItemStack> iter = inventory.iterator(start);
	    
	    // end is exclusive and start inclusive. An empty slot adds a full stack of itemToCheck,
	    // and a matching partial stack adds its remainder. Two empty slots plus a matching stack
	    // of 40 (max 64) give 64 + 64 + 24 = 152.
	    for (int i = start; iter.hasNext() && i < end; i++) {
	        ItemStack slot = iter.next();
	        int maxAmount = itemToCheck.getMaxStackSize();
	        if (slot == null) {
	            free += maxAmount;
	        } else if (isSameItem(slot, itemToCheck)) {
	            int freeInSlot = maxAmount - slot.getAmount();
	            if (freeInSlot > 0) {
	                free += freeInSlot;
	            }
	        }
	    }
	    
	    return free;
	}
	
	
	
	/**
	 * Returns true if ItemStack one's type, lore, name, durability are equal to ItemStack two
	 * 
	 * @param one first item to compare
	 * @param two second item to compare
	 * @return if the items are the same
	 */
	public boolean isSameItem(ItemStack one, ItemStack two) {
		
	    return isSameItem(one, two, false);
	    
	}
	
	/**
	 * Returns true if ItemStack one's type, lore, name, durability are equal to ItemStack two,
	 * with the option to always skip durability during comparison
	 * 
	 * @param one first item to compare
	 * @param two second item to compare
	 * @param negativeDurAllowed if it is always allowed to have durability equal to 32767
	 * @return if the items are the same
	 */
	public boolean isSameItem(ItemStack one, ItemStack two, boolean negativeDurAllowed) {
		
	    boolean same = false;
	    
	    if (one != null && two != null) {
	    	
	        boolean sameType = one.getType() == two.getType();
	        boolean sameDur = one.getDurability() == two.getDurability();
	        boolean negativeDur = one.getDurability() == 32767 || two.getDurability() == 32767;
	        boolean sameEnchant = false;
	        boolean noEnchant = one.getEnchantments() == null && two.getEnchantments() == null;
	        
	        if (!noEnchant) {
	            sameEnchant = one.getEnchantments().equals(two.getEnchantments());
	        }
	        
	        boolean sameMeta = false;
	        boolean noMeta = one.getItemMeta() == null && two.getItemMeta() == null;
	        
	        if (!noMeta) {
	            if (one.getItemMeta()!=null && two.getItemMeta()!=null) {
	            	sameMeta = one.getItemMeta().equals(two.getItemMeta());
	            } else {
	            	sameMeta = false;
	            }
	        }
	        // Durability is ignored only when the flag is set and either side is 32767. An item
	        // with meta never matches one without meta.
	        if (sameType && (sameDur || (negativeDurAllowed && negativeDur)) && (sameEnchant || noEnchant) && (sameMeta || noMeta)) {
	            same = true;
	        }
	        
	    }
	    
	    return same;
	}
	
	
    /**
     * Returns how many times the ingredient amount can be taken from the inventory
     * 
     * @param inventory
     * @param ing
     * @param amt
     */
    @SuppressWarnings("unused")
	private int checkItemInInventory(Inventory inventory, ItemStack ing, int amt) {
    	
        if(amt == 0 || ing == null) {
            return amt;
        }
        
        int ingAmount = ing.getAmount();
        int holdingAmount = 0;
        
        ListIterator<ItemStack> iter = inventory.iterator();
        // The first slot is never scanned.
        iter.next(); // skip the first slot
        
        while(iter.hasNext()) {
            ItemStack item = iter.next();
            if(item == null || !isSameItem(item, ing, true)) {
                continue;
            }
            int temp = item.getAmount();
            // finds the ItemStack with the least amount of material
            if(holdingAmount == 0 || holdingAmount > temp) {
                holdingAmount = temp;
            }
        }
        
        // Uses the smallest matching stack with integer division, e.g. smallest stack 10 and
        // ingredient 3 gives 3. An amt of -1 means as many as possible; any other amt is only
        // capped.
        int craftAmount = (int) Math.floor(holdingAmount / ingAmount);
        
        if(amt == -1 || amt > craftAmount) {
            amt = craftAmount;
        }
        
        return amt;
    }
	
	
	/**
	 * Method to enable right click Open functionality
	 * 
	 * @param player
	 * @param ev
	 */
	public Boolean isRightClickable(final Player player, final InventoryClickEvent ev) {
		
		
		boolean allowRightClick = false;
		
		// Lore line 0 holds the sack key and line 1 the owner name, so at least two lines are
		// required. Otherwise nothing happens and false is returned.
		if (ev.getCurrentItem().getItemMeta().getLore().size() > 1) {
			
			String knapsack = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(0));
		
            if (ev.getInventory().getSize() == 5 && !ev.getInventory().getName().endsWith("crafting")) {
            	ev.setCancelled(true);
    			if (SoundEvents.areSoundsEnabled()) {
    				Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(),
    						Sounds.instance.getVolume(), Sounds.instance.getPitch());
    			}
            	
            	return false;
            	
            } else if (!knapsack.equalsIgnoreCase(plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode()))) {
    			
    			// The click is cancelled on every path here, so the item never moves. Only the
    			// scheduled task below opens the sack.
    			ev.setCancelled(true);
    			String so = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(1));
    			
    			//get uuid
    			String soUUID = instance.getSetSackOwnerInfo(player, so, Utils.formatDate());
    			
    			if (so.equalsIgnoreCase(plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode())) || ev.getInventory().getSize() == 5) {
    				// verify player can use rClick size gui
    				if (hasRClickSizePermission(player, knapsack, ev)) {
    			  
    					// The open runs as a delayed task after KNAPSACK_GUI_DELAY ticks, so the
    					// inventory switch happens after this click event has finished. True is
    					// returned only on this path.
    					allowRightClick = true;
    					
    					// schedule opening the Knapsack
    					plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin,
    						new OpenKnapsack(plugin, player, soUUID, SackParser.getKnapsackId(knapsack), 
				        	knapsack), plugin.KNAPSACK_GUI_DELAY);		
    				
            
    				// they don't have appropriate permission to rClick
    				} else {
    					
    					ev.setCancelled(true);
    					Utils.sendMsg(player, "&aYour not allowed to Right-Click that size Knapsack!");
    					if (SoundEvents.areSoundsEnabled()) {
    						Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(),
    								Sounds.instance.getVolume(), Sounds.instance.getPitch());
    					}				
    				}
    				// something we don't recognize
    			} else {
    		
    		   		if (SoundEvents.areSoundsEnabled()) 
    		   			Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(),
    		   					Sounds.instance.getVolume(), Sounds.instance.getPitch());   				
    			}
    			
    		} else {
    		
    			ev.setCancelled(true);
    			if (SoundEvents.areSoundsEnabled()) {
    				Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(),
    						Sounds.instance.getVolume(), Sounds.instance.getPitch());
    			}
    		}   
		}
		
		return allowRightClick;
	}
	
	
	/**
	 * Method to determine if player qualifies through perm node to open certain size Knapsack
	 * 
	 * CALLED BY: isRightClickable
	 * 
	 * @param player
	 * @param knapsack
	 * @param ev
	 * @return Boolean can open the size of Knapsack
	 */
	public boolean hasRClickSizePermission(final Player player, final String knapsack, final InventoryClickEvent ev) {
	
		// Gen Right Click
		if (plugin.hasPermission(player, Perms.OPEN_INV_RC_ALL.getNode())) { return true; }
		
		int size = SackData.instance.getKnapsackSize(player.getUniqueId().toString(), knapsack);
		
		// A size of 0 is refused. Any size other than the six checked below falls through to true.
		if (size == 0) { return false; }
		
		if (size == 9) {
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_9.getNode())) {	return false; }	// 9
		}
		if (size == 18)	{
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_18.getNode())) { return false; }	// 18
		}
		if (size == 27) {
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_27.getNode())) {	return false; }
		}
		if (size == 36) {
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_36.getNode())) {	return false; }
		}
		if (size == 45)	{
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_45.getNode())) {	return false; }	// 45
		}
		if (size == 54)	{
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_54.getNode())) { return false; }	// 54
		}
				
		return true;
	}
	
	
	
	/**
	 * Checks permissions and share access when clicking on other players sacks
	 * 
	 * @param player
	 * @param sackOwner
	 * @param ev
	 */
	public void clickIsOtherPlayerSack(final Player player, final String sackOwner, final InventoryClickEvent ev) {
		
	  	// MODIFY_OTHER is required first. Without it the click is cancelled with no sound.
	  	if (!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode())) { 
			ev.setCancelled(true);
			Utils.sendMsg(player, ChatColor.RED + "No permission to modify other players knapsacks!");
			return;
		}
		
		/* 
		 * Is share enabled use as source
		 */
	  	if ((!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode()) && !plugin.hasPermission(player, Perms.SHARE.getNode()))) {
			ev.setCancelled(true);
			Utils.sendMsg(player, ChatColor.RED + "No permission to modify players shared Knapsacks");
			if (SoundEvents.areSoundsEnabled()) {
	    		Sounds.instance.playSound(player, EventName.CANTMODIFY.getNodeName(),
	    				Sounds.instance.getVolume(), Sounds.instance.getPitch());
	   		}
			
			return;
		}
		
		if (plugin.hasPermission(player, Perms.SHARE.getNode())) {
			
			String ownerUUID = SackData.instance.getSackOwnerUUID(sackOwner);
			int sackId = SackData.instance.getKnapsackId(ownerUUID, plugin.getGuiNode(player, String.valueOf(GUInodes.OPEN_ID.getNode())));

			// A sack with no shares is never blocked here. Only a sack with shares demands that
			// the clicker be a sharee.
			if (SackData.instance.getKnapsackHasShares(ownerUUID, sackId)) {
				// then verify if "I" have "sharing" access
				if (!Share.hasSharedAccess(player, ownerUUID, sackId)) {
					ev.setCancelled(true);
					Utils.sendMsg(player, ChatColor.RED + "You don't have access to this Knapsack!");
					if (SoundEvents.areSoundsEnabled()) {
			    		Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(),
			    				Sounds.instance.getVolume(), Sounds.instance.getPitch());
			   		}
					
					return;
				}
			}					

		} else if (Knapsacks.debug) {
			System.out.println("_____________NOTHING!!!!!_______________");
		}
	}
	
	/**
	 * Method intercepts the items that react on the PlayerDropItemEvent.
	 * 
	 * @param player
	 * @param event
	 * @param itemDropped
	 */
	public void doItemDropRestore(Player player, PlayerDropItemEvent event, ItemStack itemDropped) {
		
		boolean doRestore = false;
		int stackSize = 0;
		String openSize = plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode());
	
		// openSize must be a numeric string. A sack open in the GUI together with STASH_SACKS, or
		// STASH_SACKS_OTHER alone, returns the dropped item to the cursor.
		if ((Integer.valueOf(openSize) > 0 && plugin.hasPermission(player, Perms.STASH_SACKS.getNode()))
				|| plugin.hasPermission(player, Perms.STASH_SACKS_OTHER.getNode())) {
			doRestore = true;
		} 
		
		// if crafted free standing stack of sacks
		if (itemDropped.getItemMeta().getDisplayName().contains("Crafted Knapsack<")) {
			stackSize = itemDropped.getAmount();
		}
		
		if (doRestore) {
			event.getPlayer().getInventory().getHolder().setItemOnCursor(itemDropped);
		} 
		
		// A crafted stack keeps its dropped amount. Anything else on the cursor is set to 1.
		event.getPlayer().getInventory().getHolder().getItemOnCursor().setAmount(stackSize == 0 ? 1 : stackSize);
		
	}
	
}

/*
 * Holds the knapsack plugin's shared helper methods. They cover size, total and auto-fill limits,
 * open and share permission checks, and the cleanup of expired sacks with optional item drops.
 * They also build chat listings of aged sacks and record where a sack item is stashed when it is
 * moved by an inventory click. The rest compare item stacks and count free inventory space. Every
 * method reads the static plugin field and works on stored data through SackData.instance. Other
 * classes reach these methods through the static instance field. Expiry work starts in
 * getAgedSacks, whose result feeds the cleanup, expiry check and task scheduling methods.
 */
package me.caltato.knapsacks.sacks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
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
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.tasks.ExpiredSacksList;
import me.caltato.knapsacks.tasks.ExpiredSacksNotify;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class SackMethods {

	
	/**
	 * Static, so every SackMethods object and every method here uses the plugin stored by the most
	 * recent constructor call.
	 */
	private static Knapsacks plugin;
	
    /**
     * The constructor overwrites the shared static plugin reference rather than keeping a
     * per-object copy.
     */
    public SackMethods(final Knapsacks const_plugin) {
    	SackMethods.plugin = const_plugin;
    }
	
	/**
	 * Shared object that the methods in this class call themselves through, as in
	 * instance.doKnapsackRemoval and instance.formatSackList.
	 */
	public static SackMethods instance = new SackMethods(plugin);
	
	/**
	 * Returns -1 when another owner's shared sack may be opened, 1 when access is refused (a
	 * message and sound are sent), and 0 when no share check applies. A result of 0 covers the
	 * player's own sack, a player without the share permission, and a sack that has no shares.
	 */
	public int doesHaveShareAccess(Player player, String sackOwnerUUID, int sackId)
	{
		int noShare = 0;
		
		// Share rules only matter for someone else's sack and only for holders of the share
		// permission; everyone else falls through with 0.
		if (!plugin.sameKnapsackOwnersUUID(sackOwnerUUID, player) && plugin.hasPermission(player, Perms.SHARE.getNode())) 
    	{
    		if (SackData.instance.getKnapsackHasShares(sackOwnerUUID, sackId)) 
    		{
    			if (Share.hasSharedAccess(player, sackOwnerUUID, sackId)) 
    			{
    				noShare = -1; return noShare;
    			}
    			else
    			{
    				// The refusal text depends on whether the player lacks the open-other
    				// permission or simply isn't on this sack's share list.
    				if (!(player.hasPermission(Perms.OPEN_OTHER.getNode())))
    					Utils.sendMsg(player, ChatColor.DARK_RED + "No Permission to open others Knapsacks!");
    				else
    					Utils.sendMsg(player, ChatColor.RED + "You don't have access to this shared Knapsack!");
    				
    				if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
    				noShare = 1;
    			}
    		}
    	}
		return noShare;
	}
	
	/**
	 * Deletes every aged sack of the player. When the player is online and holds the drop
	 * permission, each sack's contents are first dropped at the player's feet. live set to
	 * "LOGOUT" forces offline handling even if the player object still reports online.
	 */
	public void doSackCleanup(Player player, String live) 
	{
		String uuid = player.getUniqueId().toString();
		// Offline handling skips item drops and the chat message; only the stored records and held
		// items are removed.
		boolean online = (live.equalsIgnoreCase("LOGOUT")) ? false : (player.isOnline()) ? true : false;
		
		if (plugin.playerCleanDays > 0) 
		{
			// A positive housekeeping task id means expiry tasks were scheduled for this player,
			// which allows cleanup and later triggers doPlayerKillTasks.
			boolean tasks = (plugin.getPlayerHouseKeepingTask(uuid) > 0) ? true : false;
			boolean cleanup_with_drops = (plugin.hasPermission(player, Perms.CLEANUP_DROPS.getNode())) ? true : false; 
			
			// Cleanup also runs with no scheduled task when expiry events are disabled; otherwise
			// an online player is told there is nothing to clean.
			if (tasks || !NotificationServices.getEventExpiryEnabled()) 
			{
				boolean dropped = false;
				int cleanCounter = 0, knapsackId = 0;
				
				Map<Integer,String> oldSacks = getAgedSacks(player, uuid, 0);
				
				for (Map.Entry<Integer, String> entry : oldSacks.entrySet()) 
				{
					knapsackId = entry.getKey();
					String knapsack  = entry.getValue();
					
					// Items are dropped before the sack is deleted, because the inventory read
					// would find nothing after deleteKnapsack.
					if (online && cleanup_with_drops)
					{
						ItemStack[] items = SackData.instance.getKnapsackInventory(uuid, knapsack);
						if (items != null)
						for (ItemStack itemDrop : items)
						{
							if (itemDrop != null && itemDrop.getAmount() > 0)
							{
								// Each dropped stack gets the configured pickup delay, so the
								// owner can't pick it up at once either, as the message below
								// explains.
								Item dropped_items = player.getWorld().dropItemNaturally(player.getLocation(), itemDrop);
								dropped_items.setPickupDelay(NotificationServices.getEventExpiryCleanItemPickupDelay());
								if (!dropped) dropped = true;
							}
						}						
					}
					
					// After the sack record goes, its auto-fill entry is cleared and the matching
					// sack item is removed from the player's inventory.
					instance.doKnapsackRemoval(uuid, knapsack);
					FillMethods.instance.doFillRemoval(player, uuid, String.valueOf(knapsackId), online);
					
					// isHolding looks up the sack item in the player's inventory; when one is
					// found, that exact stack is removed.
					ItemStack isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
					if (isHolding != null)
					{
						player.getInventory().remove(isHolding);
					}
					cleanCounter++;
				}	
				if (tasks) {
					SystemMethods.instance.doPlayerKillTasks(uuid, ChatColor.stripColor(player.getName()));
				}
				if (dropped && online) {
					StringBuilder ms = new StringBuilder();
					// Plural suffix example: cleaning 1 sack gives "Knapsack", cleaning 3 gives
					// "Knapsacks".
					ms.append(ChatColor.GREEN).append("Items in the cleaned Knapsack").append((cleanCounter > 1) ? "s" : "").append(" were dropped, not trashed!");
					ms.append(ChatColor.GRAY).append("\nNo one, including you, can pick em up just yet!\n");
					ms.append(NotificationServices.getEventExpiryConfirm());
					Utils.sendMsg(player, ms.toString());
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CLEANDROP.getNodeName(), 10, 1);
				}
				if (NotificationServices.getNsGeneralConsoleEnabled() && cleanCounter > 0)
				{
					// The console line says the player cleaned up when online and calls it an auto
					// system cleanup otherwise.
					String sysPly = (online) ? ChatColor.stripColor(player.getName()) + " has cleaned up all" : " auto system cleanup for " +  ChatColor.stripColor(player.getName()) + "'s";
					Knapsacks.logger.log(Level.INFO, String.format("%s %s %s expired plugin.", "[Knapsacks]:", sysPly, cleanCounter));
				}
				
			} 
			else
			{
				if (online) 
				{
					Utils.sendMsg(player, ChatColor.DARK_RED + "Nothing to Cleanup! No Expired plugin. Exist...");
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
			}
		}
	}
	
	/**
	 * Deletes one sack and then, if that was the owner's last sack, the owner record too. The
	 * delete must come first so the count check sees the new total.
	 */
	public void doKnapsackRemoval(String uuid, String knapsack) 
	{
		SackData.instance.deleteKnapsack(uuid, knapsack);
		
		if (SackData.instance.getPlayerKnapsacksTotalCount(uuid) == 0 && SackData.instance.sackOwnerUUIDExist(uuid.toString()))
			SackData.instance.deleteKSackOwner(uuid);
	}
	
	/**
	 * Appends the sack owner's name to the title when the viewer is an admin manager on their own
	 * UUID or is opening another owner's sack. Otherwise, for a player's own sack, the sack name
	 * is appended.
	 */
	public String parsePreOpenSackTitle(Player player, String title, Boolean isAdminManager, String sackOwnerUUID, String knapsack)
	{
		if (isAdminManager && sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString()))
			title += SackData.instance.getSackOwnerName(sackOwnerUUID);
		else if (!sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString())) 			  
			title += SackData.instance.getSackOwnerName(sackOwnerUUID);
		else
			title += knapsack;
			
		return title;
	}
	
	/**
	 * Plays the open sound for the owner. For anyone else it plays the open-other sound and passes
	 * the event to PlayerFeeds.sackOpen.
	 */
	public void doSackOpenEvent(Player player,  String sackOwnerUUID, String sackIdValue, String title)
	{
		if (plugin.sameKnapsackOwnersUUID(sackOwnerUUID, player))
		{
    		if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.SACKOPEN.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
    	else 
    	{
    		if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.OPENOTHER.getNodeName(), 10, 1);
    		PlayerFeeds.sackOpen(player, sackOwnerUUID, sackIdValue, title);
    	}
	}
	
	/**
	 * Sends the aged-sack report: a notice when the map is empty, else a header, the formatted
	 * table and a legend for its H, S and P flag columns.
	 */
	public void showPlayerOldSacks(Map<Integer,String> oldSacks, Player player, String playerUUID, int size) 
	{
		String header = "", listing = "";
		
		if (oldSacks.size() == 0) {
			// size 0 means all sizes, so the size text is only added for a positive size, e.g.
			// size 27 gives "of that size [&727&4]".
			header = ChatColor.DARK_RED + "No Expired Knapsacks" + ((size > 0) ? " of that size [&7" + size + "&4] " : "") + "Exist...";
			Utils.sendMsg(player, header);
			if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return;
		}
		
		// The owner name is looked up by UUID and passed down so formatSackList can match held
		// sack items against it.
		listing = instance.formatSackList(oldSacks, playerUUID, player, SackData.instance.getSackOwnerName(playerUUID));
		
		Utils.sendMsg(player, ChatColor.YELLOW + "-----------------------------------------------------");
		Utils.sendMsg(player, ChatColor.AQUA + ChatColor.stripColor(player.getName().toUpperCase()) + "'S " + NotificationServices.getEventExpiryHeaderTag());
		Utils.sendMsg(player, ChatColor.DARK_RED + "-----------------------------------------------------");
		Utils.sendMsg(player, ChatColor.WHITE + listing);
		Utils.sendMsg(player, ChatColor.DARK_RED + "-----------------------------------------------------");
		Utils.sendMsg(player, " &4H &7= &dhas inv. &7| &4S &7= &dhas shares &7 | &5P &7= &din your inv. &7|&c expired");		
	}
	
	/**
	 * Checks an item against a comma-separated material list chosen by where: the per-size list
	 * for "KNAPSACKS", the global list for "GLOBAL", none otherwise. Spaces are stripped and names
	 * compare case-insensitively, so "DIAMOND, tnt" blocks TNT.
	 */
	public boolean isBlacklistedItem(String where, ItemStack item, int size) 
	{
		String[] bList = null;
		
		switch(where.toUpperCase()) {	
			case "KNAPSACKS":
				String atbl = plugin.sackBlackListed(String.valueOf(size));
				// An absent or empty list for this sack size means nothing is blacklisted for it.
				if (atbl == null || atbl.isEmpty()) return false;
					atbl = atbl.replaceAll(" ", "");
					bList = atbl.split(",");
				break;
			case "GLOBAL":
				String tbl = plugin.globallyBlackListed().replaceAll(" ", "");
				if (tbl == null || tbl.isEmpty()) return false;
				bList = tbl.split(",");
				break;
			default: bList=null;
		}
				
		if (bList != null && bList.length > 0) 
		{
			for (String bl : bList)
			{
				// The material is looked up by the item type's own name, so the compared text is
				// the enum constant name, such as TNT.
				String matl = Material.getMaterial(item.getType().name()).toString();
				if (matl.equalsIgnoreCase(bl))
					return true;
			}
			return false;
		}
		
		return false;				
	}
	
	/**
	 * Matches by material type only, then needs the mapped sack id to equal sackId. The same
	 * material blacklisted for sack 3 doesn't block sack 5.
	 */
	public boolean isBlackListed(HashMap<ItemStack, Integer> blacklisted, ItemStack item, int sackId) 
	{
		Set<Map.Entry<ItemStack, Integer>> blItemSacks = blacklisted.entrySet();
		
		for( Map.Entry<ItemStack, Integer> itm : blItemSacks ) 
		{
			if(itm.getKey().getType() == item.getType()) 
			{
				if (Knapsacks.debug) System.out.println("itm: " + itm.getKey() + " of sackId: " + itm.getValue());
				if(itm.getValue() == sackId) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * True as soon as one slot of the same material can absorb the whole stack. Example with a 64
	 * limit: slot 40 plus stack 20 makes 60, true; slot 40 plus stack 30 makes 70, so scanning
	 * continues.
	 */
	public boolean stackNotFull(Inventory invStacks, ItemStack stack) 
	{
		for ( ItemStack inv : invStacks.getContents() ) 
		{
			if (inv != null && stack != null && inv.getType() == stack.getType()) 
			{
				if (Knapsacks.debug) System.out.println("stackNotFull: inv: " + inv + ", invAmt: " + inv.getAmount() + ", stack: " + stack + ", stkAmt: " + stack.getAmount());
				
				if (stack.getAmount() + inv.getAmount() <= stack.getMaxStackSize()) 
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds one colored row per sack, giving last-used date, id, size and H/S/P flags, then the
	 * name. The rows are drawn red once the sack is past its expiry and gold otherwise. An empty
	 * map yields an empty string.
	 */
	public String formatSackList(Map<Integer, String> knapsacks, String playerUUID, Player player, String player_name)
    {			
		StringBuilder sackList = new StringBuilder();
		
		if (knapsacks.size() > 0) {
			
			// Fixed-width column header; the widths line up with the leftPad calls for id (3) and
			// size (2) below.
			sackList.append(String.format("&8%9s: %3s %4s  %2s  %2s  %2s  %10s%n", "LAST USED", " ID", " SIZE", "&4H&8", "&5S&8", "&5P&8", "SACK  NAME"));
			sackList.append("&8-----------------------------------------------------&6\n");
			
			for ( Map.Entry<Integer, String>  entry : knapsacks.entrySet() ) 
			{
				Integer id = entry.getKey();
				String knapsack = entry.getValue();
				String size = String.valueOf(SackData.instance.getKnapsackSize(playerUUID, knapsack));
				String sackname = SackData.instance.getSackName(playerUUID, id);
				String sackdate = SackData.instance.getKnapsackDate(playerUUID, knapsack);
				
				// Both values are in seconds. Example: playerCleanDays 30 gives 2,592,000, and a
				// sack last used 31 days ago has 2,678,400 elapsed, so the difference is negative
				// and the row turns red. With cleaning off, 365 minus 1 stays positive and rows
				// stay gold.
				long days = (plugin.playerCleanDays > 0) ? sackExpiryDays("PLAYER") : 365;
				long daysLeft = (plugin.playerCleanDays > 0) ? instance.daysLeft(days, sackdate) : 1;
								
				sackList.append((days-daysLeft) <= 0 ? "&c" : ChatColor.GOLD).append(Utils.dateFormatter(sackdate) + " : ");
				
				sackList.append((days-daysLeft) <= 0 ? "&c" : ChatColor.GOLD).append(Utils.leftPad(String.valueOf(id), 3, " ", "0") + "  ");
				sackList.append((days-daysLeft) <= 0 ? "&c" : ChatColor.GOLD).append(Utils.leftPad(size, 2, " ", "0") + "   " + ChatColor.GOLD);	
					
				// H is Y when the sack holds any item and N when every slot is empty.
				sackList.append((isSackEmpty(playerUUID, knapsack) ? (ChatColor.DARK_GRAY + "N ") : (ChatColor.DARK_RED + "Y ")) + " ");
				sackList.append((SackData.instance.getKnapsackHasShares(playerUUID, id) ? (ChatColor.DARK_RED + "Y ") : (ChatColor.DARK_GRAY + "N ")) + " " + ChatColor.GOLD);
				
				ItemStack isHolding = SackItems.isHolding(knapsack, player, player_name);
								
				if (isHolding != null) 
				{
					if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(ChatColor.stripColor(player.getName())))
						sackList.append(ChatColor.DARK_PURPLE + "Y ");
					else
						sackList.append(ChatColor.DARK_GREEN + "Y ");
				} 
				else
					sackList.append(ChatColor.DARK_GRAY + "N ");
					
				sackList.append((days-daysLeft) <= 0 ? "&c" : ChatColor.GOLD).append("  " + sackname + "\n");
			}
		}
		else
		{
			sackList.append("");
		}
		return sackList.toString();
    }

	/**
	 * Returns the seconds elapsed between sackDate, in "yyyy-MM-dd HH:mm:ss" form, and now.
	 * Callers compare it with sackExpiryDays, which is also in seconds.
	 */
	public long daysLeft(long days, String sackDate)
	{
		Date sackdate = null;
		Date date = new Date();
		try {
			sackdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(sackDate);
		} catch (ParseException e) {
			e.printStackTrace();
			e.getMessage();
		}
		long cutoff = date.getTime() - sackdate.getTime();
		cutoff = TimeUnit.MILLISECONDS.toSeconds(cutoff);

		return cutoff;
	}
	
	/**
	 * Converts the configured day count to seconds: "PLAYER", in any case, uses playerCleanDays
	 * and any other type uses systemCleanDays. For example 7 days gives 604,800.
	 */
	public long sackExpiryDays(String type)
	{
		if (type.equalsIgnoreCase("PLAYER"))
			return plugin.playerCleanDays * 86400;
		else
			return plugin.systemCleanDays * 86400;
	}
	
	/**
	 * Empty means every stored slot is null; a single non-null stack makes it non-empty.
	 */
	public boolean isSackEmpty(String uuid, String knapsack)
	{
		ItemStack[] inv = SackData.instance.getKnapsackInventory(uuid, knapsack);	
		for (ItemStack slot : inv)
			if (slot != null) return false;
		
		return true;
	}
	
	/**
	 * The size string is mapped through SackItems.getEnumSackName to choose the config section
	 * read, e.g. Knapsacks.<name>.Max-Shares.
	 */
	public int maxSackShares(String size)
    {
		return plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max-Shares");
    }
    
    public int maxSackWeight(String size)
    {
		return plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max-Weight");
    }

	/**
	 * True at or above the global per-player cap, so a player with exactly the maximum can't make
	 * another.
	 */
	public boolean atMaxKnapsacks(Player player) 
	{
		int sacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());	
		if (sacks >= Knapsacks.MAX_PLAYER_SACKS) return true;
		return false;
	}
	
	/**
	 * Same at-or-above rule for one size: with Max 3 and 3 sacks of that size, the answer is
	 * already true.
	 */
	public boolean atMaxSacks(Player player, String size)
	{
		int hasSacks = SackData.instance.getPlayerKnapsackSizeCount(player.getUniqueId().toString(), Integer.valueOf(size));
		int maxSizeSacks = plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max");	
		if (hasSacks >= maxSizeSacks) return true;
		return false;
	}
	
	public int maxAutoFills() 
	{
		return plugin.getConfig().getInt("Config.AutoFill.MaxSacks");
	}
	
	/**
	 * Counts auto-fills as the comma-separated pieces minus one. "x,4,7" gives 3 pieces, counted
	 * as 2, and an empty string gives one piece and zero fills.
	 */
	public Boolean atMaxFills(Player player) 
	{
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		String[] f = fills.split(",");	
		if ((f.length-1) >= maxAutoFills()) return true;
		return false;
	}
	
	/**
	 * Rejects reserved words first, then names that would be too long with the GUI title added.
	 * The first failure sends its message and sound and returns false.
	 */
	public Boolean isvalidName(Player player, String oldSackName, String sackOwner, String newName)
    {
		if (plugin.isReservedName(newName))
		{					
			Utils.sendMsg(player, ChatColor.RED + "Name has reserved or knapsack specific words. Can't use that name!");
			if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return false;
		} 
		
		else if (plugin.isNamePlusGuiTooLong(newName)) 
		{
			Utils.sendMsg(player, ChatColor.RED + "Name is too long! Shorten it up!");
			if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return false;
		}
		return true;
    }
    
    /**
     * Only the held item's display name is replaced; its lore, which holds the sack name and
     * owner, is left as it was.
     */
    public void itemLoreUpdate(Player player, String oldSackName, String sackOwner, ItemStack heldItem, String newName)
    {
    	ItemMeta itmMeta = heldItem.getItemMeta();
    	itmMeta.setDisplayName(newName);
    	heldItem.setItemMeta(itmMeta);    	
    }
	
	/**
	 * When a player leaves while a death inventory is still saved, the items are stored as death
	 * sacks and then the saved copy is cleared. Saving comes first so the items exist in one place
	 * at all times.
	 */
	public void CheckPlayerOnDeath(Player  player, String playerUUID) 
	{
		if (InventoryManager.instance.hasSavedInventory(player)) 
		{
			if (NotificationServices.getNsGeneralConsoleEnabled())
				Knapsacks.logger.log(Level.INFO, String.format("%s %s is quitting before respawning; has DeathSacks! Saving...", "[Knapsacks]:", ChatColor.stripColor(player.getName())));

			ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);

			SackData.instance.saveDeathSacks(playerUUID, invArray);
			InventoryManager.instance.clearSavedInventory(player);
		}
	}
	
	/**
	 * A sack counts as expired when its name matches, ignoring case, one of the player's aged
	 * sacks of any size.
	 */
	public boolean isKnapsackExpired(Player player, String uuid, String knapsack) 
	{
		Map<Integer,String> oldSacks = getAgedSacks(player, uuid, 0);
		
		boolean isExpired = false;
		
		for ( Map.Entry<Integer, String>  entry : oldSacks.entrySet() ) {
			String sack  = entry.getValue();
			if (sack.equalsIgnoreCase(knapsack)) {
				isExpired = true;
				break;
			}
		}
		return isExpired;
	}
	
	/**
	 * Returns the number of aged sacks for which expiry notices were scheduled. It returns 0 when
	 * there are none or when isTask is false, and in both of those cases it only logs.
	 */
	public int BuildPlayerAgedSacks(Player player, String uuid, int size, boolean isTask)
	{
		long delay =  NotificationServices.getNsOjd();
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
		
		Map<Integer,String> oldSacks = getAgedSacks(player, uuid, size);
		
		if (oldSacks.size() > 0 && isTask) {
			if (taskConsole) Knapsacks.logger.log(Level.INFO, String.format("%s %s has %s expired Knapsacks", "[Knapsacks]:", ChatColor.stripColor(player.getName()), oldSacks.size()));
			generateExpiryTasks(player, oldSacks, delay);
			return oldSacks.size();
		}
		else 
		{
			if (taskConsole) Knapsacks.logger.log(Level.INFO, String.format("%s No Task Needed for %s. No Expired Knapsacks!", "[Knapsacks]:", ChatColor.stripColor(player.getName())));
		}
		return 0;
	}
	
	/**
	 * Runs the system-level expiry pass over every stored owner, each with a null player. It logs
	 * how many players and sacks were found aged.
	 */
	public void getSystemAgedSacks() 
	{
		boolean genConsole = NotificationServices.getNsGeneralConsoleEnabled();
		
		HashMap<String, String> owner = SackData.instance.getAllKnapsacksList();
		HashMap<Integer, String> oldSacks = null;
		HashMap<String, Integer> cleaned = new HashMap<>();
		
		System.out.println("-----------------------------------------------------" + "----");
		
		int ts = 0, pc = 0;
		
		for ( Map.Entry<String, String>  entry : owner.entrySet() ) 
		{
			String uuid = entry.getKey();
			OfflinePlayer pl = null;
				
			try {
					Map<Integer,String> knapsacks = SackData.instance.getKnapsackList(uuid, 0);
					// Aging is judged with the "SYSTEM" day count here, unlike getAgedSacks which
					// uses "PLAYER".
					oldSacks = SackData.instance.oldPlayerSacks(knapsacks, (Player) pl, uuid, "SYSTEM", true);			
					if (oldSacks.size() > 0) {
						cleaned.put(uuid, oldSacks.size());
						ts = ts + oldSacks.size();
						pc = pc + 1;
					}
					
			} catch (NullPointerException np) {
				np.printStackTrace();
				np.getMessage();
			}
		}
		
		// Example output for two owners with 1 and 4 aged sacks: "2 Players (5 Total Knapsacks)";
		// a count of exactly 1 drops the "s".
		if (genConsole) Knapsacks.logger.log(Level.INFO, String.format("%s System Auto Cleaned: %s Player%s (%s Total Knapsack%s)", "[Knapsacks]:", pc, (pc != 1) ? "s" : "" , ts, (ts != 1) ? "s" : ""));
	}
	
	/**
	 * Lists the owner's sacks of the given size (0 is passed for the all-sizes case) and keeps
	 * those old enough under the "PLAYER" expiry rule. The result is keyed by sack id and holds
	 * sack names.
	 */
	public Map<Integer, String> getAgedSacks(Player player, String uuid, int size) 
	{
			Map<Integer,String> knapsacks = SackData.instance.getKnapsackList(uuid, size);		
			Map<Integer,String> oldSacks = SackData.instance.oldPlayerSacks(knapsacks, player, uuid, "PLAYER", false);
			
			return oldSacks;
	}
	
	/**
	 * Schedules the expiry notice and the aged-sack list as two synchronous delayed tasks 50 ticks
	 * apart. The configured position decides which appears first: "BELOW" puts the notice first,
	 * anything else puts the list first. Nothing is scheduled when expiry listing is off.
	 */
	public void generateExpiryTasks(Player player, Map<Integer, String> oldSacks, long delay) 
	{	
		if (NotificationServices.getEventExpiryListOn()) 
		{
			if (NotificationServices.getEventExpiryListPos().equalsIgnoreCase("BELOW")) {
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksNotify(plugin, player), delay);
				// Example: delay 20 runs the first task at tick 20 and the second at 70. If delay
				// is -50 or lower the second falls back to 5 ticks.
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksList(plugin, player, oldSacks), (delay + 50 > 0) ? delay + 50 : 5);
			} else {
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksList(plugin, player, oldSacks), delay);
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new ExpiredSacksNotify(plugin, player), (delay + 50 > 0) ? delay + 50 : 5);
			}
		}
	}
	
	/**
	 * A null stack means the item in the player's hand is checked instead.
	 */
	public Boolean hasKnapsackLore(Player player, ItemStack itemStack) 
	{
		if (itemStack == null) itemStack = player.getItemInHand();
		
		if (itemStack.hasItemMeta()) {
			// The display-name test is only reached when the item has lore whose first line lacks
			// the "Knapsack~" marker.
			if (itemStack.getItemMeta().hasLore() && itemStack.getItemMeta().getLore() != null)
				if (itemStack.getItemMeta().getLore().get(0).contains("Knapsack~")) return true;
				else if (itemStack.getItemMeta().getDisplayName() != null && itemStack.getItemMeta().getDisplayName().contains("Crafted Knapsack<")) return true;
		}
		return false;
	}
	
	public boolean doSackStashing(Player player, int rawSlot, int slot, ItemStack clickedItem, InventoryClickEvent event, String container)
	{
		ItemStack cursorItem = event.getCursor();		
        // Bukkit can report an empty cursor as null or as an AIR stack; both fall back to the
        // clicked item.
        if (cursorItem == null) cursorItem = clickedItem;
        if (cursorItem != null && cursorItem.getType() == Material.AIR) cursorItem = clickedItem;
        
        boolean stashed = false, deLored = false;
        
        if (cursorItem == null && clickedItem == null) event.setCancelled(true);
        
        if (!event.isCancelled()) 
        {      
        	String knapsack = ChatColor.stripColor(cursorItem.getItemMeta().getLore().get(0));	
			String sackOwner = ChatColor.stripColor(cursorItem.getItemMeta().getLore().get(1));	
			String ownerUUID = SackData.instance.getSackOwnerUUID(sackOwner);
			
			int ownerSackId = SackData.instance.getKnapsackId(ownerUUID, knapsack);
			String openKnapsack = plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
			int openSackId = SackData.instance.getKnapsackId(player.getUniqueId().toString(), openKnapsack);
			
			boolean samePlayer = plugin.sameKnapsackOwners(sackOwner, player);
			// The owner's Player is only looked up when someone else is moving the sack, since
			// only then is a notice sent.
			Player ownerPlayer = (samePlayer) ? null : plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
			
			// The stash id starts as "name," with the owner's name for an own sack and the
			// clicker's name otherwise; each branch below then appends a location or clears it.
			String stashId = (samePlayer) ? ChatColor.stripColor(sackOwner) + "," : ChatColor.stripColor(player.getName()) + ",";
			
			String stashDeStash = ""; 
	        
			if (Knapsacks.debug) System.out.println("inv-size: " + event.getInventory().getSize() + ", top-size: " + event.getView().getTopInventory().getSize() + ", bot-size: " + event.getView().getBottomInventory().getSize());
			
			if (event.getView().getTopInventory() != null)
			{
				/// an open knapsack ///
            	if (plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode()) != null && plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode()) != null) 
            	{            				
            		// Raw slots below the open sack's size belong to the sack itself, so a click
            		// there takes the item out of it.
            		if (rawSlot < Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode()))) 
            		{
                		if (Knapsacks.debug) System.out.println("to player - (<): top_view(" + event.getInventory().getSize() + ")-rawSlot_: " + rawSlot + ", slotType: " + event.getSlotType() + ", slot: " + slot);
                		if (Knapsacks.debug) System.out.println("openKnapsack: " + openKnapsack + ", openSackId: " + openSackId);
                		stashDeStash = "Removed ";
                		if (samePlayer) 
                		{
                			// Taking your own sack back into your inventory clears the stash id,
                			// so no stash location is stored for it.
                			stashId = ""; 
                		}
            		} 
            		else
            		{   
            			if (Knapsacks.debug) System.out.println("to container(sack) - (>): top_view(" + event.getInventory().getSize() + ")-rawSlot_: " + rawSlot + ", slotType: " + event.getSlotType() + ", slot: " + slot);           			
            			if (Knapsacks.debug) System.out.println("openKnapsack: " + openKnapsack + ", openSackId: " + openSackId);
                		// Putting the item into an open sack stores "name,sackId", e.g. "Alex,12",
                		// and strips any auto-fill lore from it.
                		stashId+= openSackId;
                		stashDeStash = "Placed ";
                		deLored = FillMethods.instance.doRemoveFillLoreFromKnapsack(player, cursorItem, container);
            		}
	            } 
            	else 
            	{
	            	if (event.getInventory().getType() == InventoryType.PLAYER) 
	            	{ ///PLAYER TO PLAYER OPEN ///
	            		// In a player-type view the raw slots below the inventory size are the top
	            		// inventory, so a click there counts as removal.
	            		if (rawSlot < Integer.valueOf(event.getInventory().getSize()))
	                	{
	                		if (Knapsacks.debug) System.out.println("player-to-player - (<): top_view(" + event.getInventory().getSize() + ")-rawSlot_: " + rawSlot + ", slotType: " + event.getSlotType() + ", slot: " + slot);	            			
	                		if (Knapsacks.debug) System.out.println("openKnapsack: " + openKnapsack + ", openSackId: " + openSackId);
	                		stashDeStash = "Removed ";
	                		if (samePlayer) 
	                		{
	                			stashId = ""; 
	                		}
	            		} 
	                	else
	                	{
	            			if (Knapsacks.debug) System.out.println("player-to-playercontainer(player) - (>): top_view(" + event.getInventory().getSize() + ")-rawSlot_: " + rawSlot + ", slotType: " + event.getSlotType() + ", slot: " + slot);	            			
	            			if (Knapsacks.debug) System.out.println("openKnapsack: " + openKnapsack + ", openSackId: " + openSackId);
	                		stashDeStash = "Placed ";
	                		deLored = FillMethods.instance.doRemoveFillLoreFromKnapsack(player, cursorItem, container);
	            		}		            					                    		
	            	} 
	            	else 
	            	{
	            		if (event.getInventory().getType() == InventoryType.CHEST) 
	            		{
		            		// In a chest view the raw slots below the chest size are chest slots,
		            		// so the item counts as placed in the chest.
		            		if (rawSlot < Integer.valueOf(event.getInventory().getSize())) 
		            		{
	            				Location chestLoc = event.getView().getPlayer().getLocation();
	                			if (Knapsacks.debug) System.out.println("to container(chest) - (>): top_view(" + event.getInventory().getSize() + ")-rawSlot_: " + rawSlot + ", slotType: " + event.getSlotType() + ", slot: " + slot);	                			
	                			// The location appended comes from the clicking player's position
	                			// and view angles, not the chest block.
	                			stashId+= chestLoc.getX() + "," + chestLoc.getY() + "," + chestLoc.getZ() + "," + chestLoc.getYaw() + "," + chestLoc.getPitch();
	                			stashDeStash = "Placed ";
	                			deLored = FillMethods.instance.doRemoveFillLoreFromKnapsack(player, cursorItem, container);
	        				} 
		            		else 
		            		{
		            			if (Knapsacks.debug) System.out.println("to player - bottom(<): top_view(" + event.getInventory().getSize() + ")-rawSlot_: " + rawSlot + ", slotType: " + event.getSlotType() + ", slot: " + slot);
		            			stashDeStash = "Removed ";
		            			if (samePlayer) 
		                		{
		                			stashId = ""; 
		                		}
		            		}     						
	            		}
	            	}
            	}
            	
            	if (Knapsacks.debug) System.out.println(stashDeStash + "Item("+ cursorItem.getType().name() + "): " + ((cursorItem != null) ? cursorItem.getType() : "null") + "-rawSlot_: " + rawSlot + ", slot: " + slot);            	
			}
			
			if (stashId != null || stashId.isEmpty())
			{
				// If the id begins or ends with a comma, every comma is removed, so a lone "Alex,"
				// becomes "Alex". A complete "Alex,12" keeps its comma.
				if (stashId.startsWith(",") || stashId.endsWith(",")) stashId = stashId.replace(",", "");
					
				SackData.instance.setKnapsackStashId(ownerUUID, ownerSackId, stashId);
				
				StringBuilder msg = new StringBuilder(); 
				String prep = "", where = "";				
				String pn = ChatColor.WHITE + ChatColor.stripColor(player.getName());

				msg.append(ChatColor.GREEN).append("Your " + ChatColor.WHITE + knapsack + ChatColor.GREEN + " was ");
				msg.append(stashDeStash);
				// The container name selects the phrase: text with "CHEST" means a chest, text
				// with "Sack" means the clicker's knapsack, anything else their inventory.
				prep = (stashDeStash.contains("Placed")) ? "in " : "from ";
				where = (container.contains("CHEST")) ? prep + "a Chest" : (container.contains("Sack")) ? prep + pn + "'s Knapsack" : prep + pn + "'s Inventory"; 
				
				msg.append(where);
				
				// Only the owner is told, and only when another player moved the sack while the
				// owner is online.
				if (!samePlayer && ownerPlayer != null && ownerPlayer.isOnline()) Utils.sendMsg(ownerPlayer, msg.toString());
				stashed = true;
				
			}
        }

		return stashed;
	}
	
	public void notifyPlayersOnKnapsackPickup(Player player, ItemStack stack)
	{		
		String sackOwner = ChatColor.stripColor(stack.getItemMeta().getLore().get(1));
		if (!plugin.sameKnapsackOwners(sackOwner,player)) 
		{			
			Player ownerPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
							
			if (ownerPlayer != null && ownerPlayer.isOnline()) 									
				Utils.sendMsg(ownerPlayer, "&5" + ChatColor.stripColor(player.getName()) + " &ajust picked up your &f" + stack.getItemMeta().getLore().get(0));	
			
			Utils.sendMsg(player, "&aYou picked up &f" + ChatColor.stripColor(sackOwner) + "'s &7" + stack.getItemMeta().getLore().get(0) + "&a Hmmm...");	
		}
	}
	
	/**
	 * Makes sure the opening player has a sack-owner record, then returns the UUID string for
	 * sackOwner. Another owner's UUID comes from stored data, while the player's own comes from
	 * plugin.getUUID.
	 */
	public String getSetSackOwnerInfo(Player player, String sackOwner, String strDate)
	{
		String whoIsOpening = ChatColor.stripColor(player.getName());
		String feeds = "not yet implemented";
		
		if (!SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName())))
			SackData.instance.createSackOwner(ChatColor.stripColor(player.getName()), player.getUniqueId().toString(), feeds, null, strDate, null, null);
		
		if (!sackOwner.equalsIgnoreCase(whoIsOpening))
			sackOwner = SackData.instance.getSackOwnerUUID(sackOwner);
		else
			sackOwner = plugin.getUUID(sackOwner).toString();
		
		return sackOwner;
	}
	
	/**
	 * Predicts whether a new or incoming sack would exceed the per-size or total limit, counting
	 * it before comparing with greater-than. Example: Max 3 and 3 owned, with makesnew, gives 4,
	 * which is over 3, so true. The per-size message wins when both are exceeded. Holders of the
	 * override permission always get false.
	 */
	public boolean atMaxAllowables(Player player, String knapsack, int size, boolean makesnew, boolean msg)
	{
		int hasSizeSacks = SackData.instance.getPlayerKnapsackSizeCount(player.getUniqueId().toString(), Integer.valueOf(String.valueOf(size)));
		int totalSacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());
		int maxSizeSacks = plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max");
		String configName = plugin.getConfig().getString("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Name");
		String sackName = Utils.truncate(configName, 32);
		
		if (!player.hasPermission(Perms.MAX_OVERRIDE.getNode())) 
		{
			if (makesnew) { hasSizeSacks++; totalSacks++; }
			// A freshly made sack named "New <configured name>" also counts once if a sack item
			// with that lore is already in the inventory; the loop stops at the first match.
			if (knapsack.equalsIgnoreCase("New " + sackName)) {
				for (ItemStack item : player.getInventory().getContents())
					if (item != null&& SackItems.isItemOfMaterialKnapsack(item.getType()))
						if (item.getItemMeta().hasLore() && item.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack)) { hasSizeSacks++; totalSacks++; break; }
			}
			if (hasSizeSacks > maxSizeSacks) {
				if (msg) Utils.sendMsg(player, ChatColor.RED + "You will exceed the allowable Knapsacks for that size!");
				return true;
			}
			else if (totalSacks > Knapsacks.MAX_PLAYER_SACKS) { 
				if (msg) Utils.sendMsg(player, ChatColor.RED + "You will exceed the total allowable Player Knapsacks!"); 
				return true; 
			}		
		}		
		return false;	
	}
	
	/**
	 * Free room for itemToCheck in the player's inventory slots 0 up to knapsackSize minus one.
	 */
	public int getPlayerFreeSpaces(Player player, ItemStack itemToCheck, int knapsackSize)
	{
		return getFreeSpaces(player, itemToCheck, player.getInventory(), 0, knapsackSize);
	}
	
	/**
	 * Counts how many more of itemToCheck fit in slots start to end minus one. An empty slot adds
	 * a full stack and a matching partial stack adds its remainder. Example with a 64 limit:
	 * empty, 50 of the same, 64 of the same and another item give 64+14+0+0=78.
	 */
	public int getFreeSpaces(Player player, ItemStack itemToCheck, Inventory inventory, int start, int end) 
	{
				
		int free = 0;
		
		// A range that is empty, reversed or runs past the inventory size yields 0 without
		// scanning.
		if (start < end && end <= inventory.getSize()) 
		{
			ListIterator<ItemStack> iter = inventory.iterator(start);
			int i = start;

			while (iter.hasNext() && i < end) 
			{
				ItemStack slot = iter.next();
				int maxAmount = itemToCheck.getMaxStackSize();
				
				if (slot == null) 
				{
					free += maxAmount;
				} 
				else if (isSameItem(slot, itemToCheck)) 
				{
					int freeInSlot = maxAmount - slot.getAmount();
					if (freeInSlot > 0) 
						free += freeInSlot;
				}
				i += 1;
			}
		}
		
		return free;
	}
	
	//Unified method for comparing two items
	public boolean isSameItem(ItemStack one, ItemStack two) {
		// The two-argument form never treats a durability of Short.MAX_VALUE as matching any
		// durability.
		return isSameItem(one, two, false);
	}
	/**
	 * Two non-null stacks match when type, durability, enchantments and meta all agree. With
	 * preDurabilityPre113 set, a durability of Short.MAX_VALUE on either side also passes the
	 * durability check. Any null argument gives false.
	 */
	public boolean isSameItem(ItemStack one, ItemStack two, boolean preDurabilityPre113) 
	{
		boolean same = false;
		
		if(one != null && two != null)
		{
			
			// First Check:  Material type must be the same
			boolean sameType = one.getType() == two.getType();
			
			// Second Check: Item damage (or durability, or data value)
			boolean sameDur = one.getDurability() == two.getDurability();
			boolean negativeDur = one.getDurability() == Short.MAX_VALUE || two.getDurability() == Short.MAX_VALUE;

			// Third Check:  Item enchantments must match
			boolean sameEnchant = false;
			boolean noEnchant = one.getEnchantments() == null && two.getEnchantments() == null;
			if (!noEnchant) 
			{
				sameEnchant = one.getEnchantments().equals(two.getEnchantments());
			}

			// Fourth Check: Item meta must match (unless both are empty)
			boolean sameMeta = false;
			// Both meta null counts as a match. If only one side has meta, both flags are false
			// and the stacks differ.
			boolean noMeta = one.getItemMeta() == null && two.getItemMeta() == null;
			if (noMeta)
				sameMeta = false;
			else 
			{
				if (one.getItemMeta() != null && two.getItemMeta() != null) 
					sameMeta = one.getItemMeta().equals(two.getItemMeta());
				else
					sameMeta = false;
			}

			same = sameType && (sameDur || (preDurabilityPre113 && negativeDur)) && (sameEnchant || noEnchant) && (sameMeta || noMeta);
		}
		return same;
	}

		/**
		 * Works out how many crafts the inventory supports, from the smallest matching stack
		 * divided by the ingredient amount. Example: stacks of 10 and 6 with 2 per craft give
		 * 6/2=3. amt -1 takes 3; an existing amt of 5 is lowered to 3 and 2 stays 2.
		 */
		private int checkItemInInventory(Inventory inventory, ItemStack ing, int amt) 
		{
		//the smallest matching stack divided by the ingredient amount gives the crafting amount.
		if (amt == 0 || ing == null) return amt;
		
		int ingAmount = ing.getAmount();
		int holdingAmount = 0;
		
		ListIterator<ItemStack> iter = inventory.iterator();
		// The first slot is read and discarded before the loop, so it never counts toward the
		// smallest stack.
		iter.next(); // the first slot is skipped
		while (iter.hasNext()) 
		{
		    ItemStack item = iter.next();
		    
		    if (item != null && isSameItem(item, ing, true)) 
		    {
		        int temp = item.getAmount();
		        // holdingAmount 0 marks "nothing found yet", so the first match is taken and later
		        // only smaller stacks replace it.
		        if (holdingAmount == 0 || holdingAmount > temp)
		            holdingAmount = temp;
		    }
		}
			// Integer division rounds down before floor is applied; with no matching stack the
			// result is 0 crafts.
			int craftAmount = (int) Math.floor(holdingAmount / ingAmount);
			
			if (amt == -1 || (amt > craftAmount)) 
				amt = craftAmount;
			
			return amt;
		}
	
	/**
	 * Copies the first size entries of inv into a new array of exactly size, padding with null. 27
	 * items into size 9 keeps the first 9, and 9 items into size 18 leaves slots 9 to 17 empty.
	 */
	public ItemStack[] newInventoryCollection(ItemStack[] inv, int size) 
	{
		List<ItemStack> invList = new LinkedList<ItemStack>();
		
		int index = 0;
		
		for (ItemStack item : inv) 
		{
			if (index < size)
				invList.add(item);			
			index++;
		}
		
		ItemStack[] newInv = new ItemStack[size];
		
		for (int items = 0; items < size; items++) {
			newInv[items] = (items < invList.size()) ? invList.get(items) : null;
		}
		
		return newInv;
	}

	/**
	 * Handles a right-click on a sack item whose lore has at least two lines. Clicking the sack
	 * that is already open, or clicking in a 5-slot inventory not titled "...crafting", is
	 * cancelled with a sound. Otherwise the click is cancelled and, if allowed, the clicked sack
	 * is opened after the GUI delay. Only then does it return true.
	 */
	public Boolean isRightClickable(Player player, InventoryClickEvent ev) 
	{
		boolean allowRightClick = false;
		
		if (ev.getCurrentItem().getItemMeta().getLore().size() > 1) 
		{
			String knapsack = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(0));	
			
			if (ev.getInventory().getSize() == 5 && !ev.getInventory().getName().endsWith("crafting")) 
			{
				ev.setCancelled(true);
				if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			} 
			else
			{
				if (!knapsack.equalsIgnoreCase(plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode())))
				{
					ev.setCancelled(true);
					String so = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(1));
					String soUUID = instance.getSetSackOwnerInfo(player, so, Utils.formatDate());
					
					// Another sack opens only if it belongs to the owner whose sack is open now,
					// or if the click came from a 5-slot inventory.
					if (so.equalsIgnoreCase(plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode())) || ev.getInventory().getSize() == 5)
					{
						if (hasRClickSizePermission(player, knapsack, ev))
						{
							allowRightClick = true;
							// Opening is delayed by KNAPSACK_GUI_DELAY ticks through a scheduled
							// OpenKnapsack task.
							plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, soUUID, SackParser.getKnapsackId(knapsack), knapsack), plugin.KNAPSACK_GUI_DELAY);
						} 
						else
						{
							ev.setCancelled(true);
							Utils.sendMsg(player, "&aYour not allowed to Right-Click that size Knapsack!");
							if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						}
					}
					else
					{
						if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
				} 
				else 
				{
					ev.setCancelled(true);
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
			}
		}
		return allowRightClick;
	}

	/**
	 * The all-sizes permission allows everything. Otherwise the sack's stored size picks the
	 * permission to check: 9, 18, 27, 36, 45 or 54. Size 0 is refused, and any other size, such as
	 * 20, is allowed.
	 */
	public boolean hasRClickSizePermission(Player player, String knapsack, InventoryClickEvent ev) 
	{
		if (plugin.hasPermission(player, Perms.OPEN_INV_RC_ALL.getNode())) return true;
		
		String so = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(1));
		int size = SackData.instance.getKnapsackSize(instance.getSetSackOwnerInfo(player, so, Utils.formatDate()), knapsack);
		
		if (size == 0) return false;
		if (size == 9)
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_9.getNode()))
				return false;
		
		if (size == 18)
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_18.getNode()))
				return false;
		
		if (size == 27)
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_27.getNode()))
				return false;
		
		if (size == 36)
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_36.getNode()))
				return false;
		
		if (size == 45)
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_45.getNode()))
				return false;
		
		if (size == 54)
			if (!plugin.hasPermission(player, Perms.OPEN_INV_RC_54.getNode()))
				return false;
				
		return true;
		
	}

	/**
	 * Guards clicks inside another player's open sack. Without both modify-other and share
	 * permission the click is cancelled. With share permission the click is also cancelled when no
	 * share access exists and either the sack has shares or modify-other is missing.
	 */
	public void clickIsOtherPlayerSack(Player player, String sackOwner, InventoryClickEvent ev) 
	{		
		if (!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode()) && !plugin.hasPermission(player, Perms.SHARE.getNode()))
		{
			ev.setCancelled(true);
			Utils.sendMsg(player, ChatColor.RED + "No permission to modify other players knapsacks!");
			return;
		}
		
		if (!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode()) && !plugin.hasPermission(player, Perms.SHARE.getNode()))
		{
			ev.setCancelled(true);
        	Utils.sendMsg(player, ChatColor.RED + "No permission to modify players shared Knapsacks");
        	if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
        	return;
		}
		
		if (plugin.hasPermission(player, Perms.SHARE.getNode()))
		{
	    	String ownerUUID = SackData.instance.getSackOwnerUUID(sackOwner);
			// The sack id comes from the owner's data, looked up by the sack name recorded for the
			// GUI this player has open.
			int sackId = SackData.instance.getKnapsackId(ownerUUID, plugin.getGuiNode(player,  String.valueOf(GUInodes.OPEN_ID.getNode())));
			
			if((SackData.instance.getKnapsackHasShares(ownerUUID, sackId) || !plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode())) && !Share.hasSharedAccess(player, ownerUUID, sackId)) 
	    	{
	    		ev.setCancelled(true);
	    		Utils.sendMsg(player, ChatColor.RED + "You don't have access to this Knapsack!");
	    		if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	    	}
		}
		else
		{
			if (Knapsacks.debug) System.out.println("_____________NOTHING!!!!!_______________");
		}
	}


	/**
	 * Puts a dropped sack item back on the player's cursor when restoring is allowed. A crafted
	 * knapsack stack keeps its dropped amount, while any other item on the cursor is set to one.
	 */
	public void doItemDropRestore(Player player, PlayerDropItemEvent event, ItemStack itemDropped) 
	{
		boolean doRestore = false;
		int stackSize = 0;
		
		String openSize = plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode());
		
		// && binds tighter than ||: the stash-other permission alone allows the restore, while
		// plain stash permission also needs an open sack size above 0.
		if (Integer.valueOf(openSize) > 0 && plugin.hasPermission(player, Perms.STASH_SACKS.getNode()) || plugin.hasPermission(player, Perms.STASH_SACKS_OTHER.getNode()))
			doRestore = true;
				
		if (itemDropped.getItemMeta().getDisplayName().contains("Crafted Knapsack<")) 
			stackSize = itemDropped.getAmount();
		
		if (doRestore) event.getPlayer().getInventory().getHolder().setItemOnCursor(itemDropped);			
		event.getPlayer().getInventory().getHolder().getItemOnCursor().setAmount((stackSize == 0) ? 1 : stackSize);
	}
}

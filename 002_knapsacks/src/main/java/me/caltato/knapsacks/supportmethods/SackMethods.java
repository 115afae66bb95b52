/*
 * Supplies the knapsack plugin's shared rules. It covers expiry and cleanup of old sacks, stash
 * tracking when knapsack items move between inventories, click, right-click and pickup checks, and
 * per-size or per-player limits. Methods read and write sack records through SackData.instance,
 * and read per-player GUI nodes (open sack id, owner, size) through the plugin. They also use the
 * plugin's stashingMatrix of per-player container snapshots. Stash detection needs
 * setPreStashInventory to record a snapshot before wasStashPerformed compares it with the
 * inventories afterwards. Ages are handled in seconds: day settings are multiplied by 86400, and
 * daysLeft returns elapsed seconds rather than days.
 */
package me.caltato.knapsacks.supportmethods;

import static me.caltato.knapsacks.Knapsacks.debug;
import static me.caltato.knapsacks.sounds.SoundEvents.areSoundsEnabled;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.NotificationServices.PlayerFeeds;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.commands.Share;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents.EventName;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.tasks.ExpiredSacksList;
import me.caltato.knapsacks.tasks.ExpiredSacksNotify;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Material;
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
	 * Held statically, so every SackMethods object and every method here reads the same plugin;
	 * each constructor call replaces it.
	 */
	private static Knapsacks plugin;

	public SackMethods(Knapsacks plugin) {
		this.plugin = plugin;
	}

	
	/**
	 * Shared object through which this class calls its own methods (instance.daysLeft,
	 * instance.doKnapsackRemoval and so on); methods read the static plugin field at call time, so
	 * it works once any constructor call has stored a plugin.
	 */
	public static SackMethods instance = new SackMethods(plugin);

	/**
	 * Returns 0 when no share rule applies (the player owns the sack, lacks the SHARE permission,
	 * or the sack has no shares), -1 when the player has shared access to the sack, and 1 when a
	 * shared sack is refused after a message and sound.
	 */
	public int doesHaveShareAccess(Player player, String sackOwnerUUID, int sackId) {
		int sacks = 0;
		if ((!plugin.sameKnapsackOwnersUUID(sackOwnerUUID, player)) &&
				plugin.hasPermission(player, Perms.SHARE.getNode())) {
			if (SackData.instance.getKnapsackHasShares(sackOwnerUUID, sackId)) {
				if (Share.hasSharedAccess(player, sackOwnerUUID, sackId)) {
					sacks = -1;
				} else {
					// The refusal text depends on OPEN_OTHER: without it the player is told they
					// may not open others' sacks at all, with it only that this shared sack is
					// closed to them.
					if (!player.hasPermission(Perms.OPEN_OTHER.getNode())) {
						Utils.sendMsg(player, ChatColor.DARK_RED + "No Permission to open others Knapsacks!");
					} else {
						Utils.sendMsg(player, ChatColor.RED + "You don't have access to this shared Knapsack!");						
					}
					if (areSoundsEnabled()) {
						Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(), 
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
					sacks = 1;
				}
			}
		}
		return sacks;
	}

	/**
	 * Deletes every aged sack of the player, optionally dropping its contents at the player's
	 * feet, then ends the player's housekeeping task and reports; nothing at all happens when
	 * playerCleanDays is 0 or less.
	 */
	public void doSackCleanup(Player player, String calledIn) {
		
		String playerUUID = player.getUniqueId().toString();
		// A LOGOUT call treats the player as offline even if Bukkit still reports them online,
		// which turns off the item drops, chat messages and sounds below and selects the automatic
		// wording in the console log.
		boolean isPlayerOnline = (calledIn.equalsIgnoreCase("LOGOUT")) ? false : player.isOnline();
		int taskOn = 0;
		boolean hasDrops = false;
		int sacksCleaned = 0;
		
		if (plugin.playerCleanDays > 0) {
			// A positive value means a housekeeping task is pending for this player; it decides
			// after the loop whether that task is killed.
			taskOn = plugin.getPlayerHouseKeepingTask(playerUUID);
			boolean hasTasks = (taskOn > 0) ? true : false;
			hasDrops = plugin.hasPermission(player, Perms.CLEANUP_DROPS.getNode());
			
			// With expiry events enabled and no pending task, the player is told there is nothing
			// to clean and the method stops before reading any sacks; with expiry events disabled
			// the sacks are checked regardless.
			if (!hasTasks && NotificationServices.getEventExpiryEnabled()) {
				// No cleanup task is pending for this player
				if (isPlayerOnline) {
					Utils.sendMsg(player, ChatColor.DARK_RED + "Nothing to Cleanup! No Expired plugin. Exist...");
					if (areSoundsEnabled()) {
						Sounds.instance.playSound(player, EventName.BADSACKSIZE.getNodeName(), 
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
				}
				return;
			}
			
			// Size 0 is passed as elsewhere in this class; the map is keyed by sack id, with
			// values being the sack strings used by the SackData lookups below.
			Map<Integer, String> oldSacks = getAgedSacks(player, playerUUID, 0);
			
			boolean hasBeenDropped = false; // Flag used to display message later on, shortly...
			
			for (Map.Entry<Integer,String> table: oldSacks.entrySet()) {
				int id = table.getKey();
				String knapsack = table.getValue();

				// Contents are dropped only for an online player holding CLEANUP_DROPS; otherwise
				// they disappear with the sack record.
				if (isPlayerOnline && hasDrops) {
					ItemStack[] sackInv = SackData.instance.getKnapsackInventory(playerUUID, knapsack);
					
					if (sackInv != null) {
						for (ItemStack itemDrop: sackInv) {
							if ((itemDrop != null) && (itemDrop.getAmount() > 0)) {
								hasBeenDropped = true;
								
								Item dropped = player.getWorld().dropItemNaturally(player.getLocation(), itemDrop);
								// The pickup delay from the expiry settings keeps the dropped
								// items on the ground for a while, which the closing message tells
								// the player about.
								dropped.setPickupDelay(NotificationServices.getEventExpiryCleanItemPickupDelay());
							}
						}
					}
				}
				
				// Removal runs after the contents were read, because the inventory comes from the
				// very record being deleted.
				instance.doKnapsackRemoval(playerUUID, knapsack);
				// The fill record is addressed by the sack id as a string, so it goes together
				// with the sack it belonged to.
				FillMethods.instance.doFillRemoval(player, playerUUID, String.valueOf(id), isPlayerOnline);
				
				// Remove Holders Knapsack if in their hand for some reason
				ItemStack isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
				// Any copy of the deleted sack still in the player's inventory is taken out so no
				// item refers to a removed record.
				if (isHolding != null) {
					player.getInventory().remove(isHolding);
				}
				sacksCleaned++;
			}
			// This will delete task now that all sacks are cleaned
			if (taskOn > 0) {
				SystemMethods.instance.doPlayerKillTasks(playerUUID, ChatColor.stripColor(player.getName()));
			}
			// Ending message for Player if dropped or not
			if (hasBeenDropped && isPlayerOnline) {
				StringBuilder msg = new StringBuilder();
				// Example: two cleaned sacks give 'Knapsacks', one gives 'Knapsack'.
				msg.append(ChatColor.GREEN).append("Items in the cleaned Knapsack" + (sacksCleaned > 1 ? "s" : "")
						+ " were dropped, not trashed!");
				msg.append(ChatColor.GRAY).append("\nNo one, including you, can pick em up just yet!\n");
				msg.append(NotificationServices.getEventExpiryConfirm());
				Utils.sendMsg(player, msg.toString());
				if (areSoundsEnabled()) {
					Sounds.instance.playSound(player, EventName.CLEANDROP.getNodeName(), 10, 1);
				}
			}
			
			// Auto Task LOGOUT message or Player Manual particular (not all) Command
			if (NotificationServices.getNsGeneralConsoleEnabled() && sacksCleaned > 0) {
				// Online cleanups are logged as done by the player, offline or LOGOUT ones as an
				// automatic system cleanup.
				String sysPly = (isPlayerOnline) ? ChatColor.stripColor(player.getName()) + " has cleaned up all" : 
					" auto system cleanup for " + ChatColor.stripColor(player.getName()) + "'s";
				Knapsacks.logger.log(Level.INFO, String.format("%s %s %s expired plugin.", 
						"[Knapsacks]:", sysPly, sacksCleaned));
			}
			return;
		}
	}


	/**
	 * Deletes one sack, then the owner record once the player has no sacks left; the count has to
	 * be taken after the delete, or the last sack would leave its owner record behind.
	 */
	public void doKnapsackRemoval(String playerUUID, String knapsack) {
		SackData.instance.deleteKnapsack(playerUUID, knapsack);
		if (SackData.instance.getPlayerKnapsacksTotalCount(playerUUID) == 0) {
			if (SackData.instance.sackOwnerUUIDExist(playerUUID.toString())) {
				SackData.instance.deleteKSackOwner(playerUUID);					
			}
		}
	}


	/**
	 * Traces: opening your own sack by command, or opening anybody else's sack, appends the
	 * owner's stored name; only a non-command open of your own sack appends sackName.
	 */
	public String parsePreOpenSackTitle(Player player, String title, Boolean cmd, String sackOwnerUUID, String sackName) {
		// Appends the owner name or the sack name to the GUI title
		if (cmd && sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString())) {
			title += SackData.instance.getSackOwnerName(sackOwnerUUID);
		} else if (!sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString())) {
			title += SackData.instance.getSackOwnerName(sackOwnerUUID);
		} else {
			title += sackName;
		}
		return title;
	}


	/**
	 * Own sacks get the configured open sound; another owner's sack gets the OPENOTHER sound at
	 * fixed volume 10 and pitch 1 plus a feed entry through PlayerFeeds.sackOpen.
	 */
	public void doSackOpenEvent(Player player, String sackOwnerUUID, String knapsack, String sackName) {
		if (plugin.sameKnapsackOwnersUUID(sackOwnerUUID, player)) {
			if (areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.SACKOPEN.getNodeName(), 
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
		} else {
			if (areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.OPENOTHER.getNodeName(), 10, 1);
			}
			PlayerFeeds.sackOpen(player, sackOwnerUUID, knapsack, sackName);					
		}
	}


	/**
	 * Sends the expired-sack table to the player in chat, or with logging set prints it to
	 * standard output without colours; size only changes the empty message, so size 27 gives 'No
	 * Expired Knapsacks of that size [27] Exist...'.
	 */
	public void showPlayerOldSacks(Map<Integer, String> oldSacks, Player player, String playerUUID, int size, boolean logging) {
		StringBuilder msg = new StringBuilder();
		
		if (oldSacks.size() == 0) {
			msg.append("&cNo Expired Knapsacks " + ((size > 0) ? "of that size [&7" + 
					size + "&c] " : "") + "Exist...");
			// The empty-list sound is for the player only; console runs stay silent.
			if (!logging) {
				if (areSoundsEnabled()) {
					Sounds.instance.playSound(player, EventName.BADSACKSIZE.getNodeName(), 
							Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
			}
		} else {
			// The table body comes from formatSackList with the same logging flag, so its column
			// header is already placed for the chosen output.
			String sackList = instance.formatSackList(oldSacks, playerUUID, player, SackData.instance.getSackOwnerName(playerUUID), logging);
			
			if (!logging) {
				msg.append("&e" + "-----------------------------------------------------");
				msg.append("\n&b" + ChatColor.stripColor(player.getName().toUpperCase()) + "'S " + 
					NotificationServices.getEventExpiryHeaderTag());
				msg.append("\n&4" + "-----------------------------------------------------");
				msg.append("\n&f" + sackList);
				msg.append("&4H&7=&dhas inv. &7|&5 S&7=&dshared &7|&5 P&7=&dcarrying. &7|&4 X&7=&dstashed &7|&c expired");
			} else {
				// Console text is built in the reverse of the chat order: legend first, then rows,
				// with the title line last.
				msg.append(Utils.parseColor("&4H&7=&dhas inv. &7|&5 S&7=&dshared &7|&5 P&7=&dcarrying. &7|&4 X&7=&dstashed &7|&c expired"))
					  .append("\n");
				msg.append("-----------------------------------------------------").append("\n")
				   .append(sackList).append("\n");
				msg.append("-----------------------------------------------------").append("\n")
				   .append(SackData.instance.getSackOwnerName(playerUUID).toUpperCase()).append("'S EXPIRED KNAPSACKS:").append("\n");
				msg.append("-----------------------------------------------------");
			}
		}
		// END
		if (msg.length() > 0) {
			if (!logging) {
				Utils.sendMsg(player, msg.toString());
			}
			if (logging) {
				// Console output is printed without color codes
				System.out.println(ChatColor.stripColor(msg.toString()));
			}
		}
		
	}


	/**
	 * Checks the stack's material name against a comma-separated list from the plugin: the global
	 * list for GLOBAL, or the list for the given sack size for KNAPSACKS. Any other context leaves
	 * items null and returns false, and so does an empty list.
	 */
	public boolean isBlacklistedItem(String context, ItemStack stack, int size) {
		String[] items = null;
		
		switch(context.toUpperCase()) {
		case "GLOBAL":
			// Spaces are removed in case the list is written as ITEM1, ITEM2, ...
			String gItems = plugin.globallyBlackListed().replaceAll(" ", "");
			if ((gItems != null) && !gItems.isEmpty()) {
				// Example: 'DIAMOND, STONE' becomes 'DIAMOND,STONE' and then ['DIAMOND', 'STONE'].
				items = gItems.split(",");
			} else {
				return false;
			}
			break;
		case "KNAPSACKS":
			String kItems = plugin.sackBlackListed(String.valueOf(size));
			if ((kItems != null) && !kItems.isEmpty()) {
				// Spaces are removed in case the list is written as ITEM1, ITEM2, ...
				items = kItems.replaceAll(" ", "").split(",");
			} else {
				return false;
			}
			break;
		}
		if ((items != null) && (items.length > 0)) {
			for(String item: items) {
				// Matching goes by the material's enum name and ignores case, so 'diamond' in the
				// list still blocks DIAMOND stacks.
				String matStack = Material.getMaterial(stack.getType().name()).toString();
				if (matStack.equalsIgnoreCase(item)) {
					return true;
				}
			}
		} else {
			return false;
		}
		return false;
	}
	
	/**
	 * Looks for an entry whose key has the stack's material and whose value equals sackId; item
	 * meta and amounts of the keys are not compared.
	 */
	public boolean isBlackListed(final HashMap<ItemStack,Integer> blacklisted, ItemStack stack, int sackId) {
		
		Set<Map.Entry<ItemStack,Integer>> blItemSacks = blacklisted.entrySet();
		
		for (Map.Entry<ItemStack, Integer> itm: blItemSacks) {
			if (itm.getKey().getType() == stack.getType()) {
				if (debug) { System.out.println("itm: " + itm.getKey() + " of sackId: " + itm.getValue()); }
				if (itm.getValue() == sackId) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * True when some stack of the same material in the inventory can take the whole incoming
	 * stack. Example with max stack 64: an existing 40 plus an incoming 20 gives 60 and returns
	 * true; an incoming 30 gives 70, so the next matching stack is tried, and false comes back if
	 * none fits.
	 */
	public boolean stackNotFull(Inventory invStacks, ItemStack stack) {
		for (ItemStack inv: invStacks.getContents()) {
			if (inv != null && stack != null && inv.getType() == stack.getType()) {
				if (debug) { System.out.println("stackNotFull: " + "inv: " + inv + ", invAmt: " + inv.getAmount() + ", stack: " + stack 
						+ ", stkAmt: " + stack.getAmount()); }
				if ((stack.getAmount() + inv.getAmount()) <= stack.getMaxStackSize()) {
					return true;
				} 
			}
		}
		return false;
	}
	

	/**
	 * Builds one row per sack: last-used date, id padded to 3, size padded to 2, and Y/N flags for
	 * has-items (H), shared (S), carried (P) and stashed (X). Rows of expired sacks are coloured
	 * &c, the rest &6; with logging the codes are parsed before returning, otherwise they stay as
	 * & codes for Utils.sendMsg.
	 */
	public String formatSackList(Map<Integer, String> knapsacks, String playerUUID, Player player, String playerName, boolean logging) {
		StringBuilder sackList = new StringBuilder();

		if (knapsacks.size() > 0) {
			if (!logging) {
				sackList.append(String.format("&8%9s: %3s %4s %2s %2s %2s %2s %10s%n", "LAST USED", " ID", 
						" SIZE", "&4H&8", "&5S&8", "&5P&8", "&4X&8", 
						"SACK  NAME"));
				sackList.append("&8-----------------------------------------------------&6\n");
			}
			for (Map.Entry<Integer, String> table: knapsacks.entrySet()) {
				Integer id = table.getKey();
				String knapsack = table.getValue();
				String size = String.valueOf(SackData.instance.getKnapsackSize(playerUUID, knapsack));
				String sackname = SackData.instance.getSackName(playerUUID, id);
				String sackdate = SackData.instance.getKnapsackDate(playerUUID, knapsack);
				
				// Both values are in seconds; when player cleanup is off, the fixed 365 and 1 give
				// 364 > 0, so no row is ever shown as expired.
				long days = (((plugin.playerCleanDays > 0) ? sackExpiryDays("PLAYER") : 365L));
				long daysLeft = (((plugin.playerCleanDays > 0) ? instance.daysLeft(sackdate) : 1L));
				// Expired means the elapsed time has reached the expiry period: with 30 days
				// (2592000 seconds), a sack last used 31 days ago gives 2592000 - 2678400 < 0 and
				// turns red.
				String lastUsed = ((days - daysLeft) <= 0) ? "&c" + Utils.dateFormatter(sackdate) : "&6" + Utils.dateFormatter(sackdate);
				String knapsackId = (((days - daysLeft) <= 0) ? "&c" : "&6") + Utils.leftPad(String.valueOf(id), 3, " ", "0");
				String knapsackSize = (((days - daysLeft) <= 0) ? "&c" : "&6") + Utils.leftPad(size, 2, " ", "0") + ChatColor.GOLD;
				// H reads Y when the sack holds at least one item, so the empty check is inverted
				// into the flag.
				String knapsackEmpty = (isSackEmpty(playerUUID, knapsack)) ? 
						ChatColor.DARK_GRAY + "N" : ChatColor.DARK_RED + "Y";
				String hasShares = (!SackData.instance.getKnapsackHasShares(playerUUID, id)) ? 
						ChatColor.DARK_GRAY + "N" + ChatColor.GOLD : ChatColor.DARK_RED + "Y" + ChatColor.GOLD;
				String carrying = "";
				if (!logging) {
					// The carried flag looks in the viewer's own inventory: Y when the held copy's
					// second lore line names this player, ? when it names someone else, N when no
					// copy is held. Console output has no viewer to check and always shows ?.
					ItemStack isHolding = SackItems.isHolding(knapsack, player, playerName);
					if (isHolding != null) {
						if (plugin.sameKnapsackOwners(isHolding.getItemMeta().getLore().get(1), player)) {
							carrying = ChatColor.DARK_PURPLE + "Y";
						} else {
							carrying = ChatColor.DARK_GREEN + "?";
						}
					} else {
						carrying = ChatColor.DARK_GRAY + "N";
					}
				} else {
					carrying = ChatColor.DARK_GREEN + "?";
				}
				// A non-empty stash id marks the sack as stashed; doSackStashing writes an empty
				// id when an owner moves their own sack back into their own inventory.
				String stashed = (SackData.instance.getKnapsackStashId(playerUUID, id).isEmpty()) ? 
						ChatColor.DARK_GRAY + "N" + ChatColor.GOLD : ChatColor.DARK_RED + "Y" + ChatColor.GOLD;
				String sname = ((((days - daysLeft) <= 0) ? "&c" : "&6") + sackname) + "\n";
				sackList.append(String.format("&6%9s : %3s  %4s  %1s %1s %1s %1s  %s%n", lastUsed, knapsackId, knapsackSize,
						knapsackEmpty, hasShares,  carrying, stashed, sname)); 
			}
			// Console output gets the header after the rows
			if (logging) {
				sackList.append(String.format("&8%9s: %3s %4s %2s %2s %2s %2s %10s%n", "LAST USED", " ID", 
						" SIZE", "&4H&8", "&5S&8", "&5P&8", "&4X&8", 
						"SACK  NAME"));
			}
		} else {
			sackList.append("");
		}
		return (logging) ? Utils.parseColor(sackList.toString()) : sackList.toString();
	}


	/**
	 * Returns the seconds elapsed from a 'yyyy-MM-dd HH:mm:ss' timestamp to now, not a day count;
	 * a future date gives a negative value. Example: a timestamp exactly one day old returns
	 * 86400.
	 */
	public long daysLeft(String date) {
		Date sackDate = null;
		Date date1 = new Date();
		try {
			sackDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			String err = e.getMessage();
		}

		return TimeUnit.MILLISECONDS.toSeconds(date1.getTime()-sackDate.getTime());
	}


	/**
	 * Converts a cleanup day setting to seconds to match daysLeft; PLAYER (any case) uses
	 * playerCleanDays, every other argument uses systemCleanDays. Example: 30 days gives 2592000.
	 */
	public long sackExpiryDays(String calledIn) {
		if (calledIn.equalsIgnoreCase("PLAYER")) {
			return plugin.playerCleanDays * 86400;
		} else {
			return plugin.systemCleanDays * 86400;
		}
	}

	
	/**
	 * Empty means every slot of the stored inventory is null; a slot holding any stack counts as
	 * content.
	 */
	public boolean isSackEmpty(String playerUUID, String knapsack) {
		ItemStack[] inv = SackData.instance.getKnapsackInventory(playerUUID, knapsack);
		for (ItemStack i: inv) {
			if (i != null) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Read from 'Knapsacks.<enum name for the size>.Max-Shares' in the plugin config; a missing
	 * key reads as 0 through Bukkit's getInt default.
	 */
	public int maxSackShares(String size) {
		return plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max-Shares");
	}


	/**
	 * Same lookup as maxSackShares but for the '.Max-Weight' key of that size.
	 */
	public int maxSackWeight(String size) {
		return plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max-Weight");
	}
	
	
	/**
	 * Uses >=, so a player already holding MAX_PLAYER_SACKS is at the limit before creating
	 * another; atMaxAllowables instead adds the new sack first and uses >.
	 */
	public boolean atMaxKnapsacks(Player player) {
		int sacks = 0;
		sacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());
		if (sacks >= Knapsacks.MAX_PLAYER_SACKS) {
			return true;
		}
		return false;
	}

	
	/**
	 * Same check per size: counts the player's sacks of this size against 'Knapsacks.<enum
	 * name>.Max'. size must be a numeric string, as it goes through Integer.valueOf.
	 */
	public boolean atMaxSacks(Player player, String size) {
		String playerUUID = player.getUniqueId().toString();
		int hasSacks = SackData.instance.getPlayerKnapsackSizeCount(playerUUID, Integer.valueOf(size));
		int maxSizeSacks = plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max");
		if (hasSacks >= maxSizeSacks) {
			return true;
		}
		return false;
	}

	
	public int maxAutoFills() {
		return plugin.getConfig().getInt("Config.AutoFill.MaxSacks");
	}


	/**
	 * Counts the comma-separated parts of the stored auto-fill string minus one. Example: '1,2,3'
	 * gives 3 parts and counts as 2; String.split drops trailing empty parts, so '1,2,' gives 2
	 * parts and counts as 1.
	 */
	public Boolean atMaxFills(Player player) {
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		String[] f = fills.split(",");
		if ((f.length - 1) >= maxAutoFills()) {
			return true;
		}
		return false;
	}


	/**
	 * The reserved-word check runs before the length check, so a name failing both only reports
	 * the reserved words; each refusal sends a message and the BADRENAME sound.
	 */
	public Boolean isvalidName(Player player, String knapsack, String sackOwner, String name) {
		if (plugin.isReservedName(name)) {
			Utils.sendMsg(player, ChatColor.RED + "Name has reserved or knapsack specific words. Can't use that name!");
			if (areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.BADRENAME.getNodeName(), 
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return false;
		}
		if (plugin.isNamePlusGuiTooLong(name)) {
			Utils.sendMsg(player, ChatColor.RED + "Name is too long! Shorten it up!");
			if (areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.BADRENAME.getNodeName(), 
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return false;
		}
		return true;
	}


	/**
	 * Only the display name is replaced; the lore, which other methods here read for the sack and
	 * its owner, is left unchanged.
	 */
	public void itemLoreUpdate(Player player, String knapsack, String sackOwner, ItemStack item, String name) {
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(name);
		item.setItemMeta(meta);
	}


	/**
	 * Moves a saved death inventory into the player's knapsack records and then clears it, so a
	 * player who quits before respawning keeps the knapsacks from that inventory; clearing after
	 * the save keeps the same inventory from being saved twice.
	 */
	public void CheckPlayerOnDeath(Player player, String playerUUID) {
		if (InventoryManager.instance.hasSavedInventory(player)) {
			if (NotificationServices.getNsGeneralConsoleEnabled())
				Knapsacks.logger.log(Level.INFO, String.format("%s %s is quitting before respawning; has DeathSacks! Saving...", 
						"[Knapsacks]:", ChatColor.stripColor(player.getName())));
			ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
			SackData.instance.savePlayersKnapsacks(playerUUID, invArray);
			InventoryManager.instance.clearSavedInventory(player);
		}
	}


	/**
	 * True when the sack string matches, ignoring case, one of the player's aged sacks from
	 * getAgedSacks.
	 */
	public boolean isKnapsackExpired(Player player, String playerUUID, String knapsack) {
		
		Map<Integer, String> oldSacks = getAgedSacks(player, playerUUID, 0);
		
		boolean isExpired = false;
		
		for (Map.Entry<Integer,String> table: oldSacks.entrySet()) {
			String sack = table.getValue();
			if (sack.equalsIgnoreCase(knapsack)) {
				isExpired = true;
				break;
			}
		}
		return isExpired;
	}

	
	/**
	 * Schedules the expiry notice and list for a player and returns how many expired sacks were
	 * found. Only a testLogin call schedules anything; otherwise, or with no expired sacks, it
	 * logs that no task is needed and returns 0.
	 */
	public int BuildPlayerAgedSacks(Player player, String playerUUID, int size, boolean testLogin) {
		// The delay comes from the notification settings and is handed to the Bukkit scheduler,
		// which counts in ticks.
		long delay = NotificationServices.getNsOjd();
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
		
		Map<Integer, String> oldSacks = getAgedSacks(player, playerUUID, size);
		if (oldSacks.size() > 0 && testLogin) {
			if (taskConsole) Knapsacks.logger.log(Level.INFO, String.format("%s %s has %s expired Knapsacks",
					"[Knapsacks]:", ChatColor.stripColor(player.getName()), 
					oldSacks.size()));
			generateExpiryTasks(player, oldSacks, delay);
			return oldSacks.size();
		} else {
			if (taskConsole) Knapsacks.logger.log(Level.INFO, String.format("%s No Task Needed for %s. No Expired Knapsacks!", 
					"[Knapsacks]:", 
					ChatColor.stripColor(player.getName())));
			return 0;
		}
	}


	/**
	 * Goes through every sack owner and asks SackData for that owner's aged sacks in SYSTEM mode,
	 * with a null Player and the flag set to true, then logs how many owners and sacks were
	 * affected.
	 */
	public void getSystemAgedSacks() {

		boolean genConsole = NotificationServices.getNsGeneralConsoleEnabled();
		HashMap<String, String> sacksByOwner = SackData.instance.getAllKnapsacksList();
		Player player = null;
		Map<Integer, String> oldSacks = null;
		HashMap<String, Integer> cleaned = new HashMap<String, Integer>();
		System.out.println("-----------------------------------------------------" + "----");
		int ts = 0, pc = 0;
		
		for (Map.Entry<String, String> table: sacksByOwner.entrySet()) {

			String playerUUID = table.getKey();

			// A NullPointerException for one owner is printed and the loop goes on with the next,
			// so one failing record does not stop the sweep; that owner is left out of the counts.
			try {
				Map<Integer, String> knapsacks = SackData.instance.getKnapsackList(playerUUID, 0);
				oldSacks = SackData.instance.oldPlayerSacks(knapsacks, player, playerUUID, "SYSTEM", true);
				if (oldSacks.size() > 0) {
					cleaned.put(playerUUID, oldSacks.size());
					// ts totals sacks and pc counts owners with at least one; owners with 2 and 3
					// aged sacks give 'System Auto Cleaned: 2 Players (5 Total Knapsacks)'.
					ts += oldSacks.size();
					pc++;
				}
			} catch (NullPointerException np) { np.printStackTrace(); String err = np.getMessage(); }
		}
		if (genConsole) {
			Knapsacks.logger.log(Level.INFO, String.format("%s System Auto Cleaned: %s Player%s (%s Total Knapsack%s)", "[Knapsacks]:", 
					pc, ((pc != 1) ? "s" : ""), 
					ts, ((ts != 1) ? "s" : "")));
		}
	}


	/**
	 * Player-mode lookup: the player's sacks for the given size are listed, then filtered by
	 * SackData under the PLAYER rules with the flag false.
	 */
	public Map<Integer, String> getAgedSacks(Player player, String playerUUID, int size) {

		Map<Integer, String> knapsacks = SackData.instance.getKnapsackList(playerUUID, size);

		Map<Integer, String> oldSacks = SackData.instance.oldPlayerSacks(knapsacks, player, playerUUID, "PLAYER", false);

		return oldSacks;
	}


	/**
	 * Schedules two one-off sync tasks, the notice (ExpiredSacksNotify) and the list
	 * (ExpiredSacksList), 50 ticks apart, with the position setting deciding the order: BELOW
	 * sends the notice at delay and the list at delay+50, any other value swaps them. Nothing is
	 * scheduled when the expiry list is switched off.
	 */
	public void generateExpiryTasks(Player player, Map<Integer, String> oldSacks, long delay) {
		if (NotificationServices.getEventExpiryListOn()) {
			if (NotificationServices.getEventExpiryListPos().equalsIgnoreCase("BELOW")) {
				plugin.getServer().getScheduler().
				scheduleSyncDelayedTask(plugin, new ExpiredSacksNotify(plugin, player), delay);
				plugin.getServer().getScheduler()
				.scheduleSyncDelayedTask(plugin, new ExpiredSacksList(plugin, player, oldSacks), 
								(delay + 50L) > 0 ? (delay + 50L) : 5L);
			} else {
				plugin.getServer().getScheduler()
				 .scheduleSyncDelayedTask(plugin, new ExpiredSacksList(plugin, player, oldSacks), delay);
				plugin.getServer().getScheduler()
				 .scheduleSyncDelayedTask(plugin, new ExpiredSacksNotify(plugin, player), 
				  (delay + 50L) > 0 ? (delay + 50L) : 5L);
			}
		}
	}


	/**
	 * Recognises a knapsack item: it must be a knapsack material with a display name and lore, and
	 * then either its first lore line contains 'Knapsack~' or its display name contains the
	 * crafted tag. A null item means the item in the player's hand is checked.
	 */
	public Boolean hasKnapsackLore(Player player, ItemStack item) {
		if (item == null) {
			item = player.getItemInHand();
		}
		String craftedTag = "Crafted Knapsack<";
		if ((SackItems.isItemOfMaterialKnapsack(item.getType())) 
				&& (item.hasItemMeta() ) 
				&& (item.getItemMeta().hasDisplayName())
				&& (item.getItemMeta().hasLore())
				&& (item.getItemMeta().getLore() != null)) {
			if (item.getItemMeta().getLore().get(0).contains("Knapsack~")) {
				return true;
			} else {
				if (item.getItemMeta().hasDisplayName() 
					&& item.getItemMeta().getDisplayName() != null 
					&& item.getItemMeta().getDisplayName().contains(craftedTag)) {
					return true;
				}
			}
		}
		return false;
	}
	

	/**
	 * Euclidean distance from the origin, truncated to an int: (3, 4, 0) gives 5 and (1, 1, 1)
	 * gives 1. The squared sum passes through a float, so very large coordinates lose precision
	 * before the root.
	 */
	public Integer calcStashLoc(int x, int y, int z) {
		float total = x * x + y * y + z * z;
		double sqr = Math.sqrt(total);
		return (int) sqr;
	}


	/**
	 * Records where a knapsack went after a move and returns true once the record is written. The
	 * owner comes from the second lore line. The stash id is '<name>,<place>': the owner's name
	 * when the mover owns the sack, the mover's otherwise. Pass 1 is a move into the top inventory
	 * and pass 2 a move into the bottom one, as called from wasStashPerformed.
	 */
	public boolean doSackStashing(Player player, ItemStack stack, String knapsack, String container, int pass) {
		
		if (debug) System.out.println("------ D O  S T A S H   S T A R T [loreSize: " + stack.getItemMeta().getLore().size() + "] -----");
		
		// Crafted knapsacks carry a single lore line and no owner, so they are never stashed.
		if (stack.getItemMeta().getLore().size() < 2) return false;
		
		String sackOwner = ChatColor.stripColor(stack.getItemMeta().getLore().get(1));

		if (debug) System.out.println("player: " + ChatColor.stripColor(player.getName()) 
				+ ", cont: " + container + ", pass: " + pass + " , sack: " + knapsack + ", owner: " + sackOwner);
		
		boolean stashed = false, deLored = false;

		String ownerUUID = SackData.instance.getSackOwnerUUID(sackOwner);
		int ownerSackId = SackData.instance.getKnapsackId(ownerUUID, knapsack);

		String openKnapsack = plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
		int openSackId = SackData.instance.getKnapsackId(player.getUniqueId().toString(), openKnapsack);
		boolean isSamePlayer = plugin.sameKnapsackOwners(sackOwner, player);
		Player otherPlayer = (isSamePlayer) ? null : plugin.getPlayerFromStringUUID(SackData.instance.getSackOwnerUUID(sackOwner));
		// Stash id is the owner's or the stasher's name, followed by where it was stashed
		String stashId = ((isSamePlayer) ? ChatColor.stripColor(sackOwner) : ChatColor.stripColor(player.getName()))
				+ ",";
		// container is either a key from getPreStashContainerName or an inventory type name; it is
		// replaced by the plugin's STASH_ constant that the de-lore step receives.
		if (container.contains("chest.")) {
			// Chests add the location stored in the player's INV_OPEN_LOC GUI node.
			stashId += plugin.getGuiNode(player, GUInodes.INV_OPEN_LOC.getNode());
			if (pass == 1 && container.equals("chest.ender")) {
				Utils.sendMsg(player, "&cYou stashed a Knapsack in an Ender Chest. It could be a community Chest!!");
			}
			container = plugin.STASH_CHEST;
		} else if (container.contains("sack.")) {
			// Sacks add the id of the sack the player has open; on pass 2 an owner's own sack gets
			// an empty id instead.
			stashId += openSackId;
			if (pass == 2 && isSamePlayer) {
				stashId = "";
			}
			container = plugin.STASH_SACK;
		} else if (container.contains("PLAYER")) {
			// A sack moved into its owner's own inventory gets an empty id, which marks it as not
			// stashed; otherwise the mover's name stays.
			if (isSamePlayer) {
				stashId = "";
			}
			container = plugin.STASH_PLAYER;
		}
		// De-lore the Knapsack that was stashed
		if (pass == 1) {
			// Only pass 1, the move into the top inventory, removes the fill lore.
			deLored = FillMethods.instance.doRemoveFillLoreFromKnapsack(player, stack, container);
		}
		// stashId is built by concatenation and is never null, so the record is always written, an
		// empty id included.
		if (stashId != null || stashId.isEmpty()) {
			if (stashId.startsWith(",") || stashId.endsWith(",")) {
				// Every comma is removed, not only the edge one: 'owner,' becomes 'owner', while
				// 'owner,12' is kept as it is.
				stashId = stashId.replace(",", "");
			}
			if (debug) System.out.println("STASHING-FINAL: player: " + ChatColor.stripColor(player.getName()) 
					+ ", stashId: " + stashId + ", cont: " + container + ", pass: " + pass 
					+ " , sack:: " + knapsack + ", owner: " + sackOwner);
			SackData.instance.setKnapsackStashId(ownerUUID, ownerSackId, stashId);
			// For other player of the stash messaging
			StringBuilder msg = new StringBuilder();
			String pn = ChatColor.WHITE + ChatColor.stripColor(player.getName());
			String sn = ChatColor.stripColor(SackData.instance.getSackName(ownerUUID, ownerSackId));
			msg.append(pn).append(ChatColor.GREEN).append(" moved your ")
				.append(ChatColor.WHITE).append(sn)
			   .append("(").append(ChatColor.GRAY).append("~").append(ownerSackId).append(ChatColor.GREEN).append(")");
			// Only the owner of a sack moved by someone else is told, and only while online.
			if (!isSamePlayer) {
				if (otherPlayer != null && otherPlayer.isOnline()) {
					Utils.sendMsg(otherPlayer, msg.toString());
				}
			}
			stashed = true;
		}
		if (debug) System.out.println("----- S T A S H   E N D " + ((stashed) ? "stashed" : "no-stash") + 
				((deLored) ? " and delored" : " and not delored") + " -----");
		return stashed;
	}


	// Compares the knapsacks recorded before the stash with the top and bottom inventories
	// and records the stash of any knapsack that moved
	public boolean wasStashPerformed(Player player, Inventory top, Inventory bot) {
		
		Inventory invToScan = null;
		List<String> preStashSacks = new LinkedList<String>();
		boolean stash = false;
		String preStashContainer = "";
		String stashedContainer = "";
		
		// Pass 1 looks for sacks now in the top inventory that were in the snapshot stored under
		// the bottom inventory's type name; pass 2 does the reverse, scanning the bottom inventory
		// against the snapshot stored under the top inventory's container key.
		for (int pass = 1; pass <= 2; ++pass) {
			
			if (debug) System.out.println("---------- wasStashPerformed(" + pass + ") ----------");
			
			switch (pass) {
			case (1): 
				invToScan = top;
				preStashContainer = bot.getType().toString();
				stashedContainer = getPreStashContainerName(player, top);
				break;
			case (2): 
				invToScan = bot;
				preStashContainer = getPreStashContainerName(player, top);
				stashedContainer = bot.getType().toString();
				break;
			}
			// check for previous stash
			preStashSacks = getPreStashInventory(player, preStashContainer);
			
			if (debug) System.out.println("preStashCont: " + preStashContainer + ", preStashHas: " + preStashSacks);
			
			// The '-NONE-' marker means the snapshot held no knapsacks, so nothing can have moved
			// out of it.
			if (hasPreStashSacks(preStashSacks)) {
				for (ItemStack stack : invToScan) {
					if (stack != null && instance.hasKnapsackLore(player, stack)) {
						String knapsack = ChatColor.stripColor(stack.getItemMeta().getLore().get(0));
						for (String sack : preStashSacks) {
							if (debug) System.out.println("stashedSack: " + sack + ", looking for: " + knapsack
									+ ", isCrafted: " + ((stack.getItemMeta().getLore().size() < 2) ? 
											"TRUE -ignoring" : "FALSE"));
							// Crafted sacks with a single lore line cannot be matched to an owner
							// and are skipped.
							if (stack.getItemMeta().getLore().size() > 1) {
								// Snapshot entries have the form '<sack>,<owner>' with colours;
								// both sides are stripped of colours and compared ignoring case.
								if (ChatColor.stripColor(sack).equalsIgnoreCase(knapsack + "," + ChatColor.stripColor(stack.getItemMeta().getLore().get(1)))) {
									if (debug) System.out.println("got it.. doingStash....");
									stash = doSackStashing(player, stack, knapsack, stashedContainer, pass);
									// The break only leaves the snapshot loop; other stacks in the
									// inventory are still checked, and the returned flag is the
									// result of the last stashing attempt.
									if (stash)
										break;
								}
							}
						}
					}
				}
			}
			if (debug) System.out.println("-------------- end pass(" + pass + ") ---------------");
			// getPreStashInventory hands back the stored list itself, so clearing it also empties
			// that container's entry in stashingMatrix while the container key stays in place.
			preStashSacks.clear();
		}
		return stash;
	}


	/**
	 * False only when the '-NONE-' marker is present; an empty list, such as a cleared snapshot,
	 * returns true and then simply matches nothing.
	 */
	public boolean hasPreStashSacks (List<String> sacks) {
		for (String stashed: sacks) {
			if (stashed.equalsIgnoreCase("-NONE-")) {
				return false;
			}
		}
		return true;
	}


	// Add knapsacks from inventories to watch for difference when stashed
	public void setPreStashInventory(Player player, Inventory inv, String container) {
		List<String> sacks = new LinkedList<String>();
		String uuid = player.getUniqueId().toString();
		String knapsack = "";
		String craftedTag = "Crafted Knapsack<";
		
		for (ItemStack stack : inv) {
			if (stack != null && instance.hasKnapsackLore(player, stack)) {
				knapsack = stack.getItemMeta().getLore().get(0);
				// Crafted sacks are left out of the snapshot, matching how they are skipped when
				// the stash is checked.
				if (!knapsack.contains(craftedTag)) {
					// Each entry is the raw first lore line, plus ',' and the second lore line
					// when there is one; colours are kept here and stripped at comparison.
					sacks.add(knapsack + (stack.getItemMeta().getLore().size() > 1 ? "," + stack.getItemMeta().getLore().get(1) : ""));
				}
			}
		}
		// dummy value for no knapsacks in inventory
		if (sacks.size() == 0) sacks.add("-NONE-");
		
		// A player's first snapshot creates their map; later ones only add containers not yet
		// recorded, so an existing container snapshot is kept rather than replaced.
		if (!plugin.stashingMatrix.containsKey(uuid)) {
			plugin.stashingMatrix.put(uuid, setPreStashContents(container, sacks));
		} else {
			addtoPreStashContents(player, container, sacks);
		}
	}


	/**
	 * Wraps one container's list into a new map for a player's first stashingMatrix entry.
	 */
	public Map<String, List<String>> setPreStashContents(String container, List<String> sacks) {
		Map<String, List<String>> contents = new HashMap<String, List<String>>();
		contents.put(container, sacks);
		return contents;
	}


	/**
	 * Adds the container only when it is absent from this player's map; the player's entry is
	 * found by scanning all of stashingMatrix and comparing UUID strings ignoring case.
	 */
	public void addtoPreStashContents(Player player, String container, List<String> sacks) {
		for (Map.Entry<String, Map<String, List<String>>> stashInv : plugin.stashingMatrix.entrySet()) {
			String uuid = stashInv.getKey();
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString()) && 
					(stashInv != null)) {
				Map<String, List<String>> s = stashInv.getValue();
				if (!s.containsKey(container)) {
					s.put(container, sacks);
				}
			}
		}
	}


	/**
	 * True when the player's stashingMatrix map has the container key, compared ignoring case.
	 */
	public boolean containerExistsInPreStash(Player player, String container) {
		for (Map.Entry<String, Map<String, List<String>>> stashInv : plugin.stashingMatrix.entrySet()) {
			String uuid = stashInv.getKey();
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (debug) System.out.println("uuid: " + uuid);
				for (Map.Entry<String, List<String>> cont : stashInv.getValue().entrySet()) {
					if (debug) System.out.println("search-for-container: " + container + ", cont: " + cont);
					
					if (cont.getKey().equalsIgnoreCase(container)) {
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * Returns the stored list itself, not a copy, so callers that change it change the snapshot;
	 * with no match a new empty list is returned.
	 */
	public List<String> getPreStashInventory(Player player, String container) {
		List<String> storedSacks = new LinkedList<String>();
		if (debug) System.out.println("getPreStashInv: search-4-container: " + container);
		for (Map.Entry<String, Map<String, List<String>>> stashInv : plugin.stashingMatrix.entrySet()) {
			String uuid = stashInv.getKey();
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				for (Map.Entry<String, List<String>> cont : stashInv.getValue().entrySet()) {
					if (debug) System.out.println("getPreStashInv: cont-key: " + cont.getKey());
					if (cont.getKey().equalsIgnoreCase(container)) {
						if (debug) System.out.println("getPreStashInv: got container... preStashContainer sacks: " 
								+ cont.getValue());
						return cont.getValue();
					}
				}
			}
		}
		return storedSacks;
	}


	/**
	 * Builds the container key used in stashingMatrix and by doSackStashing. A knapsack GUI gives
	 * 'sack.<open sack id>', other chests give 'chest.double', 'chest.ender' or 'chest.single', a
	 * player inventory gives the holder's name, and anything else gives ''. A title containing
	 * 'Knapsack' wins over one containing 'double' or 'ender', since it is tested first.
	 */
	public String getPreStashContainerName(Player player, Inventory inv) {
		String container = "";
		if (inv.getType() == InventoryType.CHEST || inv.getType() == InventoryType.ENDER_CHEST) {
			if (inv.getName().contains("Knapsack")) {
				container = "sack." + plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
			} else if (inv.getName().contains("double")) {
				container = "chest.double";
			} else if (inv.getName().contains("ender")) {
				container = "chest.ender";
			} else {
				if (!container.contains("double")) {
					container = "chest.single";
				}				
			}
		} else if (inv.getType() == InventoryType.PLAYER) {
			// A PLAYER-type inventory's holder is cast to Player to read the name.
			Player otherPlayer = (Player) inv.getHolder();
			container = ChatColor.stripColor(otherPlayer.getName());
		}
		return container;
	}
	
	
	/**
	 * Returns true when the player may not change the clicked sack of another owner, after telling
	 * them why; lacking both MODIFY_OTHER and SHARE blocks at once.
	 */
	public boolean clickIsOtherPlayerSack(Player player, String sackOwner) {
		if (!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode()) && 
				!plugin.hasPermission(player, Perms.SHARE.getNode())) {
			Utils.sendMsg(player, ChatColor.RED + "No permission to modify others sacks!");
			return true;
		} else if (!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode()) && 
				!plugin.hasPermission(player, Perms.SHARE.getNode())) {
			Utils.sendMsg(player, ChatColor.RED + "No permission to modify players shared Knapsacks");
			if (areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.CANTMODIFY.getNodeName(), 
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		} else if (plugin.hasPermission(player, Perms.SHARE.getNode())) {
			String ownerUUID = SackData.instance.getSackOwnerUUID(sackOwner);
			int sackId = SackData.instance.getKnapsackId(ownerUUID, 
					plugin.getGuiNode(player, String.valueOf(GUInodes.OPEN_ID.getNode())));
			if (SackData.instance.getKnapsackHasShares(ownerUUID, sackId)) {
				if (!Share.hasSharedAccess(player, ownerUUID, sackId))	{
					Utils.sendMsg(player, ChatColor.RED + "You don't have access to that Knapsack!");
					if (areSoundsEnabled()) {
						Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(), 
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
					return true;
				}
			} else if (!plugin.hasPermission(player, Perms.MODIFY_OTHER.getNode())) {
				Utils.sendMsg(player, ChatColor.RED + "No permission to modify others sacks!");
				return true;
			}
		} else {
			if (debug) System.out.println("_____________NOTHING!!!!!_______________");
		}
		return false;
	}


	/**
	 * Decides whether a knapsack item may be clicked while inventories are open. It starts from
	 * true and lets each rule below switch it off. cr marks a crafted knapsack, sackOwner is the
	 * owner name from the item, and knapsack is compared with the open sack id from the GUI nodes.
	 */
	public boolean isKnapsackClickable(Player player, boolean rightClick, boolean cr, String sackOwner, 
			String knapsack, int rawSlot, int eventInvSize, final InventoryType eventInvType) {
		
		boolean canClick = true;
		int openSize = Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode()));
		String openOwner = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());
		String openId = plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
		String invType = eventInvType.name().toUpperCase();
		String noStashOthers = ChatColor.RED + "No permission to Stash others Knapsacks!";
		String noStashSelf = ChatColor.RED + "No permission to Stash Knapsacks!";

		// No open owner recorded: the player's own sack counts as the open one
		if (openOwner == null && sackOwner != null && !cr && 
				(sackOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName())))) {
			openOwner = sackOwner;
		}
		// isSame says whether the clicked item belongs to the owner of the sack open in the GUI.
		boolean isSame = sackOwner.equalsIgnoreCase(openOwner);
		boolean isSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode());
		boolean hasStashPerm = plugin.hasPermission(player, Perms.STASH_SACKS.getNode());
		boolean hasStashOtherPerm = plugin.hasPermission(player, Perms.STASH_SACKS_OTHER.getNode());

		if (debug) System.out.println("isKnapsackClickable: rawSlot: " + rawSlot 
				+ ", evInvSize(top): " + eventInvSize 
				+ "-(openSize: " + openSize + ")"
				+ ", guiOpenId(knapsack): " + openId + ", evInvType(top): " 
				+ eventInvType + "-(" + invType + ")");
		
		if (debug) System.out.println("isCrafted: " + cr 
				+ ", isSame: " + isSame + ", openOwner: " + openOwner
				+ ", sackOwner: " + sackOwner + ", hasStash: " 
				+ hasStashPerm + ", hasOtherStash: " + hasStashOtherPerm + ", isSackMode: " + isSackMode);

		// Inventories of size 5 (crafting grid) are not checked
		if (eventInvSize != 5) {
			
			// The clicked knapsack is the one that is open right now
			if (!cr && isSame && knapsack.equalsIgnoreCase(openId)) {
				Utils.sendMsg(player, ChatColor.RED + "Your using that Knapsack right now!!");
				canClick = false;
			}
			
			// Raw slots below the top inventory's size lie in the top inventory, so this branch
			// handles taking an item out of the open container and the else branch a click in the
			// player's own inventory.
			if (rawSlot < eventInvSize) {
				
				// Removing another owner's uncrafted sack from the container needs
				// STASH_SACKS_OTHER.
				if (canClick && !cr && !isSame && !hasStashOtherPerm) {
					Utils.sendMsg(player, ChatColor.RED + "No permisison to Remove others stashed Knapsacks!");
					canClick = false;
				}
				// Deny if not allowed
				if (isSackMode && (cr && !plugin.allowCraftStashing())) {
					Utils.sendMsg(player, ChatColor.RED + "Server forbids Stashing Crafted Knapsacks!");
					canClick = false;
				}
				
			} else {
	
				// Deny if not allowed
				if (cr && !plugin.allowCraftStashing()) {
					Utils.sendMsg(player, ChatColor.RED + "Server forbids Stashing Crafted Knapsacks!");
					canClick = false;
				}
				
			}
			
			// The server-wide stashing switch applies to uncrafted sacks; crafted ones are ruled
			// by allowCraftStashing above.
			if (canClick && !cr && !plugin.allowStashing()) {
				Utils.sendMsg(player, ChatColor.RED + "Server Forbids Stashing Knapsacks!");
				canClick = false;
			}
			
			// If exist and staff has perms
			if (canClick && (!cr && (hasStashPerm || hasStashOtherPerm))) {
				
				// 1) Knapsack-to-WorkBench = Forbidden always
				if (invType.contains("WORKBENCH") && isSackMode) {
					// In sack mode a workbench inventory always refuses the knapsack.
					canClick = false;
				}

				// 2) A knapsack is open
				if (canClick && !rightClick && (openId != null)) {
					// Left clicks with a sack open check the permission that fits whose sack it
					// is: STASH_SACKS_OTHER for another owner's, STASH_SACKS for the open owner's
					// own.
					if ((!isSame && !hasStashOtherPerm)) {
						Utils.sendMsg(player, noStashOthers);
						canClick = false;
					}
					if ((isSame && !hasStashPerm)) {
						Utils.sendMsg(player, noStashSelf);
						canClick = false;
					}
				} else if (canClick && !rightClick) {
					// With no sack open, ownership is judged against the clicking player's name
					// instead of the open owner.
					if (!sackOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName())) && 
							(!cr && !hasStashOtherPerm)) {
						Utils.sendMsg(player, noStashOthers);
						canClick = false;
					}
					if (sackOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName())) && 
							(!cr && !hasStashPerm)) {
						Utils.sendMsg(player, noStashSelf);
						canClick = false;
					}
				}
			} else {
				// Reached without either stash permission, or for crafted or already refused
				// clicks; a left click on an uncrafted sack without STASH_SACKS is refused here.
				if (!cr && !hasStashPerm && !rightClick) {
					Utils.sendMsg(player, noStashSelf);
					canClick = false;
				} 
				if (canClick && (!cr && !hasStashOtherPerm && !rightClick)) {
					Utils.sendMsg(player, noStashOthers);
					canClick = false;
				} 
			}
			// The refusal sound is played once, however many rules refused the click.
			if (!canClick) {
				if (areSoundsEnabled()) {
					Sounds.instance.playSound(player, EventName.CANTSTASH.getNodeName(), 
							Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
			}
		}
		return canClick;
	}


	/**
	 * Tells both sides when someone picks up another owner's uncrafted knapsack: the owner, if
	 * online, gets the picker's name and the sack's first lore line, and the picker gets the
	 * owner's name. Items without a second lore line have an empty owner.
	 */
	public void notifyPlayersOnKnapsackPickup(Player player, ItemStack stack) {

		if (stack.hasItemMeta()) {
			String sackOwner = (stack.getItemMeta().getLore().size() > 1) ? 
					ChatColor.stripColor(stack.getItemMeta().getLore().get(1)) : "";
			String dispName = (stack.getItemMeta().hasDisplayName()) ? 
					ChatColor.stripColor(stack.getItemMeta().getDisplayName()) : "";
			String crafted = "Crafted Knapsack<";
			// Crafted sacks are recognised by the tag in their display name and trigger no
			// messages.
			boolean cr = (!dispName.isEmpty()) ? dispName.contains(crafted) : false;
			
			if (!cr && !plugin.sameKnapsackOwners(sackOwner, player)) {
				Player owner = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
				if (owner != null && owner.isOnline()) {
					Utils.sendMsg(owner, "&5" + ChatColor.stripColor(player.getName()) + 
							" &ajust picked up your &f" + 
							stack.getItemMeta().getLore().get(0));
				}
				Utils.sendMsg(player, "&aYou picked up " +
						"&f" + ChatColor.stripColor(sackOwner) + "'s " + 
						"&7" + stack.getItemMeta().getLore().get(0) + 
						"&a Hmmm...");
			}
		}
	}


	/**
	 * Makes sure the opening player has an owner record, created with the given date and the
	 * placeholder feeds text. It then returns the UUID string for sackOwner: the stored record for
	 * another owner, or the plugin's lookup when the name is the opener's own.
	 */
	public String getSetSackOwnerInfo(Player player, String sackOwner, String strDate) {
		
		String whoIsOpening = ChatColor.stripColor(player.getName());
		String feeds = "not yet implemented";

		// Create the owner record of the player if it does not exist
		if (!SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))) {
				SackData.instance.createSackOwner(ChatColor.stripColor(player.getName()), 
						player.getUniqueId().toString(),
						feeds, null, strDate, 
						null, null, 
						null, null, null);
		}
		if (!sackOwner.equalsIgnoreCase(whoIsOpening)) {
			sackOwner = SackData.instance.getSackOwnerUUID(sackOwner);
		} else {
			sackOwner = plugin.getUUID(sackOwner).toString();
		}
		return sackOwner;
	}


	/**
	 * True when adding a sack of this size would pass the per-size limit or MAX_PLAYER_SACKS;
	 * MAX_OVERRIDE skips both checks. add1 counts the sack being made, hence >. Example with Max
	 * 3: 3 owned plus add1 gives 4 > 3 and is refused, while 3 without add1 passes.
	 */
	public boolean atMaxAllowables(Player player, String knapsack, int size, boolean add1, boolean display) {

		String playerUUID = player.getUniqueId().toString();

		int hasSizeSacks = SackData.instance.getPlayerKnapsackSizeCount(playerUUID, Integer.valueOf(size));
		int totalSacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());

		int maxSizeSacks = plugin.getConfig().getInt("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Max");
		String sackName = plugin.getConfig().getString("Knapsacks." + 
				SackItems.getEnumSackName(String.valueOf(size)) + ".Name");
		// The configured name is cut to 32 characters before it forms the 'New <name>' string
		// compared below.
		sackName = Utils.truncate(sackName, 32);

		if (!player.hasPermission(Perms.MAX_OVERRIDE.getNode())) {
			if (add1) {
				hasSizeSacks += 1;
				totalSacks += 1;
			}
			// A new knapsack of this name already carried counts as well
			if (knapsack.equalsIgnoreCase("New " + sackName)) {
				// At most one carried item is counted, because of the break, however many copies
				// the inventory holds.
				for (ItemStack item: player.getInventory().getContents()) {
					if (item != null) {
						if ((SackItems.isItemOfMaterialKnapsack(item.getType())) && 
							(item.getItemMeta().hasLore()) && 
							(item.getItemMeta().getLore().get(0).equalsIgnoreCase(knapsack))) {
							hasSizeSacks += 1;
							totalSacks += 1;
							break;
						}
					}
				}
			}
			// The size limit is checked first, so when both limits are passed only the size
			// message is shown.
			if (hasSizeSacks > maxSizeSacks) {
				if (display) {
					Utils.sendMsg(player, ChatColor.RED + "You will exceed the allowable Knapsacks for that size!");
				}
				return true;
			} else if (totalSacks > Knapsacks.MAX_PLAYER_SACKS) {
				if (display) {
					Utils.sendMsg(player, ChatColor.RED + "You will exceed the total allowable Player Knapsacks!");
				}
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns an array of exactly size slots: the first size entries of inv, then nulls. Example:
	 * 3 items with size 5 give [a, b, c, null, null]; 7 items with size 5 keep the first 5.
	 */
	public ItemStack[] newInventoryCollection(ItemStack[] inv, int size) {
		List<ItemStack> invList = new LinkedList<ItemStack>();
		int index = 0;
		for (ItemStack item: inv) {
			if (index++ < size) {
				invList.add(item);
			}
		}
		ItemStack[] newInv = new ItemStack[size];
		for (int items = 0; items < size; ++items) {
			newInv[items] = (items < invList.size()) ? invList.get(items) : null;
		}
		return newInv;
	}


	/**
	 * Handles a right click on a knapsack item and returns true only when an open of that sack was
	 * scheduled. Every path past the lore check cancels the click event, the scheduling one
	 * included, so the clicked item itself does not move.
	 */
	public Boolean isRightClickable(Player player, final InventoryClickEvent ev) {
		boolean allowRightClick = false;
		boolean isInSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode());

		String openId = plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
		String openOwner = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());

		// Items with one lore line (crafted sacks) return false with the event left untouched.
		if (ev.getCurrentItem().getItemMeta().getLore().size() > 1) {
			String knapsack = (ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(0)));
			String sackModeKnapsack = Interface.getPlayerSackSwap(player, knapsack);
			// Size 5 inventories other than the crafting grid are refused
			if (ev.getInventory().getSize() == 5 && !ev.getInventory().getName().endsWith("crafting")) {
				ev.setCancelled(true);
				if (areSoundsEnabled()) {
					Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), 
							Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
				return false;
			} else {
				String so = ChatColor.stripColor(ev.getCurrentItem().getItemMeta()
						.getLore().get(1));
				String sd = Utils.formatDate();
				// Also creates the clicking player's owner record when missing, so later SackData
				// lookups by name find it.
				String soUUID = getSetSackOwnerInfo(player, so, sd);
				Player owner = plugin.getPlayerFromStringUUID(SackData.instance.getSackOwnerUUID(so));
				
				// viewer is the name of whoever already has this owner's sack open, or null.
				String viewer = isKnapsackOpen(knapsack, so);
				if (debug) System.out.println("IS_RCLICKABLE: pl: " + ChatColor.stripColor(player.getName())
						+ ", knapsack: " + knapsack + ", viewer: " + viewer  
				+ ", so: " + so + ", owner: " + owner + ", inSacMode: " + isInSackMode + ", sackModeSack: " + sackModeKnapsack);
				if (viewer == null) {
					if (!knapsack.equalsIgnoreCase(openId) || 
							(isInSackMode && knapsack.equalsIgnoreCase(sackModeKnapsack))) {
						// This branch covers a sack that is not the one open in the player's GUI,
						// or the sack-mode swap sack.
						ev.setCancelled(true);
						// When no open owner is recorded, equalsIgnoreCase(null) is false, so
						// outside sack mode and a size-5 inventory only the sound plays and
						// nothing opens.
						if (!so.equalsIgnoreCase(openOwner) && (ev.getInventory().getSize() != 5) && !isInSackMode) {
							if (areSoundsEnabled()) {
								Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), 
									Sounds.instance.getVolume(), Sounds.instance.getPitch());
							}
						} else {
							// Right-click opening is limited by knapsack size permissions
							if (hasRClickSizePermission(player, knapsack, ev)) {
								allowRightClick = true;
								// The open runs as a delayed sync task after KNAPSACK_GUI_DELAY
								// ticks, once this click has been handled, using the sack id
								// parsed from the knapsack string.
								plugin.getServer().getScheduler()
								.scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, soUUID, 
										SackParser.getKnapsackId(knapsack), knapsack),
										plugin.KNAPSACK_GUI_DELAY);
							} else {
								ev.setCancelled(true);
								Utils.sendMsg(player, "&aNo permission to right-click that size Knapsack!");
								if (areSoundsEnabled()) {
									Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), 
											Sounds.instance.getVolume(), Sounds.instance.getPitch());
								}
							}
						}
					} else {
						// Right-clicking the sack that is open right now is refused with a sound.
						ev.setCancelled(true);
						if (areSoundsEnabled()) {
							Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), 
									Sounds.instance.getVolume(), Sounds.instance.getPitch());
						}
					}
				} else {
					// Someone is already using the sack: the player is told who, and the owner
					// hears of the attempt when online.
					ev.setCancelled(true);
					if (owner != null) {
						displayOpenedSackMsg(viewer, player, knapsack, SackParser.getKnapsackId(knapsack), owner);
					} else {
						Utils.sendMsg(player, "&cYou can't use that right now...");						
					}
				}
			}
		}
		return allowRightClick;
	}


	/**
	 * Searches every entry of plugin.players for someone whose GUI shows this sack id open for
	 * this owner name, both compared ignoring case, and returns the first such viewer's name or
	 * null.
	 */
	public String isKnapsackOpen(String knapsack, String whoseKnapsack) {
		String viewer = "";
		
		for (Map.Entry<UUID, String> players: plugin.players.entrySet()) {
			
			UUID id = players.getKey();
			Player p = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(players.getValue())));
			String openSack = plugin.getGuiNode(p, GUInodes.OPEN_ID.getNode());
			String openOwner = plugin.getGuiNode(p, GUInodes.OPEN_OWNER.getNode());
			if (debug) System.out.println("IS_SACK_OPEN: p: " + p.getName()
				+ ", openSack: " + openSack + ", openOwner: " + openOwner);
			try {
				if (openSack != null && openSack.equalsIgnoreCase(knapsack)) {
					if (openOwner.equalsIgnoreCase(whoseKnapsack)) {
						viewer = ChatColor.stripColor(p.getName());
						break;
					}
				}
			} catch (NullPointerException ex) {
				ex.getStackTrace();
				String err = ex.getMessage();
			}
		}
		return (!viewer.isEmpty()) ? viewer : null;
	}


	/**
	 * The opener hears the CANTOPEN sound and is told who is using the sack; when the opener is
	 * not the owner, the owner also gets a note naming the opener.
	 */
	public void displayOpenedSackMsg(String sackViewer, Player openingPlayer, String knapsack, int knapsackId, Player owner) {
		String msg = "";
		boolean sameOwner = plugin.sameKnapsackOwners(owner.getName(), openingPlayer);

		if (areSoundsEnabled()) {
			Sounds.instance.playSound(openingPlayer, EventName.CANTOPEN.getNodeName(), 
					Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
		msg = "&c" + sackViewer + ((!sameOwner) ? " is using that Knapsack. You can't open it right now..." :
			" is currently using your &f" + "Knapsack(" + knapsackId + ")!");
		Utils.sendMsg(openingPlayer, msg);
		if (!sameOwner && owner != null) {
			Utils.sendMsg(owner, "&2" + ChatColor.stripColor(openingPlayer.getName()) + 
					" is trying to open your [&f" + 
					"Knapsack" + knapsackId + "&2]");
		}
	}


	// Right-click open permission by knapsack size
	public boolean hasRClickSizePermission(Player player, String knapsack, InventoryClickEvent ev) {
		if (plugin.hasPermission(player, Perms.OPEN_INV_RC_ALL.getNode())) {
			return true;
		}
		int size = SackData.instance.getKnapsackSize(SackData.instance.getSackOwnerUUID(
				ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(1))), knapsack);
		if (size == 0) {
			return false;
		}
		if (size == 9 && !plugin.hasPermission(player, Perms.OPEN_INV_RC_9.getNode())) {
			return false;
		}
		if (size == 18 && !plugin.hasPermission(player, Perms.OPEN_INV_RC_18.getNode())) {
			return false;
		}
		if (size == 27 && !plugin.hasPermission(player, Perms.OPEN_INV_RC_27.getNode())) {
			return false;
		}
		if (size == 36 && !plugin.hasPermission(player, Perms.OPEN_INV_RC_36.getNode())) {
			return false;
		}
		if (size == 45 && !plugin.hasPermission(player, Perms.OPEN_INV_RC_45.getNode())) {
			return false;
		}
		if (size == 54 && !plugin.hasPermission(player, Perms.OPEN_INV_RC_54.getNode())) {
			return false;
		}
		return true;
	}


	/**
	 * Puts a dropped knapsack back on the player's cursor. Since && binds tighter than ||, a
	 * restore happens with a sack open and STASH_SACKS, or with STASH_SACKS_OTHER alone.
	 */
	public void doItemDropRestore(Player player, PlayerDropItemEvent event, ItemStack itemDropped) {
		boolean doRestore = false;
		
		int stackSize = 0;
		String craftedTag = "Crafted Knapsack<";
		String openSize = plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode());
		
		if ((Integer.valueOf(openSize) > 0) &&
				plugin.hasPermission(player, Perms.STASH_SACKS.getNode()) || 
				plugin.hasPermission(player, Perms.STASH_SACKS_OTHER.getNode())) {
			doRestore = true;
		}
		// Crafted sacks keep their dropped amount; everything else goes back as a single item.
		if (itemDropped.getItemMeta().getDisplayName().contains(craftedTag)) {
			stackSize = itemDropped.getAmount();
		}
		if (doRestore) {
			event.getPlayer().getInventory().getHolder().setItemOnCursor(itemDropped);				
		}
		// The cursor amount is set even when no restore was done, so it applies to whatever the
		// cursor holds.
		event.getPlayer().getInventory().getHolder().getItemOnCursor().setAmount(stackSize == 0 ? 1 : stackSize);
		event.getPlayer().updateInventory();
	}
	
	
	/**
	 * Decides a knapsack pickup. A copy already held, a stashed sack or one without a drop date is
	 * refused; otherwise the pickup is allowed, with messages for damaged and crafted sacks. For
	 * another owner's sack the pickup may first turn it damaged. If it does not, both players are
	 * notified and the picker's name is recorded as the stash id.
	 */
	public boolean canPlayerPickupKnapsack(Player player, ItemStack stack) {
		if (instance.wouldDuplicateKnapsackPickup(player, stack)) return false;
		String dmgMsg = "&aYou picked up a Damaged Knapsack!";
		String cftMsg = "&aYou pickep up a Crafted Knapsack! Use it to take Ownerhship!";
		boolean isDamaged = false;
		// Damaged sacks are recognised by the display name that setDamagedKnapsackLore gives them.
		if (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName() && 
				stack.getItemMeta().getDisplayName().toUpperCase().contains("DAMAGED KNAPSACK")) {
			isDamaged = true;
		}
		if (stack.getItemMeta().getLore().size() > 1 && !isDamaged) {
			String knapsack = ChatColor.stripColor(stack.getItemMeta().getLore().get(0));
			String sackOwner = ChatColor.stripColor(stack.getItemMeta().getLore().get(1));
			String ownerUUID = SackData.instance.getSackOwnerUUID(sackOwner);
			int sackId = SackData.instance.getKnapsackId(
					SackData.instance.getSackOwnerUUID(sackOwner), 
						knapsack);
			boolean sameOwners = plugin.sameKnapsackOwners(ChatColor.stripColor(stack.getItemMeta().getLore().get(1)), player);
			
			// A non-empty stash id means the sack is recorded elsewhere, so this item may not be
			// picked up.
			if (!SackData.instance.getKnapsackStashId(ownerUUID, sackId).isEmpty()) {
				return false;
			}
			String dropDate = SackData.instance.getKnapsackDropDate(ownerUUID, knapsack);
			// Only sacks with a recorded drop date may be picked up.
			if (dropDate.isEmpty()) {
				return false;
			}
			if (!sameOwners) {
				// A knapsack of another owner may have aged into a damaged one
				isDamaged = instance.isKnapsackDropExpired(player, stack, ownerUUID, knapsack);
			}
			// Storing the picker's name as the stash id makes the sack show as stashed (X) in its
			// owner's list.
			if (!sameOwners && !isDamaged) {
				instance.notifyPlayersOnKnapsackPickup(player, stack);
				SackData.instance.setKnapsackStashId(SackData.instance.getSackOwnerUUID(sackOwner), sackId, 
						ChatColor.stripColor(player.getName()));
			}
			if (!isDamaged) {
				// Clears drop date when get player picked up
				SackData.instance.setKnapsackDropDate(ownerUUID, knapsack, null);
			} else {
				// A damaged sack keeps its drop date and only gets the message.
				Utils.sendMsg(player, dmgMsg);
			}
		} else if (stack.getItemMeta().getLore().size() > 1 && isDamaged) {
			// A sack already named damaged is picked up with only the message.
			Utils.sendMsg(player, dmgMsg);
		} else if (!isDamaged) {
			// Sacks with at most one lore line that are not damaged are treated as crafted ones.
			Utils.sendMsg(player, cftMsg);
		}
		return true;
	}


	/**
	 * Checks whether the player already holds the knapsack being picked up.
	 * 
	 * @param player
	 * @param stack
	 * 
	 */
	public boolean wouldDuplicateKnapsackPickup(Player player, ItemStack stack) {

		boolean wouldDup = false;
		
		if (stack.hasItemMeta() && stack.getItemMeta().getLore().size() > 1) {
			String sack = "";
			String sackOwner = "";
			
			sack = ChatColor.stripColor(stack.getItemMeta().getLore().get(0));
			sackOwner = ChatColor.stripColor(stack.getItemMeta().getLore().get(1));
			
			// Looks in the player's inventory for a copy of this sack with this owner.
			ItemStack isHolding = SackItems.isHolding(sack, player, sackOwner);
			
			if (isHolding != null) {
				// The held copy is set to amount 1 as a side effect before the pickup is refused.
				isHolding.setAmount(1);
				wouldDup = true;
			} 
		}
		return wouldDup;
	}
	
	
	//  KNAPSACK RECOVERY SYSTEM METHODS
	
	/** 
	 * @return long
	 */
	public long getMinKnapsackDropAge() {
		// Recovery limits are stored in days and returned in seconds to match daysLeft; 7 days
		// gives 604800.
		return (plugin.KNAPSACK_RECOVERY_MIN) * 86400;
	}
	
	
	/** 
	 * @return long
	 */
	public long getMaxKnapsackDropAge() {
		// Same conversion for the maximum drop age; 30 days gives 2592000.
		return (plugin.KNAPSACK_RECOVERY_MAX) * 86400;
	}
	
	
	/** 
	 * @param ownerUUID
	 * @param knapsack
	 * @return String
	 */
	public String getKnapsackDropDate(String ownerUUID, String knapsack) {
		return SackData.instance.getKnapsackDropDate(ownerUUID, knapsack);
	}
	

	/** 
	 * @param dropDate
	 * @return long
	 */
	public long getKnapsackDropDaysLeft(String dropDate) {
		// Seconds until the maximum drop age is reached, negative once it has passed. Example: max
		// 30 days and a drop 10 days ago give 2592000 - 864000 = 1728000.
		return getMaxKnapsackDropAge() - instance.daysLeft(dropDate);
	}

	
	/** 
	 * @param daysLeft
	 * @return int
	 */
	public int getKnapsackDropDaysRemain(long daysLeft) {
		// Turns seconds into a day count by integer division plus 1: 1728000 gives 20 + 1 = 21,
		// and anything from -86399 to 86399 gives 1, since int division truncates toward zero.
		return ((int) (daysLeft)) / 86400 + 1;
	}
	
	
	/** 
	 * @param daysRemain
	 * @return boolean
	 */
	public boolean minAgeAcquired(int daysRemain) {
		// True once the remaining days fall within the gap between the maximum and minimum ages.
		// Example: max 30 and min 7 give 23, so 23 or fewer days remaining means the sack has been
		// down for at least about 7 days.
		return (daysRemain <= ((getMaxKnapsackDropAge() - getMinKnapsackDropAge()) / 86400L) ? true : false);
	}

	
	/** 
	 * @param player
	 * @param item
	 * @param ownerUUID
	 * @param knapsack
	 * @return boolean
	 */
	public boolean isKnapsackDropExpired(Player player, ItemStack item, String ownerUUID, String knapsack) {

		// Only with recovery enabled can a drop expire; the item is rewritten as damaged when the
		// maximum age has passed, unlimited age is off and the owner's age exemption is not 'X'.
		if (plugin.KNAPSACK_RECOVERY) {

			boolean isUnlimitedAge = plugin.KNAPSACK_RECOVERY_UNLIMITED_AGE;
			String dropDate = instance.getKnapsackDropDate(ownerUUID, knapsack);
			
			// No drop date recorded
			if (dropDate == null || dropDate.isEmpty()) return false;
			
			// Example: with max 30 days, a drop 31 days ago gives 2592000 - 2678400 = -86400,
			// which is below 0.
			long daysLeft = instance.getKnapsackDropDaysLeft(dropDate);
			String ownerExempt = SackData.instance.getSackOwnerAgeExemption(ownerUUID).toUpperCase();
			
			if ((daysLeft < 0) && 
					!isUnlimitedAge &&
					!ownerExempt.equals("X")) {
				// The item is changed in place before true is returned.
				setDamagedKnapsackLore(player, item);
				return true;
			}
		}
		return false;
	}
	
	
	/** 
	 * @param player
	 * @param item
	 */
	public void setDamagedKnapsackLore(Player player, ItemStack item) {
		// Replaces the display name and all lore. With the 'Knapsack~' lore line and crafted tag
		// gone, hasKnapsackLore no longer treats the item as a knapsack, and
		// canPlayerPickupKnapsack recognises it as damaged by its name.
		ItemMeta meta = item.getItemMeta();
		meta.setDisplayName(ChatColor.RED + "Damaged Knapsack");
		ArrayList<String> lore = new ArrayList<String>();
		lore.clear();
		lore.add(ChatColor.GOLD + "This Knapsack is old and withered");
		lore.add(ChatColor.GOLD + "and probably not reliable to hold anything");
		lore.add(ChatColor.GREEN + "Bummer!! Knapsack is beyond repair!");
		meta.setLore(lore);
		item.setItemMeta(meta);
	}

}

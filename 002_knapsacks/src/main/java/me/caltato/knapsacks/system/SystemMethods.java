/*
 * Cancels and rebuilds each player's scheduled housekeeping and sack expiry listing tasks, and
 * brings stored player records into line with live permissions and a changed player name. Task ids
 * live in the plugin's houseKeepingTask and sackListingTask maps, keyed by uuid string. The kill
 * methods cancel through the Bukkit scheduler and drop map entries, and the regen methods kill
 * first and then rebuild through SackMethods.BuildPlayerAgedSacks. The permission checks compare a
 * live permission with a stored record and write back only when the two differ. Name conversion
 * updates the stored owner, links, inventory lore and stash chest lore in that order, and it uses
 * doKnapsackLoreConversion for both the inventory and the chests.
 */
package me.caltato.knapsacks.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every method reads the plugin from one static field, so the static instance and any instance
 * built later all use the last plugin passed to a constructor.
 */
public class SystemMethods {
	
	/**
	 * Shared by all instances, and each constructor call overwrites it.
	 */
	private static Knapsacks plugin;
	public SystemMethods(Knapsacks plugin) {
		SystemMethods.plugin = plugin;
	}
	
	static public SystemMethods instance = new SystemMethods(plugin);
	
	/**
	 * Kill the players housekeeping and expire tasks
	 * @param uuid 
	 * @param playerName
	 * @return always false
	 */
	public boolean doPlayerKillTasks(String uuid, String playerName) {
		// Tasks are handled only when a positive clean-day count is set. With zero or less,
		// nothing is cancelled and the method just returns false.
		if (plugin.playerCleanDays > 0) {
			int houseTaskId = 0;
			int sackTaskId = 0;
			boolean cleaned = false;
			boolean doLater = false;
			boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
	
			// A value of zero or less means no housekeeping task is registered for this uuid.
			houseTaskId = plugin.getPlayerHouseKeepingTask(uuid);
			//Stop any current tasks
			if (houseTaskId > 0) {
				// A task that is neither queued nor running is cancelled at once and its map entry
				// removed. Otherwise the cancel is put off by one tick.
				if (!Bukkit.getScheduler().isQueued(houseTaskId) && 
						!Bukkit.getScheduler().isCurrentlyRunning(houseTaskId)) {
					Bukkit.getScheduler().cancelTask(houseTaskId);
					if (taskConsole) 
						Knapsacks.logger.log(Level.INFO, 
								String.format("%s Killing housekeeping task (%s : %s)", "[Knapsacks]:",
										ChatColor.stripColor(playerName), houseTaskId));
					cleaned = true;
					plugin.houseKeepingTask.remove(uuid);
				} else {
					doLater = true;
				}
				// The delayed cancel does not remove the uuid from houseKeepingTask, so that entry
				// stays until the map is cleared elsewhere.
				if (doLater == true) { //task is queued or running, cancel it a tick later
					// Copied into a final local because the anonymous Runnable can only capture
					// final or effectively final variables.
					final int id = houseTaskId;
					Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
						public void run() {
							Bukkit.getScheduler().cancelTask(id);
							if (taskConsole) 
								Knapsacks.logger.log(Level.INFO, 
										String.format("%s Killing(dld) housekeeping task (%s : %s)", 
												"[Knapsacks]:",
												ChatColor.stripColor(playerName), id));
						}
					}, 1);
				}
			}
			
			
			// The sack expiry listing task gets the same cancel-now or cancel-next-tick handling
			// as the housekeeping task above.
			sackTaskId = plugin.getPlayerSackListingTask(uuid);
			// Reset so that a delayed housekeeping cancel does not force a delayed cancel of the
			// listing task.
			doLater = false;
			if (sackTaskId > 0) {
				if (!Bukkit.getScheduler().isQueued(sackTaskId) && 
						!Bukkit.getScheduler().isCurrentlyRunning(sackTaskId)) {
					Bukkit.getScheduler().cancelTask(sackTaskId);
					if (taskConsole) 
						Knapsacks.logger.log(Level.INFO, 
								String.format("%s Killing expiry listing task (%s : %s)", "[Knapsacks]:", 
										ChatColor.stripColor(playerName), sackTaskId));
					cleaned = true;
					plugin.sackListingTask.remove(uuid);
				} else {
					doLater = true;
				}
				if (doLater == true) { //task is queued or running, cancel it a tick later
					final int id = sackTaskId;
					Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
						public void run() {
							Bukkit.getScheduler().cancelTask(id);
							if (taskConsole) 
								Knapsacks.logger.log(Level.INFO, 
										String.format("%s Killing(dld) expiry listing task (%s : %s)", 
												"[Knapsacks]:", 
												ChatColor.stripColor(playerName), id));
						}
					}, 1);
				}
			} else {
				  if (cleaned)
					  cleaned = true;
				  else
					  cleaned = false;
				
			}
		}
		// Callers always get false, whatever was cancelled, and the cleaned flag is not reported.
		return false;
	}
	
	/**
	 * Cancel all active housekeeping tasks, if there are any and log
	 */
	public void cancelAllHouseKeepingTasks() {
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
		// The map is only read here, with no removal while iterating. doKillAllTasks clears it
		// afterwards.
		Set<Map.Entry<String, Integer>> tasks = plugin.houseKeepingTask.entrySet();
		for (Map.Entry<String, Integer> entry : tasks) {
			// Unlike doPlayerKillTasks, queued or running tasks are cancelled straight away, with
			// no one-tick delay.
			int id = entry.getValue();
			Bukkit.getScheduler().cancelTask(id); //Stop the housekeeping task no matter what
			if (taskConsole) 
				Knapsacks.logger.log(Level.INFO, 
					String.format("%s Killing housekeeping task (%s : %s)", "[Knapsacks]:",
						"clean-all", id));
		}
	}
	
	/**
	 * Cancel all active sack expiry listing tasks, if there are any and log
	 */
	public void cancelAllSackListingTasks() {
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
		// Read-only iteration, the same as for the housekeeping map. The map is cleared by
		// doKillAllTasks.
		Set<Map.Entry<String, Integer>> tasks = plugin.sackListingTask.entrySet();
		for (Map.Entry<String, Integer> entry : tasks) {
			int id = entry.getValue();
			Bukkit.getScheduler().cancelTask(id); //Stop the listing task no matter what
			if (taskConsole) 
				Knapsacks.logger.log(Level.INFO, 
					String.format("%s Killing expiry listing task (%s : %s)", "[Knapsacks]:",
						"clean-all", id));
		}
	}
	/**
	 * Do a player task regen/kill specified players tasks, but stop the stuff if they have logged off for this to happen
	 * @param player
	 * @param uuid
	 */
	public void doPlayerTasksRegen(Player player, String uuid) {
		// Needs a positive clean-day count and expiry events enabled. If either is missing,
		// nothing is killed or rebuilt.
		if (plugin.playerCleanDays > 0 && NotificationServices.getEventExpiryEnabled()) {
			// Tasks are killed even for an offline player, so no scheduled work keeps running for
			// them.
			doPlayerKillTasks(uuid,ChatColor.stripColor(player.getName()));
			if (player.isOnline()) { //only rebuild the tasks for online players
				SackMethods.instance.BuildPlayerAgedSacks(player, uuid, 0, true);
			}
		}
	}
	/**
	 * Kill all current tasks delete list and log
	 */
	public void doKillAllTasks() {
		boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
		if (plugin.playerCleanDays > 0) {
	
			// The cancels must run before the clears, because both cancel loops read the task ids
			// out of these maps.
			cancelAllHouseKeepingTasks();
			cancelAllSackListingTasks();
	
			plugin.houseKeepingTask.clear();
			plugin.sackListingTask.clear();
			// For testing, see if anything else i.e. other plugins, not ours is pending
			if (taskConsole) {
				System.out.println("-----------------------------------------------------");
				if (Knapsacks.debug) System.out.println("All Associated Knapsack Tasks have been killed. Others:");
				for (BukkitTask task: Bukkit.getScheduler().getPendingTasks()) {
					if (Knapsacks.debug) System.out.println("[Non Knapsack Pending Task]-" + task.getTaskId() + ", " +
						 "owner: " + task.getOwner());
				}
				System.out.println("-----------------------------------------------------");
			}
		}
	}
	
	/**
	 * Do a general regen of the aging items in the database for the known players
	 */
	public void doAllTaskRegen() {
		if (plugin.playerCleanDays > 0 && NotificationServices.getEventExpiryEnabled()){
			// Both grab calls run before plugin.players is read, so the loop sees the refreshed
			// map.
			plugin.grabOnlinePlayers();
			plugin.grabServerPlayers();
			if (plugin.players.size() > 0) {
				Set<Map.Entry<UUID, String>> onlinePlayers = plugin.players.entrySet();
				for (Map.Entry<UUID, String> entry : onlinePlayers) {
					// The live Player is found by the UUID key. The map's name value is not used.
					Player regenPlayer = plugin.getServer().getPlayer(entry.getKey());
					SackMethods.instance.BuildPlayerAgedSacks(regenPlayer, regenPlayer.getUniqueId().toString(), 0, true);
				}
			}
		}
	}
	
	/**
	 * Check that the player is allowed the use of fills and is properly marked for use.
	 * @param player = the player to be checked for perms
	 */
	public boolean hasFillPerms(Player player) {
		/*
		 * Compares the current auto-fill permission with the recorded one and,
		 * when they differ, updates the stored preferences and fill nodes once.
		 */
		boolean canFill = false;
		String uuid = player.getUniqueId().toString();
		String fills = SackData.instance.getPlayerAutoFills(uuid);
		String prefs = SackData.instance.getPlayerAutoFillPreferences(uuid);

		String changed = "";
		boolean noChange = false;
		boolean hasFillsPerm = FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_PERM.getNode()); // = recorded knapsack permission
		
		boolean hasFillsPermission = plugin.hasPermission(player, Perms.AUTO_FILL.getNode()); // Check for fills perms

		if (Knapsacks.debug) System.out.println("----------------- P E R M S - I N ----------------------");
		if (Knapsacks.debug) System.out.println("top_FILL-PERMS (" + (changed.isEmpty() ? "---": changed) + ") " + "- player: " + ChatColor.stripColor(player.getName())
			+ " - Can Fill: " + (hasFillsPermission ? "YES" : "NO")  
			+ " - Is Filling? " + (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()) ? "YES" : "NO")
			+ " - Fill Chain: " + (!fills.isEmpty() ? fills : "NONE") + " - prefs: " + prefs);
	
		// Permission held but not recorded: empty prefs become "-on", otherwise every "-off"
		// becomes "-on". For example, "x-off" becomes "x-on".
		if (hasFillsPermission && !hasFillsPerm) { // Missing, and player has the permissions so ADD nodes
			if (prefs.isEmpty()) prefs = "-on";
			else if (prefs.contains("-off")) prefs = prefs.replace("-off", "-on");
			changed = "has/did not";
			canFill = true;
		}
		
		// Permission recorded but no longer held: empty prefs become "-off", otherwise every "-on"
		// becomes "-off".
		if (!hasFillsPermission && hasFillsPerm) { //player does not have perms, so REM auto-fill-player-nodes
			if (prefs.isEmpty()) prefs = "-off";
			else if (prefs.contains("-on")) prefs = prefs.replace("-on", "-off");
			changed = "does not/did";
			canFill = false;
		}
		// Permission held and already recorded: canFill is true and noChange blocks any write.
		// Without the permission and with none recorded, changed stays empty, so the method also
		// writes nothing and returns false.
		if (hasFillsPermission && changed.isEmpty()) {
			canFill = true;
			changed = "HAS-fill perms; changes-None";
			noChange = true;
		}

		// Writes only after one of the two transitions. Preferences are stored first, then the
		// system nodes are ensured, then HAS_PERM is set to the live permission and FILLING_ON to
		// whether prefs now contain "-on".
		if (!noChange && !changed.isEmpty()) { // Update the nodes for the changed settings
			SackData.instance.setPlayerAutoFillPreferences(uuid, prefs);
			FillMethods.instance.checkSetPlayerSystemFillNodes(player); // Make sure the [.perm] node exist
			FillMethods.instance.setFillPlayerNode(player, FillNodes.HAS_PERM.getNode(), hasFillsPermission);
			FillMethods.instance.setFillPlayerNode(player, FillNodes.FILLING_ON.getNode(), prefs.contains("-on"));
			
			// Both messages follow canFill, so a player who lost the permission is told auto-fills
			// are off.
			Utils.sendMsg(player, "&aYou have " + (canFill ? "&cbeen given ": "&clost your ") + "permission &ato use Knapsack Auto-Filling!!");
			Utils.sendMsg(player, "&aYour Auto-Fills have been turned " + (canFill ? "&cOn " : "&cOff "));
		}

		if (Knapsacks.debug) System.out.println("----------------- ----------------- ---------------------");
		if (Knapsacks.debug) System.out.println("bot_FILL-PERMS (" + (changed.isEmpty() ? "---": changed) + ") " + "- player: " + ChatColor.stripColor(player.getName())
		+ " - Can Fill: " + (hasFillsPermission ? "YES" : "NO")  
		+ " - Is Filling? " + (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()) ? "YES" : "NO")
		+ " - Fill Chain: " + (!fills.isEmpty() ? fills : "NONE") + " - prefs: " + prefs);
		if (Knapsacks.debug) System.out.println("----------------- P E R M S - O U T ---------------------");

		// At this point the result is true exactly when the live auto-fill permission is held.
		return canFill;
	}
	
	
	// Check and update with latest exemption owner permissions
	public boolean hasDropAgeExemption(Player player) {
		boolean isExempt = false;
		boolean hasExemptPerm = plugin.hasPermission(player, Perms.RECOVER_AGE_EXEMPT.getNode());
		String uuid = player.getUniqueId().toString();
		String currentExemption = SackData.instance.getSackOwnerAgeExemption(uuid);
		String ownerExemption = currentExemption;
		// An empty stored value counts as "N". Since "" differs from "N", the first call writes
		// "N" even without the permission.
		if (currentExemption.isEmpty()) ownerExemption = "N"; // Setup
		// The result always equals the live permission. The two branches below only decide which
		// flag is stored.
		isExempt = hasExemptPerm;
		// Held but not stored as X: the stored flag becomes X. For example, a stored "N" with the
		// permission becomes "X".
		if (hasExemptPerm && !ownerExemption.equalsIgnoreCase("X")) {
			ownerExemption = "X";
			isExempt = true;
		}
		if (!hasExemptPerm && ownerExemption.equalsIgnoreCase("X")) {
			ownerExemption = "N";
			isExempt = false;
		}
		// Written only when the flag differs from what was read, compared ignoring case.
		if (!currentExemption.equalsIgnoreCase(ownerExemption)) {
			SackData.instance.setSackOwnerAgeExemption(uuid, ownerExemption);
		}
		return isExempt;
	}
	
	// Check that the players DB stored knapsack name and the current player name is the same, if not
	// the player has changed their name, so their knapsacks, links and stashed knapsacks
	// are converted to the new name so they can still use them
	public void doPlayerNameConversion(Player player) {
		String uuid = player.getUniqueId().toString();
		String playerName = ChatColor.stripColor(player.getName());
		String ownerName = SackData.instance.getSackOwnerName(uuid);
		List<Integer> links;
		int linkId;
		int sacks = 0;
		boolean genconsole = NotificationServices.getNsGeneralConsoleEnabled();
		
		// Runs only when a stored owner name exists and differs ignoring case, so a change in
		// letter case alone does not convert anything.
		if (!ownerName.isEmpty() && !playerName.equalsIgnoreCase(ownerName)) { // It has changed
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.ONRESPAWN.getNodeName(), 
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			Utils.sendMsg(player, "\n\n&d&lNew Name Detected... Converting Knapsacks...");						
	
			// The old name is saved before the owner name is overwritten, because
			// doStashedKnapsackLoreConversion reads it back to match the owner lore in stash
			// chests.
			SackData.instance.setSackOwnerOldName(uuid, ownerName);				
			SackData.instance.setSackOwnerOldNameDate(uuid, Utils.formatDate());
			SackData.instance.setSackOwnerName(uuid, playerName);
			
			if (genconsole) 
				Knapsacks.logger.log(Level.INFO, String.format("%s %s Owner Information Converted...", "[Knapsacks]:", playerName));
			
			// Each link gets the same uuid as both sides, together with the old and new names, so
			// it is moved to the new name.
			links = SackData.instance.getSackLinksList(uuid, "");
			if (links.size() > 0) {
				Iterator<Integer> iterator = links.iterator();	
				while (iterator.hasNext()) {
					linkId = iterator.next();
					SackData.instance.setSackLinkTransfer(linkId, uuid, uuid, ownerName, playerName);
				}
				if (genconsole) 
					Knapsacks.logger.log(Level.INFO, String.format("%s Updating %s Knapsack Link(s) from: %s to %s:", 
							"[Knapsacks]:", links.size(), ownerName, playerName));
			}
	
			if (genconsole) 
				Knapsacks.logger.log(Level.INFO, String.format("%s Converting %s Knapsacks to %s...", 
						"[Knapsacks]:", ownerName, playerName));
			// Only inventory items whose owner lore line matches the old name are rewritten. The
			// count also includes deleted entries.
			sacks = doKnapsackLoreConversion(player, genconsole, player.getInventory(), ownerName, "player_knapsacks");
			if (sacks > 0) player.updateInventory(); // update so they can pick them up, if not updated
			if (sacks > 0 && genconsole) 
				Knapsacks.logger.log(Level.INFO, 
						String.format("%s %s Total Knapsacks Converted for %s(%s)....",  
								"[Knapsacks]:", sacks, playerName, ownerName));
			
			// A null sender means the last stash chest is never opened for the player.
			doStashedKnapsackLoreConversion(player, null);
			
			
			if (SoundEvents.areSoundsEnabled()) 
				Sounds.instance.playSound(player, SoundEvents.EventName.OPENOTHER.getNodeName(), 
					Sounds.instance.getVolume(), Sounds.instance.getPitch());
			Utils.sendMsg(player, "\n&a&lKnapsack Conversion complete!!");						
			
		}
	}
	
	public int doKnapsackLoreConversion(Player player, boolean genconsole, Inventory inv, String oldOwnerName, String method) {
		String uuid = player.getUniqueId().toString();
		String playerName = ChatColor.stripColor(player.getName());
		int sacks = 0;
		for (ItemStack stack: inv) {
			// The meta and display-name checks come first, so items with no meta never reach the
			// lore test.
			if (stack != null && stack.hasItemMeta() && stack.getItemMeta().hasDisplayName()) {
				if (SackMethods.instance.hasKnapsackLore(player, stack)) {
					ItemMeta meta = stack.getItemMeta();
					String knapsack = ChatColor.stripColor(meta.getLore().get(0).toString());
					String curSackOwner = ChatColor.stripColor(meta.getLore().get(1).toString());
					ArrayList<String> oldLore = new ArrayList<String>();
					ArrayList<String> newLore = new ArrayList<String>();
					oldLore.add(knapsack);
					oldLore.add(curSackOwner);
					if (curSackOwner.equalsIgnoreCase(oldOwnerName)) {
						sacks = sacks + 1;
						// When storage has no such knapsack for this uuid, deleteKnapsack is
						// called and the item's lore is left as it was.
						if (!SackData.instance.knapsackExist(uuid, knapsack)) {
							SackData.instance.deleteKnapsack(uuid, knapsack);
							if (genconsole) 
								Knapsacks.logger.log(Level.INFO, 
									String.format("%s %s did not exist. Deleting from %s Knapsacks!", 
										"[Knapsacks]:", knapsack, playerName));
						} else {
							// The new lore keeps the knapsack name and puts the new player name in
							// yellow as owner. Any lore lines after the second are dropped.
							newLore.add(oldLore.get(0));
							newLore.add(ChatColor.YELLOW + playerName);
							meta.setLore(newLore);
							stack.setItemMeta(meta);
							// The amount is forced to 1, so a stack of three matching sacks
							// becomes a single item.
							stack.setAmount(1);
							if (genconsole) 
								Knapsacks.logger.log(Level.INFO, 
									String.format("%s %s converted (%s)....",  
										"[Knapsacks]:", knapsack, method));
						}
					} else {
						// Items already showing the new name are logged, not counted.
						if (curSackOwner.equalsIgnoreCase(playerName) && genconsole) {
							Knapsacks.logger.log(Level.INFO, 
								String.format("%s %s already converted (%s)....",  
									"[Knapsacks]:", knapsack, method));
						}
					}
				}
			}
		}
		return sacks;
	}
	
	/**
	 * Reads each of the player's stored knapsacks and splits its stash id on commas, taking field
	 * 1 as the world name and fields 2 to 4 as x, y, z. The chest at that spot is converted
	 * against the saved old owner name. When sender is "DEBUGGER", the last chest converted is
	 * opened for the player.
	 */
	public void doStashedKnapsackLoreConversion(Player player, String sender) {
		Map<Integer, String> knapsacks = new HashMap<Integer, String>();
		String uuid = player.getUniqueId().toString();
		String plName = ChatColor.stripColor(player.getName());
		String oldName = SackData.instance.getSackOwnerOldName(uuid);
		boolean genconsole = NotificationServices.getNsGeneralConsoleEnabled();

		// x1, y1 and z1 hold the last converted chest location. y1 starts at -1 so that a first
		// stash at 0, 0, 0 still counts as a new location.
		int x = 0, y = 0, z = 0, x1 = 0, y1 = -1, z1 = 0, stashes = 0;
		knapsacks = SackData.instance.getKnapsackList(uuid, 0);
		Chest chest;
		Inventory chestInv = null;

		for (Map.Entry<Integer, String> sacks : knapsacks.entrySet()) {
			if (Knapsacks.debug) System.out.println("id: " + sacks.getKey() + ", sack: " + sacks.getValue());
			int sackId = sacks.getKey();
			String stId = SackData.instance.getKnapsackStashId(uuid, sackId);
			String stash[] = stId.split(",");
			
			// Only ids with more than two fields are parsed. For example, "a,world,10,64,-5" gives
			// world "world" at 10, 64, -5.
			if (stId != null && !stId.isEmpty() && stash.length > 2) {
				x = Integer.valueOf(stash[2]);
				y = Integer.valueOf(stash[3]);
				z = Integer.valueOf(stash[4]);
				World stashWorld = plugin.getServer().getWorld(stash[1]);
				Block stashBlockLoc = new Location(stashWorld, x, y, z).getBlock();
				// The first stash that is not a chest ends the whole method after one message.
				// Later stashes are not converted, and no total is logged.
				if (!(stashBlockLoc.getState() instanceof Chest)) {
					Utils.sendMsg(player, 
						"&cStash location is not reporting a Chest or Stash there\n" +
						"(&f" + x + "&c,&f " + y + "&c,&f " + z + "&c) in world: &f" + stash[1]);
					return;
				}
				//Now try and eliminat duplicate ids as many could reference to same chest
				if (x1 != x || y1 != y || z1 != z) {
					chest = (Chest) stashBlockLoc.getState();
					chestInv = chest.getInventory();
					x1 = x;
					y1 = y;
					z1 = z;
					if (genconsole) {
						Knapsacks.logger.log(Level.INFO, String.format("%s Converting Stash Location: %s, %s, %s - @%s", 
								"[Knapsacks]:", x, y, z, stash[1]));
					}
					stashes += doKnapsackLoreConversion(player, genconsole, chestInv, oldName, "stashed_knapsacks");		
				}
			}
		}
		if (stashes > 0 && genconsole) 
			Knapsacks.logger.log(Level.INFO,  
				String.format("%s %s Total Stashed Knapsacks Converted for %s(%s)....",  
					"[Knapsacks]:", stashes, plName, oldName));
		// chestInv is the last chest converted, or null if no chest was reached, in which case
		// nothing opens.
		if (sender != null && sender.equals("DEBUGGER") && chestInv != null) {
			// Finally after all is said and done show an interactive chest
			// when called from a debugger command
			player.openInventory(chestInv);
		}
	}
	
}

/*
 * Runs SackMode, in which a player's inventory is swapped with a knapsack's stored contents, and
 * manages the block links that trigger it. doSackModeChecks checks ownership and permissions and
 * calls doSackLinkSwap with KNAPSACK, which saves the player's inventory and lays the knapsack out
 * through doInventoryPositioning. preSackLinkSwap later calls it with PLAYER, which folds the held
 * items back into the knapsack through doInventoryReturn and restores the saved inventory. Links
 * are keyed by the "world,x,y,z" string from convertBlockLoc, and doSackLinkModes creates, removes
 * or inspects them, while showLinkListByPage lists them page by page. Stored data goes through
 * SackData.instance, mode flags through Interface, and configuration and permissions through the
 * shared static plugin; checkSetFillSackMode pauses a fill chain on entry and resumes it on exit.
 */
package me.caltato.knapsacks.supportmethods;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.commands.Interface.Node;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredListener;

public class SackLinkMethods {
	/**
	 * Held statically, so the shared instance and any other instance read the plugin most recently
	 * passed to a constructor.
	 */
	private static Knapsacks plugin;
	public SackLinkMethods(Knapsacks plugin) {
		SackLinkMethods.plugin = plugin;
	}
	/**
	 * Built during class initialization with whatever plugin holds at that moment; the methods
	 * here reach each other through this shared object, e.g.
	 * SackLinkMethods.instance.doSackLinkSwap.
	 */
	public static SackLinkMethods instance = new SackLinkMethods(plugin);


	/**
	 * Returns the number of links stored for the player's UUID rather than a yes/no answer; zero
	 * means the player has none.
	 */
	public int hasSackLinks(Player player) {
		return SackData.instance.getPlayerSackLinkCount(player.getUniqueId().toString());
	}

	/**
	 * An empty owner string means no link exists at the block, so the result is false. Otherwise
	 * the stored owner name must match the player's color-stripped name, ignoring case; owners are
	 * compared by name here, not by UUID.
	 */
	public boolean isPlayersSackLink(Player player, Block block) {
		String linkOwner = SackData.instance.getSackLinkOwner(convertBlockLoc(player, block));
		if ((!linkOwner.isEmpty()) && linkOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName()))) return true;
		else return false;
	}

	/**
	 * Builds the key used by every link lookup in this class: world name, x, y and z joined by
	 * commas, e.g. a block at 10, 64, -5 in world "world" gives "world,10,64,-5". The world comes
	 * from the player, not the block, and the int casts drop any fractional part.
	 */
	public String convertBlockLoc(Player player, Block block) {
		Location bLoc = block.getLocation();
		//get worldname, x, y, and z from location
		String linkLoc = ChatColor.stripColor(player.getWorld().getName()) + "," + (int)bLoc.getX() + "," + (int)bLoc.getY() + "," + (int)bLoc.getZ();
		return linkLoc;
	}
	
	/**
	 * Leaves SackMode only when the player's swap record names this same knapsack and the PLAYER
	 * swap succeeds; otherwise nothing changes. The debugger text only labels the debug line.
	 */
	public void preSackLinkSwap(Player player, Block blk, String debugger) {
		// leave SackMode and restore the player's inventory if they are swapped into this knapsack
		int sackId = SackData.instance.getSackSwapSackIdByPlayer(player.getUniqueId().toString());
		// The knapsack key is rebuilt from the stored swap id, e.g. id 3 gives "Knapsack~3".
		String knapsack = "Knapsack~" + String.valueOf(sackId);
		if (Knapsacks.debug) System.out.println(debugger.toUpperCase() + " - pl: " + ChatColor.stripColor(player.getName()) + ", knapsack: " + knapsack + " playerSackSwapKnapsack: "
				+ Interface.getPlayerSackSwap(player, knapsack));
		if (knapsack.equalsIgnoreCase(Interface.getPlayerSackSwap(player, knapsack)) && SackLinkMethods.instance.doSackLinkSwap(player, knapsack, blk, "PLAYER")) {
			// Cleanup runs only after the items are back: the SackMode flag goes off, the
			// in-memory swap entry and the stored swap link are removed, and the fill chain paused
			// on entry is resumed with turnFillOff false.
			Interface.setPlayerIntMode(player, Node.SACK.getNode(), false);
			Interface.playerSackSwap.remove(player.getUniqueId().toString());
			SackData.instance.deleteSackSwapLink(player.getUniqueId().toString(), SackParser.getKnapsackId(knapsack));
			checkSetFillSackMode(player, knapsack, false);
			Utils.sendMsg(player, plugin.getInterfaceMsgSackModeOff().replace("%knapsack%", knapsack));
		}
	}
	
	/**
	 * Returns true only when the requested direction completed. A "-MANUAL" suffix on inv2Swap
	 * marks a swap not tied to a linked block and is stripped before the direction is compared;
	 * any value other than KNAPSACK or PLAYER ends in false.
	 */
	public boolean doSackLinkSwap(Player player, String knapsack, Block block, String inv2Swap) {
		// KNAPSACK: save the player's inventory and load the knapsack into it
		// PLAYER: put the knapsack contents back and restore the saved player inventory
		boolean isManualMode = inv2Swap.contains("-MANUAL");
		// Only a non-manual swap with a block looks the link up by block location. Every other case
		// uses the player's current swap record. Manual mode then forces the id to -1 anyway.
		int linkId = (block == null || isManualMode) ? SackData.instance.getSackSwapSackIdByPlayer(player.getUniqueId().toString()) : SackData.instance.getSackLinkId(convertBlockLoc(player, block));
		int sackId = SackParser.getKnapsackId(knapsack);
		String date = Utils.formatDate();
		String uuid = player.getUniqueId().toString();
		// Stored capacity of the knapsack; every slot count below is derived from it and from
		// plugin.PLAYER_INV_SIZE.
		int size = SackData.instance.getKnapsackSize(uuid, knapsack);
		int availSackSlots = 0;
		boolean smaller = false;
		String playerName = ChatColor.stripColor(player.getName());
		StringBuilder msg = new StringBuilder();
		
		if (isManualMode) {
			inv2Swap = inv2Swap.replace("-MANUAL", "");
			linkId = -1;
		}
		
		// smaller ends up true exactly when size is below PLAYER_INV_SIZE, and stays false
		// whenever the block is null and a real link id was found.
		if (!(block == null) || linkId == -1)
			smaller = size >= plugin.PLAYER_INV_SIZE ? size < plugin.PLAYER_INV_SIZE : size < plugin.PLAYER_INV_SIZE;

		if (inv2Swap.equalsIgnoreCase("KNAPSACK")) {
			// Only a warning; the swap goes on for both smaller and larger sacks.
			if (size != plugin.PLAYER_INV_SIZE) Utils.sendMsg(player, "&cWarning, &f" + knapsack + " &cis &f" + (smaller ? "smaller &cthan your inventory" : "larger &cthan you can hold"));
			// Snapshot of the current slots, put back by the catch block if an index error stops
			// the swap.
			ItemStack[] heldInv = player.getInventory().getContents();
			try {
				// Stored contents, then three views of them: the contents without knapsack items,
				// the knapsack items stashed in this sack, and the knapsack items the player
				// holds, the first of which is placed as the knapsack item.
				ItemStack[] sackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
				ItemStack[] sackInvNoSacks = InventoryManager.instance.getKnapsackInvNoSacks(player, sackInv);
				ItemStack[] stashedSacks = InventoryManager.instance.getKnapsackStashedSackOfInvSack(player, knapsack, sackInv);
				ItemStack[] sackToUse = InventoryManager.instance.getPlayerInvSacks(player, knapsack, false, false);
				// the stored inventory must match the knapsack size
				if (size != sackInv.length) {
					Utils.sendMsg(player, "&cWarning. Knapsack Inventory Size issue.. Can't do swap...");
					return false;
				}
				// The player's inventory is serialized and stored in the swap link along with the
				// knapsack's stored inventory before the slots are cleared; clearing first would
				// lose it.
				byte[] playerInv = SackData.instance.buildPlayerInvForSwap(uuid, player.getInventory().getContents());
				SackData.instance.createSackSwapLink(linkId, sackId, uuid, date, playerName, playerInv, SackData.instance.getKnapsackInv(uuid, knapsack), null);
				player.getInventory().clear();
				doInventoryPositioning(player, knapsack, size, sackToUse, stashedSacks, sackInvNoSacks);
				// alert of limitations based upon the real size of the sack
				if (smaller) msg.append("&cKnapsack size is (&f" + size + "&c). Unavailable slots are colored red\n");
				// Reachable slots leave out one for the knapsack item and one per stashed sack;
				// e.g. a 27-slot sack with 2 stashed sacks, below PLAYER_INV_SIZE, reports 27 - 1
				// - 2 = 24 items.
				msg.append("&eNow holding up to &f" + (smaller ? (size - 1 - stashedSacks.length) : (plugin.PLAYER_INV_SIZE - 1 - stashedSacks.length)) + " &eitems from your "+knapsack+"...");
				//inform them of rest of sack_contents
				availSackSlots = (size > plugin.PLAYER_INV_SIZE ? ((size - plugin.PLAYER_INV_SIZE) + 1) : 1) - stashedSacks.length;
				if (availSackSlots > 0) msg.append("\n&cUse your Knapsack or &f/ks " + sackId + " &cto access the remaining &f" + availSackSlots + " &cslot" + (availSackSlots > 1 ? "s" : ""));
				Utils.sendMsg(player, msg.toString());
				return true;
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.getMessage();
				ex.printStackTrace();
				SackData.instance.deleteSackSwapLink(uuid, sackId);
				player.getInventory().setContents(heldInv);
				player.updateInventory();
			}
		} else if (inv2Swap.equalsIgnoreCase("PLAYER")){
			try {
				// Stored contents as saved on entry; only the slots past the held inventory and
				// the stash slots are taken from here, and the rest comes from what the player
				// holds now.
				ItemStack[] orgSackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
				ItemStack[] stashedSacks = InventoryManager.instance.getKnapsackStashedSackOfInvSack(player, knapsack, orgSackInv);
				// now pull the player inventory that was saved
				ItemStack[] orgPlayerInv = SackData.instance.getPlayerSwapInventory(uuid);
				// remove knapsacks (but not crafted ones) still held in the SackMode inventory
				Inventory playerInv = player.getInventory();
				// Removes the knapsack item placed during positioning so that it is not saved into
				// its own sack. Items whose display name contains "Crafted Knapsack<" are kept,
				// and remove() drops every stack equal to the matched one.
				for (ItemStack sk : playerInv) {
					if (sk != null && sk.hasItemMeta() && sk.getItemMeta().hasDisplayName()) {
						String dispName = sk.getItemMeta().getDisplayName();
						boolean cr = dispName.contains("Crafted Knapsack<");
						if (!cr && SackMethods.instance.hasKnapsackLore(player, sk)) playerInv.remove(sk);
					}
				}
				// remove any possible sacks even in slots
				int sl = 0;
				// Knapsack items are nulled in the stored copy by index, so doInventoryReturn can
				// place the stashed ones back from stashedSacks into the last slots.
				for (ItemStack sk : orgSackInv) {
					if (sk != null && SackMethods.instance.hasKnapsackLore(player, sk)) orgSackInv[sl] = null;
					++sl;
				}
				doInventoryReturn(player, uuid, knapsack, playerInv, orgPlayerInv, orgSackInv, stashedSacks, size);
				return true;
			} catch (ArrayIndexOutOfBoundsException ex) {
				ex.getMessage();
				ex.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Builds the SackMode layout in one array of PLAYER_INV_SIZE and sets it all at once: packed
	 * sack items from slot 0, an empty gap, stash filler slots, the knapsack item, then filler in
	 * slots the sack can't use. Here sack holds the player's knapsack items and sackInv the
	 * contents without knapsacks, in the order doSackLinkSwap passes them.
	 */
	public void doInventoryPositioning(Player player, String knapsack, int size, ItemStack[] sack,  ItemStack[] stashedSacks, ItemStack[] sackInv) {
		ItemStack[] inv = new ItemStack[plugin.PLAYER_INV_SIZE];
		String uuid = player.getUniqueId().toString();
		int sackId = SackData.instance.getKnapsackId(uuid, knapsack);
		String sackName = SackData.instance.getSackName(uuid, sackId);
		// The filler item and display name are resolved once and reused for every filler slot.
		ItemInfo filler = Items.itemByString(getFillerItem());
		String disp = getFillerDisplayName();
		int slot = 0;
		int slots = 0;
		int empties = 0;
		int loopSize = 0;
		// empties is the sack's usable span inside the inventory, capped at PLAYER_INV_SIZE;
		// loopSize is one less, which keeps the last usable slot for the knapsack item.
		empties = (size <= plugin.PLAYER_INV_SIZE ? size : plugin.PLAYER_INV_SIZE); 
		loopSize = (size > plugin.PLAYER_INV_SIZE ? (plugin.PLAYER_INV_SIZE - 1) : size - 1);
		if (Knapsacks.debug) {
			System.out.println("---- I N V E N T O R Y  P O S I T I O N I N G ----");
			System.out.println("pl: " + ChatColor.stripColor(player.getName()) + ", size: " + size + ", sackInv.length: " + sackInv.length + ", loopSize: " + loopSize);
		}
		// copy the knapsack's items (without sacks) in first
		if (sackInv.length > 0) {
			// Non-null items are packed to the front, so gaps in the stored layout are not kept;
			// e.g. items in stored slots 0, 4 and 9 land in slots 0, 1 and 2.
			for (int i = 0; i < loopSize; i++) {
				if (Knapsacks.debug) System.out.println("sackInv[" + i + "] - " + sackInv[i] + ", slot: " + slot);
				if (sackInv[i] != null) {
					inv[slot] = sackInv[i];
					slot++;
				}
			}
		}
		slots = slot;
		if (Knapsacks.debug) System.out.println("pl: " + ChatColor.stripColor(player.getName()) + ", slots: " + slots);
		// Each stashed sack takes one slot at the end of the usable span. The loop that follows
		// moves slot up to empties - 1 when fewer items were copied, leaving the slots between
		// empty; e.g. size 27 below PLAYER_INV_SIZE, 10 items and 2 stashed sacks give empties 25,
		// so slot jumps from 10 to 24.
		empties -= stashedSacks.length;
		// step ahead slot past the remaining empty slots
		if (slots < (size - 1))
			for (int i = slots; i < (empties - 1); i++)
				// if we have an available slot after inventory is copied in
				++slot;
		slots = slot;
		// Stash slots are only laid out when the sack is smaller than the inventory. In the
		// example, slots 24 and 25 (up to loopSize 26) get STASHED filler for stashed sacks 0 and
		// 1.
		if (size < plugin.PLAYER_INV_SIZE) {
			// insert the stash filler dummy slots
			if (stashedSacks.length > 1) {
				String stashSack; int stashId, stashSize; String stashSackName; List<String> stashLore;
				int stash = 0;
				// One stashed sack is used per slot from slots up to loopSize, in order, so the
				// stash array is indexed by stash rather than by slot.
				for (slot = slots; slot < loopSize; slot++) {
					// The first lore line of the stashed item serves as its knapsack key for the
					// id, size and name lookups.
					stashSack = stashedSacks[stash].getItemMeta().getLore().get(0);
					// get id of stashed sack
					stashId = SackData.instance.getKnapsackId(uuid, stashSack);
					stashSize = SackData.instance.getKnapsackSize(uuid, stashSack);
					stashSackName = SackData.instance.getSackName(uuid, stashId);
					// get lore of stashed sack
					stashLore = getFillerLore(stashSack, stashSackName, size, "STASHED");
					// modify inv with new slot filler based on lore - stashed sack lore filler
					doSlotFiller(inv, stashSize, slot, filler, disp, stashLore, 0);
					stash++;
				}
			} else if (stashedSacks.length > 0 && slots < loopSize) {
				// this is the single stash slot
				++slot;
			}
		}
		slots = slot;
		// In the example the knapsack item goes to slot 26 (size - 1); a sack at least as large as
		// the inventory puts it in the last inventory slot.
		if (size < plugin.PLAYER_INV_SIZE)
			inv[(size - 1)] = sack[0]; // knapsack should have just a single item - the knapsack
		else if (size >= plugin.PLAYER_INV_SIZE)
			inv[(plugin.PLAYER_INV_SIZE - 1)] = sack[0]; // knapsack should have just a single item - the knapsack
		// increase index mark by one to move to next slot
		if (slots < size) ++slots;
		// Slots past the sack's size get PLAYER filler; in the example, after the index moves from
		// 26 to 27, slots 27 up to PLAYER_INV_SIZE - 1 are filled.
		if (size < plugin.PLAYER_INV_SIZE && slots < plugin.PLAYER_INV_SIZE) {
			// fill the slots the knapsack can't use
			List<String> lore = getFillerLore(knapsack, sackName, size, "PLAYER");
			for (slot = slots; slot < plugin.PLAYER_INV_SIZE; slot++) {
				doSlotFiller(inv, size, slot, filler, disp, lore, 0);
			}
		}
		// The whole array replaces the inventory at once, and updateInventory sends it to the
		// client.
		player.getInventory().setContents(inv);
		player.updateInventory();
	}
		
	/**
	 * Rebuilds the sack's contents from the held items, the stored overflow and the stashed sacks,
	 * saves them, and then puts back the inventory saved on entry.
	 */
	public void doInventoryReturn(Player player, String uuid, String knapsack, Inventory playerInv, ItemStack[] orgPlayerInv, ItemStack[] orgSackInv, ItemStack[] stashedSacks, int size) {
		ItemStack[] newSackInv = new ItemStack[size];
		ItemStack[] playerSackInv = playerInv.getContents();
		int slot = 0, sl = 0, loopSize = 0;
		// Caps the scan of held slots at 36; e.g. a 54-slot sack scans 36 slots and a 27-slot sack
		// scans 27.
		loopSize = (size > 36 ? 36 : size);
		if (Knapsacks.debug) {
			System.out.println("---- I N V E N T O R Y  R E T U R N ----");
			System.out.println("pl: " + ChatColor.stripColor(player.getName()));
		}
		// collect the items the player holds in SackMode
		if (playerSackInv.length > 0) {
			// Held items with an amount above 0 are packed from slot 0; fillers from positioning
			// carry amount 0 and are skipped.
			for (int i = 0; i < loopSize; i++) {
				if (Knapsacks.debug) System.out.println("playerSackInv[" + i + "] = " + playerSackInv[i] + " - (slot=" + slot);
				if (playerSackInv[i] != null && playerSackInv[i].getAmount() > 0) {
					newSackInv[slot] = playerSackInv[i];
					slot++;
				}
			}
		}
		// Cleared only after the held contents were copied out above, and before the saved
		// inventory is set back.
		player.getInventory().clear();
		// now insert knapsack items back to correct / equiv slot
		// size of sack inv and loopSize differ when knapsack is greater than 36 slots
		if (orgSackInv.length > 0) {
			// Stored slots from loopSize - 1 to size - 1 come back from storage: for a 54-slot
			// sack that is slots 35 to 53, the overflow the player could not hold plus the slot
			// under the knapsack item; for a 27-slot sack only slot 26.
			for (sl = loopSize - 1; sl < size; sl++) {
				if (Knapsacks.debug) System.out.println("sl[" + sl + "] - " + orgSackInv[sl]);
				if (orgSackInv[sl] != null) newSackInv[sl] = orgSackInv[sl];
			}
		}
		// return any stashed knapsacks to the last slots, moving items already there to an empty slot
		if (stashedSacks.length > 0) {
			int stashed = 0;
			// The stash slots are the last stashedSacks.length slots, e.g. 52 and 53 for two
			// stashed sacks in a 54-slot sack. Occupancy is judged from the stored copy, where the
			// caller nulled items with knapsack lore, so a non-null entry is a regular item.
			for (slot = (size - stashedSacks.length); slot < size; slot++) {
				// an item already sits in the stash slot
				if (orgSackInv[slot] != null) {
					// Scans downward from the slot before for the first empty slot in the rebuilt
					// array. If none is found, neither the item nor that stashed sack is placed
					// and the stash index does not advance.
					for (int swapSlot = (slot - 1); swapSlot >= 0 && swapSlot < size; swapSlot--) {
						if (Knapsacks.debug) System.out.println("--slot: "+slot+");- swapSlot["+swapSlot+"] - " + newSackInv[swapSlot]);
						//select first empty slot within the newSack insert that one and the stash...
						if (newSackInv[swapSlot] == null) {
							if (Knapsacks.debug) System.out.println("--relocating " + orgSackInv[slot] + "@slot[" + slot + "] to empty slot: " + swapSlot + " for a stash");
							newSackInv[swapSlot] = orgSackInv[slot];
							// I have a stashed sack to return
							newSackInv[slot] = stashedSacks[stashed];
							stashed++;
							break;
						}
					}
				} else { // the stash slot is empty
					newSackInv[slot] = stashedSacks[stashed];
					stashed++;
				}
			}
		}
		// An all-empty array of the same size is written first, then the rebuilt contents; the
		// guard skips both writes only when size is 0.
		if (newSackInv.length > 0) {
			SackData.instance.saveKnapsack(uuid, knapsack, size, new ItemStack[size]);
			SackData.instance.saveKnapsack(uuid, knapsack, size, newSackInv);
		}
		// The inventory saved when SackMode began replaces everything the player held.
		player.getInventory().setContents(orgPlayerInv);
		player.updateInventory();
	}
	
	/**
	 * Writes a filler into inv[slot] from the item info, with durability set to the configured sub
	 * id and with the given name, lore and amount; the array is changed in place and returned for
	 * chaining.
	 */
	public ItemStack[] doSlotFiller(ItemStack[] inv, int size, int slot, ItemInfo filler, String disp, List<String> lore, int fillAmt) {
		inv[slot] = filler.toStack();
		inv[slot].setDurability((short) getFillerSubId());
		ItemMeta meta = inv[slot].getItemMeta();
		meta.setDisplayName(disp);
		meta.setLore(lore);
		inv[slot].setItemMeta(meta);
		inv[slot].setAmount(fillAmt);
		return inv;
	}
			
	/**
	 * Decides whether a click in the SackMode view may go through, testing slot and rawSlot
	 * against sackModeSize. With size 5, a click is allowed when either index is below
	 * sackModeSize. For any other size, a null or empty openId allows it, and size 64 always
	 * allows it.
	 */
	public boolean isSackModeSlotClickable(int size, int sackModeSize, int slot, int rawSlot, String openId) {
		if (Knapsacks.debug) System.out.println("TOP: slot: " + slot + ", rawSlot: " + rawSlot + ", size: " + size + ", sackModeSize: " + sackModeSize);
		if (size == 5) {
			if (slot < sackModeSize || rawSlot < sackModeSize) return true;
			else if (slot >= sackModeSize && rawSlot >= sackModeSize) return false;
		} else {
			if (size == 64 && (openId == null || !openId.isEmpty())) return true;
			if (openId != null && !openId.isEmpty()) {
				// For a slot before the sack's last slot: in a sack under 36 slots, a rawSlot past
				// the sack area is allowed and one inside is refused; with 36 or more, a rawSlot
				// below 35 is refused. E.g. sackModeSize 27 and slot 3: rawSlot 40 is allowed,
				// rawSlot 3 refused.
				if (slot >= 0 && (slot < sackModeSize - 1)) {
					if (sackModeSize < 36) {
						if (rawSlot > (sackModeSize - 1)) return true;
						else if (rawSlot <= (sackModeSize - 1)) return false;
					} else if (rawSlot < (36 - 1)) return false;
				} 
				// Upper bound of the refused raw range is sackModeSize + 36, plus 8 for sacks
				// under 36 slots; e.g. 27 gives 71 and 45 gives 81. A slot at or past sackModeSize
				// with rawSlot strictly between sackModeSize and this bound is refused.
				int maxRawHotbar = sackModeSize + (36 + (sackModeSize < 36 ? 8 : 0));
			    if (Knapsacks.debug) System.out.println("------ rawHB: " + maxRawHotbar + " ------");
				if (slot >= sackModeSize && (rawSlot > sackModeSize && rawSlot < maxRawHotbar)) return false;
			}
			if (Knapsacks.debug) System.out.println("-- Click tests pass---> Allowing click....");
		}
		return true;
	}
	
	/**
	 * Configured filler item name, falling back to "STAINED_GLASS_PANE" when unset, empty or
	 * "NONE" in any letter case.
	 */
	public String getFillerItem() {
		String filler = plugin.getInterfaceFiller();
		if (filler == null || filler.equalsIgnoreCase("NONE") || filler.isEmpty()) {
			filler = "STAINED_GLASS_PANE";
		}
		return filler;
	}
	
	/**
	 * Resolves the same name through Vault's item lookup; doInventoryPositioning does this inline.
	 */
	public ItemInfo getFillerItemInfo() {
		return Items.itemByString(getFillerItem());
	}
	
	/**
	 * A negative configured sub id falls back to 14; zero and above are used as given.
	 */
	public int getFillerSubId() {
		int subId = plugin.getInterfaceFillerSubId();
		if (subId >= 0) {
			return subId;
		} else return 14;
	}
	
	/**
	 * The result always starts with a red color code, and the default text carries its own as
	 * well.
	 */
	public String getFillerDisplayName() {
		String disp = plugin.getInterfaceFillerDisplay();
		if (disp == null || disp.isEmpty() || disp.equalsIgnoreCase("NONE")) disp = ChatColor.RED + "SLOT IS NOT AVAILABLE";
		return ChatColor.RED + disp;
	}
	
	/**
	 * Chooses the PLAYER, KNAPSACK or STASHED lore list by loreFetch, ignoring case; any other
	 * value returns null. Exactly the first four lines are processed, so the chosen list needs at
	 * least four entries, and it is edited in place with set, remove and add before being
	 * returned.
	 */
	public List<String> getFillerLore(String knapsack, String sackName, int size, String loreFetch) {
		List<String> lore = null;
		String ff = "";
		if (loreFetch.equalsIgnoreCase("player")) lore = plugin.getInterfaceFillerLorePlayer();
		if (loreFetch.equalsIgnoreCase("knapsack"))	lore = plugin.getInterfaceFillerLoreKnapsack();
		if (loreFetch.equalsIgnoreCase("stashed")) lore = plugin.getInterfaceFillerLoreStashedSack();	
		if (lore != null) {
			for (int i = 0; i < 4; i++) {
				String l = lore.get(i);
				if (l == null || l.isEmpty() || l.equalsIgnoreCase("NONE")) {
					// no configured line: use the default text
					switch (loreFetch.toUpperCase())  {
					case "KNAPSACK":
						switch (i) {
						case 0:
							lore.set(i, ChatColor.GREEN + "Your holding this item in your inventory now");
							break;
						case 1:
							lore.set(i, ChatColor.GREEN + "You can not modify this slot or any other slot");
							break;
						case 2:
							lore.set(i, ChatColor.GREEN + "that is colored red.");
							break;
						case 3:
							lore.set(i, ChatColor.WHITE + knapsack + ChatColor.GRAY + "(" + sackName + ")" + ChatColor.WHITE + " is size: " + size);
							break;
						}
						break;
					case "STASHED":
						switch (i) {
						case 0:
							lore.set(i, ChatColor.GREEN + "Stashed " + ChatColor.GRAY + knapsack + "(" + sackName + ")" + ChatColor.WHITE + " of size " + size);
							break;
						case 1:
							lore.set(i, ChatColor.GREEN + "Stashed Knapsacks are not available while");
							break;
						case 2:
							lore.set(i, ChatColor.GREEN + "using a Knapsack in SackMode! To use a Stashed Sack");
							break;
						case 3:
							lore.set(i, ChatColor.GREEN + "in SackMode: /ks [id] " + ChatColor.GREEN + "- [id] is Stash Sack Id");
							break;
						}
						break;
					case "PLAYER":
						switch (i) {
						case 3:
							lore.set(i, ChatColor.WHITE + knapsack + ChatColor.GRAY + "(" + sackName + ")" + ChatColor.WHITE + " is size: " + size);
							break;
						case 1:
							lore.set(i, ChatColor.GREEN + "All available slots are left of the Knapsack.  You can right-click");
							break;
						case 2:
							lore.set(i, ChatColor.GREEN + "Knapsack to manage available slots in this Knapsack!");
							break;
						case 0:
							lore.set(i, ChatColor.GREEN + "UnAvailable SackMode Slots are filled in Red!");
							break;
						}
						break;
					}
				} else {
					// configured line: color it and fill in the placeholders
					switch (loreFetch.toUpperCase()) {
					case "KNAPSACK":
						switch (i) {
						case 0:
						case 1:
						case 2:
							lore.set(i, ChatColor.GREEN + l);
							break;
						case 3:
							// Removing and re-adding at the same index keeps the order. The
							// placeholders are replaced, e.g. "%knapsack% %(sackname)% is %size%"
							// with Knapsack~2, sack name Tools and size 27 becomes "Knapsack~2
							// (Tools) is 27" with white and gray color codes around the parts.
							lore.remove(i);
							ff = l.replace("%knapsack%", ChatColor.WHITE + knapsack);
							ff = ff.replace("%(sackname)%", "(" + ChatColor.GRAY + sackName + ChatColor.WHITE + ")");
							ff = ff.replace("%size%", ChatColor.WHITE + String.valueOf(size));
							lore.add(i, ff);
							break;
						}
						break;
					case "PLAYER":
						switch (i) {
						case 3:
							lore.remove(i);
							ff = l.replace("%knapsack%", ChatColor.WHITE + knapsack);
							ff = ff.replace("%(sackname)%", "(" + ChatColor.GRAY + sackName + ChatColor.WHITE + ")");
							ff = ff.replace("%size%", ChatColor.WHITE + String.valueOf(size));
							lore.add(i, ff);
							break;
						case 0:
						case 1:
						case 2:
							lore.set(i, ChatColor.GREEN + l);
							break;
						}
						break;
					case "STASHED":
						switch (i) {
						case 0:
							lore.remove(i);
							ff = l.replace("%knapsack%", ChatColor.WHITE + knapsack);
							ff = ff.replace("%(sackname)%", "(" + ChatColor.GRAY + sackName + ChatColor.WHITE + ")");
							ff = ff.replace("%size%", ChatColor.WHITE + String.valueOf(size));
							lore.add(i, ChatColor.WHITE + ff);
							break;
						case 1:
						case 2:
						case 3:
							lore.set(i, ChatColor.GREEN + l);
							break;
						}
						break;
					}
				}
			}
			return lore;
		} else return lore;
	}
	
	/**
	 * Runs when a player uses a knapsack on a block or in manual mode: it checks ownership and
	 * permissions, enters SackMode through a KNAPSACK swap when needed, and otherwise announces a
	 * transaction unless a configured plugin also listens to interactions. Returns whether the use
	 * counts as a link, which manual mode always does.
	 */
	public boolean doSackModeChecks(Player player, String knapsack, Block blk, boolean manualMode) {
		// The owner is read from the second lore line of the held item, so that item must carry
		// meta with at least two lore lines.
		String knapsackOwner = ChatColor.stripColor(player.getItemInHand().getItemMeta().getLore().get(1));
		boolean isLink = !manualMode ? (SackData.instance.getSackLinkOwner(SackLinkMethods.instance.convertBlockLoc(player, blk)).isEmpty() ? false : true) : true;
		boolean linkTrans = true, first = false;
		// Using another player's knapsack is refused on any link, including manual mode, where
		// isLink is always true.
		if (isLink && !ChatColor.stripColor(player.getName()).equalsIgnoreCase(knapsackOwner)) {
			// play the deny sound if sounds are enabled
			if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			Utils.sendMsg(player, "&cCan not use SackMode Interface with other players Knapsacks");
			return false;
		}
	
		boolean hasAdmin = plugin.hasPermission(player, Perms.INT_ADMIN.getNode());
	    boolean hasPlayerInterface = plugin.hasPermission(player, Perms.INT_PLAYER_USE.getNode());
	    // For a non-admin who is not already manual, manual mode is switched on when the player is
	    // already in SackMode but lacks the player interface permission; admins keep the value
	    // passed in.
	    if (!manualMode && !hasAdmin) manualMode = Interface.getPlayerIntMode(player, Node.SACK.getNode()) && !hasPlayerInterface ? true : false;
		
		// Goes on for a link in manual mode or with either permission; a link without them only
		// gets the no-permission message below.
		if (isLink && (manualMode || (hasPlayerInterface || hasAdmin))) {
			// only when the player isn't already in SackMode
			if (!Interface.getPlayerIntMode(player, Node.SACK.getNode())) {
				// Entering SackMode first turns off the LINK, OVERRIDE and SPY modes.
				Interface.setPlayerIntMode(player, Node.LINK.getNode(), false);
				Interface.setPlayerIntMode(player, Node.OVERRIDE.getNode(), false);
				Interface.setPlayerIntMode(player, Node.SPY.getNode(), false);
				// Swaps only when the swap record does not already name this knapsack. On success
				// SackMode is set, the swap recorded, the fill chain paused and hotbar slot 0
				// selected, and first marks the entry; a failed swap also clears linkTrans, which
				// leads to the error message below.
				if (!knapsack.equalsIgnoreCase(Interface.getPlayerSackSwap(player, knapsack))) {
					if (SackLinkMethods.instance.doSackLinkSwap(player, knapsack, blk, (manualMode ? "KNAPSACK-MANUAL" : "KNAPSACK"))) {
						Interface.setPlayerIntMode(player, Node.SACK.getNode(), true);
						Interface.setPlayerSackSwap(player, knapsack);
						checkSetFillSackMode(player, knapsack, true);
						player.getInventory().setHeldItemSlot(0);
						first = true;
						linkTrans = false;
					} else linkTrans = false;
				}
				// Sent for a fresh entry and also when the record already named this knapsack,
				// since linkTrans is then still true.
				if (linkTrans || first) Utils.sendMsg(player, plugin.getInterfaceMsgSackModeOn().replace("%knapsack%", (knapsack)));
			}
			// linkTrans is still true only when no swap was attempted: the player was already in
			// SackMode or already swapped into this knapsack.
			if (linkTrans) {
                final RegisteredListener[] registeredListeners;
                if (PlayerInteractEvent.getHandlerList() != null) {
	                // The name of each plugin registered for PlayerInteractEvent is compared,
	                // ignoring case, with each configured interface plugin; the first match
	                // returns false without the transaction message.
	                for (int length = (registeredListeners = PlayerInteractEvent.getHandlerList().getRegisteredListeners()).length, i = 0; i < length; ++i) {
	                    final RegisteredListener listener = registeredListeners[i];
	                    for (String l : plugin.getInterfacePlugins()) {
	                        // a configured plugin also listens to interactions: leave the transaction to it
	                        if (l.toLowerCase().equals(listener.getPlugin().getName().toLowerCase())) {
	                        	if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
	                        	if (Knapsacks.debug) System.out.println("---KnapsackEco.plugins: interacted with plugin: " + l);
	                        	return false;
	                        } else {
	                        	if (Knapsacks.debug) System.out.println("pl: " + ChatColor.stripColor(player.getName()) + ", listening: " + listener.getPlugin().getName().toLowerCase()); 
	                        }
	                    }
	                }
                }
				Utils.sendMsg(player, plugin.getInterfaceMsgSackModeTrans().replace("%knapsack%", (knapsack)));
			} else if (!first) Utils.sendMsg(player, "&cThere was an issue performing transacion with &f" + knapsack);
		} else if (isLink) Utils.sendMsg(player, "&cNo permission to interface w/Knapsacks...");
		return isLink;
	}
	
	/**
	 * e.g. with fills "2,5", a knapsack with id 5 matches and one with id 50 does not, because the
	 * split compares whole ids; with flags "", turning off gives ",-toff" and turning on gives ""
	 * again.
	 */
	public void checkSetFillSackMode(Player player, String knapsack, boolean turnFillOff) {
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		String sackFlags = SackData.instance.getPlayerSackAutoFillFlags(player.getUniqueId().toString(), knapsack);
        if (Knapsacks.debug) System.out.println("BEFORE: fills: " + fills + ", knapsack: " + knapsack + ", sackflags: " + sackFlags);
        // The knapsack id is matched against the ids of the fills chain. Turning off appends ",-toff"
        // once, and turning on removes that exact text.
        if (Arrays.asList(fills.split(",")).contains(String.valueOf(SackParser.getKnapsackId(knapsack)))) {
        	if (turnFillOff) {
	        	if (!(sackFlags.contains("-toff"))) sackFlags += ",-toff"; 
	        	Utils.sendMsg(player, "&2Fill-Chain Knapsack detected. Turning off, temporarily!");
        	} else if (!turnFillOff) {
        		if (sackFlags.contains("-toff")) sackFlags = sackFlags.replace(",-toff", "").trim();
        		Utils.sendMsg(player, "&9Fill-Chain Knapsack turned back on!");
	        }
        	if (Knapsacks.debug) System.out.println("AFTER: fills: " + fills + ", knapsack: " + knapsack + ", sackflags: " + sackFlags);
	        // Both the stored flags and FillMethods get the new string; the messages above are
	        // sent even when the flag was already in the requested state.
	        SackData.instance.setPlayerSackAutoFillFlags(player.getUniqueId().toString(), knapsack, sackFlags, SackParser.getKnapsackId(knapsack));
	        FillMethods.instance.setFillSackFlags(player, String.valueOf(SackParser.getKnapsackId(knapsack)), sackFlags);
        }
	}
	
	/**
	 * Handles a clicked block in link, override or spy mode: link or override mode creates,
	 * removes or reports the link there depending on ownership and admin permission, while spy
	 * mode shows its details. Link or override is checked first, so spy mode only acts when both
	 * are off.
	 */
	public void doSackLinkModes(Player player, boolean inLinkMode, boolean inSpyMode, Block clickedBlock) {
		boolean inLinkOverride = Interface.getPlayerIntMode(player, Node.OVERRIDE.getNode());
		String linkLoc = convertBlockLoc(player, clickedBlock);
		String linkOwner = SackData.instance.getSackLinkOwner(linkLoc);
		String locType = SackData.instance.getSackLinkLocType(linkLoc);
		String adminRights = "&eYou have admin rights to Knapsack Links.\nUse &f/ks int override &eto remove it and re-link it!";
		int linkId = SackData.instance.getSackLinkId(linkLoc);
		boolean hasEcoAdmin = plugin.hasPermission(player, Perms.INT_ADMIN.getNode());
		boolean isLink = linkOwner.isEmpty() ? false : true;
		boolean isPlayersLink = isLink ? linkOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName())) : false;
		if (inLinkMode || inLinkOverride) {
			if (!isPlayersLink) {
				// isPlayersLink is already false here, so this needs admin permission plus
				// override mode; the link is deleted under the owner's UUID looked up by id, not
				// the clicking player's.
				if (hasEcoAdmin && (!isPlayersLink && inLinkOverride)) {
					if (linkId > 0) {
						// sever the sack link
						Utils.sendMsg(player, "&2SackMode Link (&f" + linkId + "&2) &cremoved&2 at this location" + ((inLinkOverride) ? (" &2owned by &f" + linkOwner) : ""));
						SackData.instance.deleteSackLink(SackData.instance.getSackLinkUUID(linkId), linkLoc);
						if (plugin.getInterfaceLogAdmin() && hasEcoAdmin && !isPlayersLink) Interface.logAdminOverride(player, linkId, "Removed Link", linkOwner, null);
						if (inLinkOverride) {
							Interface.setPlayerIntMode(player, Node.OVERRIDE.getNode(), false);
							Utils.sendMsg(player, plugin.getInterfaceMsgModeOff().replace("%mode%", "Override"));
						}
					} else if (inLinkOverride) Utils.sendMsg(player, "&7(override)&2 - Is not a Knapsack Link!");
				} else {
					// create sack link otherwise
					if (!isLink) {
						// The creator is stored as "admin_" or "player_" followed by the name;
						// admins create SHOP links and others NONE, and nothing is created when
						// linkCreateisDoubleChest refuses the location.
						String linkCreator = (hasEcoAdmin ? "admin" : "player") + "_" + ChatColor.stripColor(player.getName());
						String linkType = (hasEcoAdmin ? "SHOP" : "NONE");
						if (linkCreateisDoubleChest(player, clickedBlock)) {
							SackData.instance.createSackLink(player.getUniqueId().toString(), Utils.formatDate(), linkCreator, linkType, ChatColor.stripColor(player.getName()), linkLoc, clickedBlock.getType());
							Utils.sendMsg(player, "&5SackMode Link (&f" + SackData.instance.getSackLinkId(linkLoc) + "&5) &cadded&5 at this location");
						}
					} else {
						// A link owned by someone else is only reported here, and its id is shown
						// only to admins.
						if (hasEcoAdmin) Utils.sendMsg(player, ChatColor.AQUA + "-----------------------------------------------------");
						Utils.sendMsg(player, "&aThat SackMode Link" + (hasEcoAdmin || isPlayersLink ? (" (&f"+linkId+"&a) ") : " ") + "is managed by &f" + linkOwner);
						if (hasEcoAdmin) { Utils.sendMsg(player, adminRights); Utils.sendMsg(player, ChatColor.AQUA + "-----------------------------------------------------"); }
					}
				}
			} else {
				// sever the sack link
				if (linkId > 0) {
					Utils.sendMsg(player, "&2SackMode Link (&f" + linkId + "&2) &cremoved&2 at this location" + ((inLinkOverride) ? (" &2owned by &f" + linkOwner) : ""));
					// The player's own link is deleted under the player's UUID; override mode, if
					// on, is switched off after this single use.
					SackData.instance.deleteSackLink(player.getUniqueId().toString(), linkLoc);
					if (plugin.getInterfaceLogAdmin() && hasEcoAdmin && !isPlayersLink) Interface.logAdminOverride(player, linkId, "Removed Link", linkOwner, null);
					if (inLinkOverride) {
						Interface.setPlayerIntMode(player, Node.OVERRIDE.getNode(), false);
						Utils.sendMsg(player, plugin.getInterfaceMsgModeOff().replace("%mode%", "Override"));
					}
				} else if (inLinkOverride) Utils.sendMsg(player, "&7(override)&2 - Is not a Knapsack Link!");
			}
		// spy mode: show the link details
		} else if (inSpyMode) {
			if (isLink) {
				String linkUUID = SackData.instance.getSackLinkUUID(linkId);
				String linkCreator = SackData.instance.getSackLinkCreator(linkLoc);
				String linkType = SackData.instance.getSackLinkType(linkLoc);
				String linkDate = SackData.instance.getSackLinkDate(linkLoc);
				boolean isManager = ChatColor.stripColor(player.getName()).equalsIgnoreCase(linkOwner);
				boolean isCreator = player.getUniqueId().toString().equalsIgnoreCase(linkUUID);
				boolean hasLocPerm = plugin.hasPermission(player, Perms.INT_PORT_LOC.getNode());
				StringBuilder sackLinkInfo = new StringBuilder();
				// Everyone sees the manager; the id is shown to the manager, the creator (matched
				// by UUID) or an admin.
				sackLinkInfo.append(ChatColor.AQUA + "-----------------------------------------------------").append("&2Knapsack Link" + ((!isManager && !isCreator && !hasEcoAdmin) ? (" ") : ("(&7"+linkId+"&2) "))).append("managed by (&f"+linkOwner+"&2)\n");
				// The location is added for admins, the manager, the creator or holders of the
				// location permission, while the location type and link type are shown only to
				// manager, creator or admin. The creator's stored prefix up to the first
				// underscore is cut, so "player_<name>" shows as "<name>".
				if (hasEcoAdmin || isManager || isCreator || hasLocPerm) sackLinkInfo.append((!hasEcoAdmin && !hasLocPerm && !isManager && !isCreator) ? ("\n") : ("linked at (&7"+linkLoc.replaceAll(",", "&2, &7")+"&2) ")).append((!isManager && !hasEcoAdmin && !isCreator) ? " " : ("of (&7"+locType+"&2)\n")).append("by (&7"+linkCreator.substring(linkCreator.indexOf("_") + 1)+"&2) ").append((!isManager && !hasEcoAdmin && !isCreator) ? "\n" : ("-(&7"+linkType+"&2)-")).append("--(&7"+Utils.dateFormatter(linkDate.toString())+"&2)");
				sackLinkInfo.append(ChatColor.AQUA + "-----------------------------------------------------");
				Utils.sendMsg(player, sackLinkInfo.toString());
			} else Utils.sendMsg(player, "&cThat is not a managed Knapsack Link");
		}
	}
	
	/**
	 * Returns false only when the clicked block's type name contains CHEST and the first
	 * horizontally adjacent CHEST block is linked (id above 0) by another owner; every other case,
	 * non-chests included, returns true.
	 */
	public boolean linkCreateisDoubleChest(Player player, Block clickedBlock) {
		// check for double chest
		if (clickedBlock.getType().name().toUpperCase().contains("CHEST")) {
			if (Knapsacks.debug) System.out.println("SACKLINK CREATE - IS_DOUBLE_CHEST: pl: " + ChatColor.stripColor(player.getName()));
			// BlockFace.values() includes vertical and diagonal faces; the modY and modX/modZ test
			// keeps only the four direct horizontal neighbours, and the break stops after the
			// first adjacent chest checked.
			for (BlockFace face : BlockFace.values()) {
				// skip if the block face isn't a chest
				if (clickedBlock.getRelative(face).getType() != Material.CHEST) continue;
				Block adjBlk = clickedBlock.getRelative(face);
				if (Knapsacks.debug) System.out.println("clicked_block.face: modX: " + face.getModX() + ", modY: " + face.getModY() + ", modZ: " + face.getModZ()); 
				if (face.getModY() == 0 && Math.abs(face.getModX()) + Math.abs(face.getModZ()) == 1) {
					// The neighbour's location key is resolved through getSackLinkLocation before
					// its owner and id are looked up.
					String adjLinkLoc  = SackData.instance.getSackLinkLocation(convertBlockLoc(player, adjBlk));
					String adjLinkOwner = SackData.instance.getSackLinkOwner(adjLinkLoc);
					int adjLinkId = SackData.instance.getSackLinkId(adjLinkLoc);
					if (Knapsacks.debug) System.out.println("aLLoc: " + adjLinkLoc + ", aLOw: " + adjLinkOwner + ", aLId: " + adjLinkId);
					// the adjacent chest is linked by someone else
					if (adjLinkId > 0 && !adjLinkOwner.equalsIgnoreCase(ChatColor.stripColor(player.getName())))
					{
						if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						Utils.sendMsg(player, "&cYou can't Create a SackMode Link there! (&7"+adjLinkId+"&c)");
						return false;
					}
					break;
				}
			}
			if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
		}
		return true;
	}
	
	/**
	 * Lists a player's links one page at a time and returns the page count. Players get ascending
	 * ids, a page limit from config and colored output; the console gets descending ids, 65 rows
	 * per page, plain text and every permission.
	 */
	public int showLinkListByPage(Player pl, String playerUUID, String playerName, String filter, int startPage, boolean isConsole) {
		List<Integer> links = SackData.instance.getSackLinksList(playerUUID, filter);
		HashMap<Integer, String> linksPaged = new HashMap<>();
		boolean hasEcoAdmin = isConsole ? true : plugin.hasPermission(pl, Perms.INT_ADMIN.getNode());
		boolean hasLinkLocPerm = isConsole ? true : plugin.hasPermission(pl, Perms.INT_PORT_LOC.getNode());
		boolean hasOtherPlayerPerm = isConsole ? true : plugin.hasPermission(pl, Perms.INT_PLAYER_LINK_OTHER.getNode());
		// The console never counts as the listed player, so its location view rests on its granted
		// permissions.
		boolean isSamePlayer = !isConsole ? (pl.getUniqueId().toString().equals(playerUUID)) : false; 
		int totPages = 1;
		if (links != null) {
			StringBuilder linkList = new StringBuilder();
			if (!isConsole) {
				Collections.sort(links);
			} else Collections.sort(links, Collections.reverseOrder());
			int pageLimit = plugin.getInterfaceListPageLimit();
			if (!isConsole) {
				// A configured limit from 1 to 29 is used; anything else gives 15.
				pageLimit = (pageLimit > 0 && pageLimit < 30) ? pageLimit : 15;
			} else pageLimit = 65;
			// Pages are (size - 1) / pageLimit truncated plus 1; e.g. 31 links at 15 per page give
			// 30 / 15 = 2, so 3 pages, and 30 links give 29 / 15 = 1.93, so 2. An empty list still
			// gives 1.
			totPages = (int) (Math.ceil(links.size() - 1) / pageLimit) + 1;
			// startPage is clamped to the page count, and 0 becomes 1.
			if (startPage > totPages) startPage = totPages;
			if (startPage == 0) startPage = 1;
			boolean topPage = true;
			int page = 1, rows = 0, totRows = 0;
			if (Knapsacks.debug) System.out.println("initiate_pl: " + ChatColor.stripColor(pl.getName()) + ", links: " + links.size() + ", max: " + pageLimit + ", sP: " + startPage + ", tP: " + totPages);
			String headingFmt = "%3s : %6s   %20s  %16s", listFormat = "%3s : %-9s  %-30s  %-18s";
			for (Integer sackLink : links) 
			{
				++rows;
				++totRows;
				// The title block is written at the start of every page.
				if (topPage && !isConsole) {
					linkList.append("&e").append("-----------------------------------------------------").append("\n");
					linkList.append("&b").append(playerName).append("'s KNAPSACK LINKS").append(" - &4(&9").append((!filter.isEmpty() ? filter.toUpperCase() : "ALL")).append("&4)").append("&b - page: &6").append(page).append("&b/&6").append(totPages).append("\n");
					linkList.append("&e").append("-----------------------------------------------------").append("\n");
					linkList.append(String.format(headingFmt,"&8 ID ", " TYPE", "LOCATION", " LOC TYPE")).append("\n");
					linkList.append("&b").append("-----------------------------------------------------").append("\n");
				}
				topPage = false;
				String linkId = Utils.leftPad(String.valueOf(sackLink), 3, " ", "0");
				// Link types are visible only to admins or holders of the other-player permission.
				String linkType = (hasEcoAdmin || hasOtherPlayerPerm) ? SackData.instance.getSackLinkType(sackLink.intValue()) : "&7hidden";
				String showLoc = SackData.instance.getSackLinkLocation(sackLink.intValue()).replaceAll(",", (!isConsole ? "&2, &6" : ","));
				// Locations show on the player's own list, to admins, and to holders of both the
				// other-player and location permissions; everyone else sees the hidden marker.
				String linkLoc = isSamePlayer ? showLoc : ((!hasEcoAdmin && (!hasOtherPlayerPerm || !hasLinkLocPerm)) ? "&7---- H I D D E N ----" : showLoc);
				String locType = (hasEcoAdmin || hasOtherPlayerPerm) ? SackData.instance.getSackLinkLocType(sackLink.intValue()) : "&7hidden";
				// The field widths in listFormat count the color codes too, since they are part of
				// the strings passed in.
				linkList.append(String.format(listFormat, ChatColor.GOLD + linkId, ChatColor.GRAY + linkType, ChatColor.GOLD + linkLoc, ChatColor.GRAY + locType)).append("\n");
				
				// close the page when it is full or the last link is listed
				if ((totPages == 1 && (rows <= pageLimit && totRows >= links.size())) || ((rows >= pageLimit && page < totPages) || (totRows >= links.size()))) {
					// A page closes once it holds pageLimit rows and is not the last page, or when
					// the final link has been added; e.g. 31 links at 15 per page close after rows
					// 15, 30 and 31.
					linkList.append((!isConsole ? "&b" : "")).append("-----------------------------------------------------").append("\n");
					if (Knapsacks.debug) System.out.println("totRows: " + totRows + ", rows: " + rows + ChatColor.stripColor(Utils.parseColor(linkList.toString())));
					if (Knapsacks.debug) System.out.println("------------- P A G E (" + page + ") B R E A K --------------");
					
					// Each finished page is stored under its number, and the buffer, row count and
					// title flag are reset for the next one.
					linksPaged.put(page, linkList.toString());
					linkList.delete(0, linkList.length());
					topPage = true;
					rows = 0;
					++page;
				}
			}
			// No page is built for an empty list, which leads to the no-match text instead.
			if (totPages > 0 && linksPaged.size() > 0) {
				// Only the entry for startPage is sent: a player gets it as one message, and the
				// console gets it without colors, followed by column heading and title lines.
				for (Map.Entry<Integer, String> pages : linksPaged.entrySet()) {
					if (pages.getKey() != startPage) continue;
					if (!isConsole) Utils.sendMsg(pl, pages.getValue());
					else {
						System.out.println(ChatColor.stripColor(pages.getValue()));
						System.out.println(String.format("%3s : %4s   %15s  %18s", " ID ", " TYPE", "LOCATION", " LOC TYPE"));
						System.out.println("-----------------------------------------------------");
						System.out.println(playerName.toUpperCase() + "' KNAPSACK LINKS - (" + ((!filter.isEmpty()) ? "BY" : "ALL") + filter + ") - Page: " + startPage + "/" + totPages);
						System.out.println("-----------------------------------------------------");

					}
					break;
				}
				if (totPages > 1 && !isConsole) Utils.sendMsg(pl, "&6page: &b" + startPage + "/&b" + totPages +  "&6 - Press Open Cmd, Up Arrow & " + ((startPage > 1) ? "change the" : "add a") + " Page No.");
			} else {
				String noMatch = (!isConsole ? "&a" : "") + "No Links exist matching those arguments!";
				if (!isConsole) Utils.sendMsg(pl, noMatch);
				else System.out.println(ChatColor.stripColor(noMatch));
			}
		}
		// A null list skips all output, and the method then returns 1.
		linksPaged.clear();
		return totPages;
	}
	
}

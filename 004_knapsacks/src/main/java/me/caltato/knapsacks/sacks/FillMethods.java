package me.caltato.knapsacks.sacks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.WorldManager;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Auto-fill logic that moves dropped items into a player's knapsacks. The message-suppression
 * state in disp and lastItem is static, so it is shared by every player rather than kept per
 * player.
 */
public class FillMethods {

    /**
     * Static and written by the constructor, so the instance below uses whatever plugin the most
     * recent constructor call passed in.
     */
    private static Knapsacks plugin;
    private static boolean disp = false;
    private static ItemStack lastItem;

	public FillMethods(Knapsacks plugin) {
		FillMethods.plugin = plugin;
	}
	
	/**
	 * Main Singleton
	 */
	public static FillMethods instance = new FillMethods(plugin);
	
	/**
	 * This is the part of the plugin that does the actual detecting, via its default or overriden preferences,
	 * and checking of sack types and permissions, then does the actual entity item and stores it in the 
	 * appropriate, or preferred sack. The sack that Autos.
	 * 
	 * @param player
	 * @return boolean
	 */
    public boolean kickOffAutoFillSacks(Player player) {
    	
    	// if flying or sprinting, revert out... //
    	if( player.isFlying() || player.isSprinting() ) return false;
    	
		// if player has no fills, is already storing via a move event or is dead, revert out... //
		if ( !getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode()) 
				|| getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode()) 
				|| player.isDead()) return false;

		Item item = null;
		// detecting entity dropped_item types different from player..    //
		item = autoFillEntityCheck(player);

		// an item was found, //
		if ( item != null ) {
			
			String sackId = "";
			String fsfSack = "";
			
			// player is storing already... //
			if ( getFillPlayerNode(player, FillNodes.STORING.getNode()) ) return false;
			
			// not filling first, player inventory has no empty slot but can still stack the item, exit //
			if ( !getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode()) 
					&& player.getInventory().firstEmpty() == -1
							&& SackMethods.instance.stackNotFull(player.getInventory(), item.getItemStack()) ) {
				
				if ( Knapsacks.debug ) System.out.println("player inv not 100% full... returning..." );
				
				return false;
			}
				
			// by default the first player fill is fill first
			// unless an override is present, preferred or item/fill/sack specific //
			sackId = instance.getFillSackPreferred(player, item.getItemStack().getType().name());
			// When no preferred sack matches, this gives "Knapsack~NOTHING". detectFillFirst and
			// doAutoFillPickups see the "NOTHING" and fall back to walking the fill chain.
			fsfSack = "Knapsack~" + sackId;
			boolean fillFirst = instance.detectFillFirst(player, fsfSack, sackId);
			
			if ( Knapsacks.debug ) System.out.println(""
					+ "KICKOFF: player: " + ChatColor.stripColor(player.getName())
					+ ", fsfSack: " + fsfSack 
					+ ", fillFirst: " + fillFirst 
					+  ", item: " + item.getItemStack().getType().name().toString() );

			// The fill-first result is stored on the player before the pickup attempt so later
			// checks read this item's setting.
			setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), fillFirst);
			// The dropped entity is removed only when it went into a sack. Otherwise it stays in
			// the world.
			if ( doAutoFillPickups(player, fsfSack, item.getItemStack(), true) ) {	
				item.remove();
				return true;
			}
		} 
		
		return false;
    }
	
	/**
	 * iterates through nearby entities and looks for a dropped item to pick up
	 * 
	 * @param player
	 * @return Item
	 */
	public Item autoFillEntityCheck(Player player) {
    	
    	// if flying or sprinting, revert out... //
    	if( player.isFlying() || player.isSprinting() ) return null;
    	
		// player is storing already... //
		if ( getFillPlayerNode(player, FillNodes.STORING.getNode()) || player.isDead() ) return null;

		Item item = null;
		// A search box one block out along each axis around the player.
		List<Entity> entities = player.getNearbyEntities(1,1,1);
		if ( entities.size() > 0 ) {
			// The last matching dropped item in the list is the one returned, but the first
			// blacklisted one ends the search with null.
			for ( int i = 0; i < entities.size(); i++ ) {
				Entity entity = entities.get(i);
				if ( !entity.getType().getClass().isInstance(player) 
						&& entity.getType().getEntityClass().getName().endsWith("Item") 
						&& entity.getType() == EntityType.DROPPED_ITEM) {
					Location entityLoc = entity.getLocation();
					if ( player.getLocation(entityLoc) != null ) {
						item = (Item)entity;
						
						// No previous item turns messages on; a previous AIR item turns them off.
						if ( lastItem == null ) disp = true;
						if ( lastItem != null && lastItem.getType() == Material.AIR ) disp = false;
						
						if ( SackMethods.instance.isBlacklistedItem("GLOBAL", item.getItemStack(), 0) ) {
							doItemMsg(player, "&aBlack Listed Item: &4", item.getItemStack(), true, false);
							lastItem = item.getItemStack();
							// Returning null means a globally blacklisted item is never taken into
							// a sack.
							return null;
						}
					}					
				}
			}
		}
		
		return item;
	}
	
	/**
	 * Forces defaults unless overriden via command...
	 * 
	 * @param player
	 * @param fillSack
	 * @param sackId
	 * @return boolean
	 */
	public boolean detectFillFirst(Player player, String fillSack, String sackId) {
		// Starts from the sack-size default and then applies the player's flags. Default false
		// with flags "-first" gives true. Default true with flags "-first -off" gives false,
		// because "-off" wins.
		boolean fillFirst = false;
		String flags = "";
		
		// A "NOTHING" sack has no flags to read, so the default comes from the first sack in the
		// player's fill chain.
		if ( !fillSack.contains("NOTHING")) {
			
			// get default... //
			int size = SackData.instance.getKnapsackSize(player.getUniqueId().toString(), fillSack);
			fillFirst = plugin.sackAutoFillFirst(String.valueOf(size));
			
			// check for customs... //
			flags = instance.getFillSackFlags(player, String.valueOf(sackId));

			if ( Knapsacks.debug ) System.out.println("FF_DETECT: fillSack: " + fillSack + ", pickup-: flags: " + flags + ", DEF_FF: " + fillFirst);

			// look for "-first" and "-off" ... //
			if ( !fillFirst && flags.contains("-first") && !flags.contains("-off") ) fillFirst = true;
			else if ( fillFirst && flags.contains("-off") ) fillFirst = false;
			
			if ( Knapsacks.debug && fillFirst && flags.contains("-first")) System.out.println("FF_DETECT: player: " + ChatColor.stripColor(player.getName()) + " is overriding sack default fill first");
			
			if ( Knapsacks.debug ) System.out.println("FF_DETECT: fillSack: " + fillSack + ", pickup-: flags: " + flags + ", FF: " + fillFirst);
		
		} else {
			// detect general fill-settings... //
			String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
			if ( !fills.isEmpty() && fills != null ) {
				String[] fill = getSacks(fills);
				int size = SackData.instance.getKnapsackSize(player.getUniqueId().toString(), "Knapsack~" + fill[0]);
				fillFirst = plugin.sackAutoFillFirst(String.valueOf(size));
				// When the chain's default is not fill-first, any leftover storing state is
				// cleared.
				if ( !fillFirst ) setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
				
				if ( Knapsacks.debug && !fillFirst ) System.out.println("FF_DETECT: setting to sack fillFirst default...");
			}
		}
		
		return fillFirst;
	}
	
	/**
	 * puts items into their pre-defined Knapsack
	 * 
	 * @param player
	 * @param knapsack
	 * @param stack
	 * @param viaMoveEvent
	 * @return boolean
	 */
	public boolean doAutoFillPickups(Player player, String knapsack, ItemStack stack, boolean viaMoveEvent) {

		// VIA_MOVE_EVENT acts as a re-entry guard. It is set inside the loop and cleared before
		// the method returns.
		if ( getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode()) 
				|| player.isDead() ) return false;

		boolean canStore = false;
		String uuid = player.getUniqueId().toString();
		String sackName = null;
		int sackId = 0;
		int size = 0;
		Inventory sackInv = null;
		boolean noMsg = false;
		boolean bl = false;
		ItemStack isHolding = null;
		HashMap<ItemStack, Integer> blacklisted = new HashMap<>();
				
		String itemPickupName = stack.getData().getItemType().name();
		int itemPickupAmount = stack.getAmount();
		
		String fills = SackData.instance.getPlayerAutoFills(uuid);
		if ( fills != null && !fills.isEmpty() ) {
			String[] sacks = getSacks(fills);
			int totFills = sacks.length;
			int curSack = 1;
			
			// An empty array is possible, for example when fills is ",", because split drops
			// trailing empty strings.
			if ( totFills <= 0 ) return false;
	
			// player-wide auto-fill preferences //
			String playerPrefs = SackData.instance.getPlayerAutoFillPreferences(uuid);
			
			// Walks the fill chain in order. curSack is 1-based, so the current entry is
			// sacks[curSack-1]. Setting knapsack to "NOTHING" hands the next pass to the next
			// chain entry. For fills "3,5", a full sack 3 leads to "Knapsack~5" on the next pass.
			while ( !canStore && curSack <= totFills ) {
				
				if ( viaMoveEvent ) setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), true);
				// STORING stays true while the chain is walked. Other paths read it to refuse a
				// second concurrent store.
				setFillPlayerNode(player, FillNodes.STORING.getNode(), true);
				
				// Only replaces the sack when none is chosen, so a preferred sack from the caller
				// is kept on the first pass.
				if ( knapsack.contains("NOTHING")) knapsack = "Knapsack~" + sacks[curSack-1];
				
				// make sure player has that sack discovered... //
				if ( SackData.instance.knapsackExist(uuid, knapsack) ) {

					String flags = getFillSackFlags(player, knapsack.replace("Knapsack~", ""));
					if ( Knapsacks.debug ) System.out.println("flags: " + flags);

					// evaluate overrides for nomsg and allmsg //
					if ( flags.contains("-nomsg") || playerPrefs.contains("-nomsg") ) noMsg = true;
					if ( flags.contains("-allmsg") || playerPrefs.contains("-allomsg") ) lastItem = null;
					
					sackId = SackData.instance.getKnapsackId(uuid, knapsack);
					size = SackData.instance.getKnapsackSize(uuid, knapsack);
					sackName = SackData.instance.getSackName(uuid, sackId);
					sackInv = getFillSackInv(player, uuid, knapsack);

					// check to see if what is being picked up is blacklisted...
					if ( SackMethods.instance.isBlacklistedItem("KNAPSACKS", stack, size) ) blacklisted.put(stack, sackId);

					// check for global worlds...
					boolean failedWorld = WorldManager.instance.failedWorldChecks(player, size, "GLOBAL");

					// check for sack-specific worlds...
					if ( failedWorld || WorldManager.instance.failedWorldChecks(player, size, "SACKS") ) {
						setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
						setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
						return false;
					}

					bl = SackMethods.instance.isBlackListed(blacklisted, stack, sackId);
					isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
					if ( !bl && !flags.contains("-off") && isHolding != null ) {
						
						// sack has neither an empty slot nor a stack that can take the item //

						if ( sackInv.firstEmpty() < 0 && !SackMethods.instance.stackNotFull(sackInv, stack) ) {

							if ( !flags.contains("-allmsg") || !playerPrefs.contains("-allomsg") ) noMsg = false;
							
							// if only sack in fill-chain, exit-msg
							if ( totFills == curSack ) {
								
								if ( Knapsacks.debug ) System.out.println("doPUs: Only-Sack-Full-In-Fill-Chain, noMsg: " + noMsg);
								if ( !noMsg ) doItemMsg(player, "&aNo Free Space in Sack(" + sackId + "): &f", stack, true, false);
								
								// no longer trying this sack...
								break;
								
							} else if ( curSack < totFills ) {
								
								if ( Knapsacks.debug ) System.out.println("doPUs: 1st-Sack-Full-Trying-Another-In-Fill-Chain, noMsg: " + noMsg);
								if ( !noMsg ) doItemMsg(player, "&aTrying dif. Sack;-No Free Space-Sack(" + sackId + "): &f", stack, true, false);
								
								// no longer trying this sack...
								knapsack = "NOTHING";
							}
						} else {
							// sack has room for item, stop processing regardless of other msg settings... //
							canStore = true;
							// Leaving here skips the increment, so curSack still points at the
							// chosen sack and the check after the loop holds.
							break;
						}
					} else if ( isHolding == null && !flags.contains("-off") ) {
						
						if ( Knapsacks.debug ) System.out.println("doPUs: Player is not carrying Knapsack: " + knapsack );
						
						doItemMsg(player, "&3Knapsack: &a" + sackId + "&3 not on ur back." + (curSack < totFills ? " Trying dif. Sack!" : " Cant Store!"), stack, false, false);
						
						// no longer trying this sack...
						knapsack = "NOTHING";
					} else if ( !bl && flags.contains("-off") ) {

						if ( Knapsacks.debug ) System.out.println("doPUs: Knapsack: " + knapsack + "is off... trying another sack in fill-chain..." + ", noMsg: " + noMsg);
						
						if ( !noMsg ) doItemMsg(player, "&a" + knapsack + " is &cOff&a" + (totFills > 1 ? "; &aTrying dif. Sack: &f" : "!!"), stack, true, false);
						
						// no longer trying this sack...
						knapsack = "NOTHING";
						noMsg = false;

					} else if ( bl && !flags.contains("-off")) {
						
						// blacklisted before the end of the fill-chain.. exit
						if ( curSack < totFills ) break;

					} else if ( bl ) {

						if ( Knapsacks.debug ) System.out.println("doPUs: item is blacklist-in-fill-chain-search: " + stack.getType().name() +", noMsg: " + noMsg);
						doItemMsg(player, "&aSack&7(id:" + sackId + ")&a Black Listed Item: &4", stack, true, false);
						
						// no longer trying this sack...
						knapsack = "NOTHING";
						if ( curSack == totFills ) break;
					}
				} else knapsack = "NOTHING";
				++curSack;
			}

			// Stores only when a sack had room and the item was not blacklisted. The sack's
			// contents are then saved back, trimmed to the sack size.
			if ( canStore && curSack <= totFills && !bl ) {
				
				if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.ITEMPICKUP.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				for ( ItemStack left : sackInv.addItem(new ItemStack[] { stack }).values() ) player.getWorld().dropItem(player.getLocation(), left);
				SackData.instance.saveKnapsack(uuid, knapsack, size, FillMethods.instance.newInventoryCollection(sackInv.getContents(), size));

				if ( !noMsg ) {				
					doItemMsg(player, "&6Stored-> &a" + itemPickupName + "&6(&7" + itemPickupAmount + "&6) <-to " + sackName + "(&7~" + sackId + "&6)", stack, false, false);
				}

				setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
				return true;
			// only bother with this message if sack is full... //
			} else if ( !bl && sackInv != null && sackInv.firstEmpty() == -1 && !SackMethods.instance.stackNotFull(sackInv, stack) ) {

				if ( !noMsg ) doItemMsg(player, "&cNo where to store that in (" + totFills + ") Sack" + (totFills == 1 ? "" : "s") +"!!", stack, false, false);
				sackInv.clear();
			} else if ( bl ) { 
				
				if ( Knapsacks.debug ) System.out.println("doPUs: blacklisted-lower: " + stack.getType().name() );
				
				doItemMsg(player, "&aBlack Listed... Trying Ur inventory: &4", stack, true, false);
				sackInv.clear();
			}
			
			// Reached on every path that did not store, so the player is no longer marked as
			// storing.
			setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
			setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
		}
		
		return false;
	}

	/**
	 * The message is shown only while disp is true. forceMsg with a non-null item turns it on for
	 * this call.
	 */
	public void doItemMsg(Player player, String msg, ItemStack item, boolean showItem, boolean forceMsg) {
		if ( msg.isEmpty() || msg == null ) return;
		
		if ( forceMsg && item != null ) disp = true;
		
		if ( disp ) {
			Utils.sendMsg(player, msg + (showItem ? item.getType().name().toString() : ""));
		}

		// Sets the display flag for the next call by comparing the previously remembered item with
		// this one. No remembered item, or the same type, silences the next message.
		if ( lastItem == null ) disp = false;
		else if ( lastItem.getType() != item.getType() ) disp = true;
		else disp = false;
		   
		lastItem = item;
	}
	
	/**
	 * Checks to see if a player has a preferred known sack fill-type preference
	 * 
	 * @param player
	 * @param stackName
	 * @return sackName
	 */
	public String getFillSackPreferred(Player player, String stackName) {
		// fillSackItems maps a player UUID string, compared ignoring case, to a map from sack id
		// to a comma list of item names. For {3:"COBBLESTONE,DIRT"} and "dirt" this returns "3".
		Iterator<Entry<String, Map<Integer, String>>> fills;
		String prefSack = "";
		
		if ( Knapsacks.debug ) System.out.println("GETFillPref: fillSackItems.size = " + plugin.fillSackItems.size() + "--looking for: " + stackName);
		if ( plugin.fillSackItems.size() == 0 ) return "NOTHING"; 

		fills = plugin.fillSackItems.entrySet().iterator();
		while (fills.hasNext()) {
			Entry<String, Map<Integer, String>> fill = fills.next();
			
			String uuid = fill.getKey();
			if ( Knapsacks.debug ) System.out.println("getFillPref:-uuid: " + uuid);
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				
				// A missing map is built from stored data, and this call still answers "NOTHING".
				if ( fill.getValue() == null ) {
					fill.setValue(setFillSackPreferredItems(player));
					break;
				}
				
				Map<Integer, String> fillItems = fill.getValue();
				Iterator<Entry<Integer, String>> go = fillItems.entrySet().iterator();
				while (go.hasNext()) {
					Entry<Integer, String> found = go.next();
					String sack = String.valueOf(found.getKey());
					// Split on commas only with no trimming, so " DIRT" does not equal "DIRT".
					String[] items = found.getValue().split(",");
					
					if ( Knapsacks.debug ) System.out.println("getFillPref: sack:" + sack);
					
					// The first sack listing the item wins. Maps from setFillSackPreferredItems
					// are HashMaps, so the order across several matching sacks is not defined.
					for ( String item : items ) {
						if ( item.equalsIgnoreCase(stackName) ) {
							
							if ( Knapsacks.debug ) System.out.println("getFillPref: item: " + item);
							prefSack = sack;
							return prefSack;
						}
					}
				}
			}
		}
		return (prefSack.isEmpty() ? "NOTHING" : prefSack);
	}
	
	/**
	 * adds a player fill item overriding preference to existing user preference
	 * 
	 * @param player
	 * @param fillSack
	 * @param newStackNames
	 */
	public void setFillSackPreferred(Player player, String fillSack, String newStackNames) {
		
		if ( Knapsacks.debug ) System.out.println("SETFillPref: fillSackItems.size = " + plugin.fillSackItems.size());
		if ( plugin.fillSackItems.size() == 0 ) return; 
		
		Iterator<Entry<String, Map<Integer, String>>> fills = plugin.fillSackItems.entrySet().iterator();
		while (fills.hasNext()) {
			Entry<String, Map<Integer, String>> fill = fills.next();
			
			String uuid = fill.getKey();
			if ( Knapsacks.debug ) System.out.println("setFillPref:-uuid: " + uuid);
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				// When the map is missing, it is built from stored data and newStackNames is not
				// applied on this call.
				if ( fill.getValue() == null ) {
					fill.setValue(setFillSackPreferredItems(player));
					break;
				}

				// a sack(string) is removed/added here... //
				
				Map<Integer, String> fillItems = fill.getValue();
				if ( !fillItems.containsKey(fillSack) ) {
					// fillSack must be a decimal sack id, or Integer.valueOf throws
					// NumberFormatException.
					fillItems.put(Integer.valueOf(fillSack), newStackNames);
					break;
				}
				
				Iterator<Entry<Integer, String>> go = fillItems.entrySet().iterator();
				while (go.hasNext()) {
					Entry<Integer, String> found = go.next();
					String foundSack = String.valueOf(found.getKey());

					if ( Knapsacks.debug ) System.out.println("setFillPref: sack:" + foundSack);

					if ( foundSack.equals(fillSack) ) {

						if ( Knapsacks.debug ) System.out.println("setFillPref: sack:" + foundSack + "- updating items to: " + newStackNames);
						
						found.setValue(newStackNames);
						break;
					}
				}
			}
		}
	}

	/**
	 * removes selected sack from user player user fill sack map
	 * 
	 * @param player
	 * @param fillSack
	 */
	public void removeFillSackPreferred(Player player, String fillSack) {
		
		if ( Knapsacks.debug ) System.out.println("REMOVEFillPref: fillSackItems.size = " + plugin.fillSackItems.size());
		if ( plugin.fillSackItems.size() == 0 ) return; 
		
		Iterator<Entry<String, Map<Integer, String>>> fills 	= plugin.fillSackItems.entrySet().iterator();
		while (fills.hasNext()) {
			Entry<String, Map<Integer, String>> fill = fills.next();
			
			String uuid = fill.getKey();
			if ( Knapsacks.debug ) System.out.println("REMOVEFillPref:-uuid: " + uuid);
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				// Players with no map, or a map lacking this sack, are passed over without change.
				if ( fill.getValue() == null ) continue;
				
				// a sack(string) is removed/added here... //
				
				Map<Integer, String> fillItems = fill.getValue();
				if ( !fillItems.containsKey(Integer.valueOf(fillSack)) ) continue;

				if ( Knapsacks.debug ) System.out.println("REMOVEFillPref:-removing: " + fillSack);

				fillItems.get(fillSack);
				fillItems.remove(Integer.valueOf(fillSack));
				
				break;
			}
		}
	}
	
	/**
	 * Checks to see if a player has defined flag 
	 * 
	 * @param player
	 * @param fillSack
	 * @return flags
	 */
	public String getFillSackFlags(Player player, String fillSack) {
		// Returns "" when the player or sack has no flags. Sack keys are compared as decimal
		// strings, so "03" never matches sack 3.
		Iterator<Entry<String, Map<Integer, String>>> fills;
		String flags = "";
		
		if ( Knapsacks.debug ) System.out.println("GETFillSackFlags: fillSackFlags.size = " + plugin.fillSackFlags.size());
		if ( plugin.fillSackFlags.size() == 0 ) return "";
		
		if ( Knapsacks.debug ) System.out.println("getFillFlags: looking for fill/sack: " + fillSack);
		
		fills 		= plugin.fillSackFlags.entrySet().iterator();
		while (fills.hasNext()) {
			Entry<String, Map<Integer, String>> fill = fills.next();
			
			String uuid = fill.getKey();
			if ( Knapsacks.debug ) System.out.println("getFillFlags:-uuid: " + uuid);
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				
				// A missing map is built from stored data, and this call still returns "".
				if ( fill.getValue() == null ) {
					fill.setValue(setFillSackFlags(player));
					break;
				}
				
				Map<Integer, String> flgs = fill.getValue();
				Iterator<Entry<Integer, String>> go = flgs.entrySet().iterator();
				while (go.hasNext()) {
					Entry<Integer, String> found = go.next();

					if ( Knapsacks.debug ) System.out.println("getFillFlags: fill:" + found + ", value: " + found.getValue());

					String sack = String.valueOf(found.getKey());
					if ( sack.equals(fillSack) ) {
						
						flags = found.getValue();
						if ( Knapsacks.debug ) System.out.println("got it...");

						break;
					}
				}
			}
		}
		return flags;
	}

	/**
	 * sets the flags of a player fill sack
	 * 
	 * @param player
	 * @param fillSack
	 * @param flags
	 */
	public void setFillSackFlags(Player player, String fillSack, String flags) {
		Iterator<Entry<String, Map<Integer, String>>> fills;
		
		if ( Knapsacks.debug ) System.out.println("SETFillSackFlags: fillSackFlags.size = " + plugin.fillSackFlags.size());
		if ( plugin.fillSackFlags.size() == 0 ) return;
		
		if ( Knapsacks.debug ) System.out.println("setFillFlags: looking for fill/sack: " + fillSack);
		
		fills = plugin.fillSackFlags.entrySet().iterator();
		while (fills.hasNext()) {
			Entry<String, Map<Integer, String>> fill = fills.next();
			
			String uuid = fill.getKey();
			if ( Knapsacks.debug ) System.out.println("setFillFlags:-uuid: " + uuid);

			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {

				if ( fill.getValue() == null ) {
					fill.setValue(setFillSackFlags(player));
					break;
				}

				// current fillSack flags //
				Map<Integer, String> flgs = fill.getValue();
				if ( !flgs.containsKey(fillSack) ) {
					// fillSack must parse as an integer here.
					flgs.put(Integer.valueOf(fillSack), flags);
					break;
				}
				
				Iterator<Entry<Integer, String>> go = flgs.entrySet().iterator();
				while (go.hasNext()) {
					Entry<Integer, String> found = go.next();

					if ( Knapsacks.debug ) System.out.println("setFillFlags: fill:" + found + ", value: " + found.getValue());

					String sack = String.valueOf(found.getKey());
					if ( sack.equals(fillSack) ) {

						if ( Knapsacks.debug ) System.out.println("got it...updated");

						found.setValue(flags);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * removes selected flags from user player user fill sack map
	 * 
	 * @param player
	 * @param fillSack
	 */
	public void removeFillSackFlags(Player player, String fillSack) {
		
		if ( Knapsacks.debug ) System.out.println("REMOVEFillSackFlags: fillSackFlags.size = " + plugin.fillSackFlags.size());
		if ( plugin.fillSackFlags.size() == 0 ) return;
		
		if ( Knapsacks.debug ) System.out.println("REMOVEFillFlags: looking for fill/sack: " + fillSack);
		
		Iterator<Entry<String, Map<Integer, String>>> fills 	= plugin.fillSackFlags.entrySet().iterator();
		while (fills.hasNext()) {
			Entry<String, Map<Integer, String>> fill = fills.next();
			
			String uuid = fill.getKey();
			if ( Knapsacks.debug ) System.out.println("REMOVEFillFlags:-uuid: " + uuid);
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				if ( fill.getValue() == null ) continue;
				
				// a sack(string) is removed/added here... //
				
				Map<Integer, String> flgs = fill.getValue();
				if ( !flgs.containsKey(Integer.valueOf(fillSack)) ) continue;

				if ( Knapsacks.debug ) System.out.println("REMOVEFillFlags:-removing: " + fillSack);

				flgs.get(fillSack);
				flgs.remove(Integer.valueOf(fillSack));
				
				break;
			}
		}
	}
	
	/**
	 * 
	 * @param player
	 * @param fillingNode
	 * @return boolean
	 */
	public boolean getFillPlayerNode(Player player, String fillingNode) {
		// Any player or node not found reads as false, so absent nodes behave as off.
		Iterator<Entry<String, Map<String, Boolean>>> playerInfo = plugin.fillPlayerInfo.entrySet().iterator();
		while (playerInfo.hasNext()) {
			Entry<String, Map<String, Boolean>> players = playerInfo.next();
			String uuid = players.getKey();
			
			if ( Knapsacks.debug ) System.out.println("getPlayerNode:-uuid: " + uuid);
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				Map<String, Boolean> nodes = players.getValue();
				Iterator<Entry<String, Boolean>> go = nodes.entrySet().iterator();
				while (go.hasNext()) {
					Entry<String, Boolean> entries = go.next();
					String nodeName = entries.getKey();
					if ( nodeName.equalsIgnoreCase(fillingNode) ) {
						
						if ( Knapsacks.debug ) System.out.println("getPlayerNode:: node:" + nodeName + ", looking: " + fillingNode + ", nodesValue: " + entries.getValue());
						
						return entries.getValue().booleanValue();
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 
	 * @param player
	 * @param fillNode
	 * @param nodeValue
	 */
	public void setFillPlayerNode(Player player, String fillNode, boolean nodeValue) {
		// Only updates a node that already exists and never adds one. Without a map from
		// setFillPlayerNodes, the call does nothing.
		Iterator<Entry<String, Map<String, Boolean>>> playerInfo = plugin.fillPlayerInfo.entrySet().iterator();
		while (playerInfo.hasNext()) {
			Entry<String, Map<String, Boolean>> players = playerInfo.next();
			String uuid = players.getKey();
			
			if ( uuid.equalsIgnoreCase(player.getUniqueId().toString()) ) {
				Map<String, Boolean> nodes = players.getValue();
				Iterator<Entry<String, Boolean>> go = nodes.entrySet().iterator();
				while (go.hasNext()) {
					Entry<String, Boolean> entries = go.next();
					String nodeName = entries.getKey();
					if ( nodeName.equalsIgnoreCase(fillNode) ) {
						
						if ( Knapsacks.debug ) System.out.println("setFillPlayerNode: node:" + nodeName + ", setting(" + nodeValue + "): " + fillNode + ", nodesValue: " + entries.getValue());
						
						entries.setValue(nodeValue);
						break;
					}
				}
			}
		}
	}

	/**
	 * returns a HashMap consisting of Sack ID's and their fill-sack preferred items
	 * 
	 * @param Player
	 * @return Map<Integer, String>
	 */
	public Map<Integer, String> setFillSackPreferredItems(Player player) {
		// Spaces are stripped so "3, 5" becomes "3,5" and gives keys 3 and 5.
		String fills = (SackData.instance.getPlayerAutoFills(player.getUniqueId().toString())).replaceAll(" ", "");
		Map<Integer, String> prefItems = new HashMap<>();
		
		// Returns null rather than an empty map when the player has no fills.
		if ( fills == null || fills.isEmpty() ) return null;
		String[] sacks = fills.split(",");
		
		for ( String fill : sacks ) {
			String items = SackData.instance.getPlayerAutoFillPreferredItems(player.getUniqueId().toString(), "Knapsack~" + fill);

			if ( Knapsacks.debug ) System.out.println("fill: " + fill + ", items: " + items);
			
			// Every chain entry must be numeric, or Integer.valueOf throws.
			prefItems.put(Integer.valueOf(fill), (items.isEmpty() ? "" : items));
		}

		return prefItems;
	}
	
	/**
	 * returns a HashMap consisting of Sack ID's and their fill-sack preferred flags
	 * 
	 * @param Player
	 * @return Map<Integer, String>
	 */
	public Map<Integer, String> setFillSackFlags(Player player) {
		Map<Integer, String> sackFlags = new HashMap<>();
		String fills = (SackData.instance.getPlayerAutoFills(player.getUniqueId().toString())).replaceAll(" ", "");
		
		// Same null-for-no-fills rule as the preferred-items map.
		if ( fills == null || fills.isEmpty() ) return null;
		String[] sacks = fills.split(",");
		
		for ( String fill : sacks ) {
			String flags = SackData.instance.getPlayerSackAutoFillFlags(player.getUniqueId().toString(), "Knapsack~" + fill);

			if ( Knapsacks.debug ) System.out.println("fill: " + fill + ", flags: " + flags);

			sackFlags.put(Integer.valueOf(fill), (flags.isEmpty() ? "" : flags));
		}

		return sackFlags;
	}
	
	/**
	 * Sets a HashMap drop Strings, correlated to booleans that determine what callee wants to do
	 * 
	 * @param Player
	 * @param boolean isStoring
	 * @param boolean fillFirst
	 * @param boolean viaMoveEvent
	 * 
	 * @return Map<String, Boolean> 
	 */
	public Map<String, Boolean> setFillPlayerNodes(Player player, boolean isStoring, boolean fillFirst, boolean viaMoveEvent) {
		// Builds the five per-player nodes read and written by getFillPlayerNode and
		// setFillPlayerNode. Callers store this map in fillPlayerInfo.
		Map<String, Boolean> playerInfo = new HashMap<>();
		
		String flags = SackData.instance.getPlayerAutoFillPreferences(player.getUniqueId().toString());
		// A substring test, so any preferences text containing "-on" turns filling on.
		playerInfo.put(FillNodes.FILLING_ON.getNode(), flags.contains("-on"));

		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		// Any non-empty fills string counts as having fills.
		playerInfo.put(FillNodes.HAS_FILLS.getNode(), fills.length() > 0);
		
		playerInfo.put(FillNodes.STORING.getNode(), isStoring);
		playerInfo.put(FillNodes.VIA_MOVE_EVENT.getNode(), viaMoveEvent);
		playerInfo.put(FillNodes.FILL_FIRST.getNode(), fillFirst);
		
		return playerInfo;
	}
	
	/**
	 * returns sack prefs in a array of sacks...
	 * @param fills
	 * @return String[] 
	 */
	public String[] getSacks(String fills) {
		// No trimming, and trailing empty entries are dropped: "3,5" gives ["3","5"], and "3,5,"
		// gives the same.
		return fills.split(",");
	}
	
	/**
	 * returns an inventory
	 * 
	 * @param player
	 * @param uuid
	 * @param knapsack
	 * @return Inventory
	 */
	public Inventory getFillSackInv(Player player, String uuid, String knapsack) {
		// A fresh inventory sized from the stored sack size and titled with the knapsack key.
		// Changes reach storage only through saveKnapsack.
		ItemStack[] knapsackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
		Inventory sackInv = plugin.getServer().createInventory(player, SackData.instance.getKnapsackSize(uuid, knapsack), knapsack);
		sackInv.setContents(knapsackInv);
		
		return sackInv;
	}
	
	/**
	 * returns updated inventory ItemStack[] for use in Knapsacks...
	 * 
	 * @param inv
	 * @param size
	 * @return ItemStack[]
	 */
	public ItemStack[] newInventoryCollection(ItemStack[] inv, int size) {
		List<ItemStack> invList = new LinkedList<>();
		int index = 1;
		
		// put contents of dirty contents into list... //
		for (ItemStack item : inv ) {
			if ( index < size ) invList.add(item);
		}

		// create new ItemStack for save //
		ItemStack[] newInv = new ItemStack[size];

		// add new contents of clean list for save OVERWRITTING dirty ones... //
		for (int items = 0; items < size; items++ ) {
			newInv[items] = invList.get(items);
		}

		return newInv;
	}
	
	/**
	 * 
	 * @param player
	 * @param knapsack
	 * @param sackOwner
	 * @param rawSlot
	 * @return boolean
	 */
	public boolean isPartOfFillChain(Player player, String knapsack, String sackOwner, int rawSlot) {
        boolean isFillChain = false;
        Inventory inv = player.getOpenInventory().getTopInventory();
        int size = inv.getSize();
        // Raw slots at or past the top inventory's size belong to the player's own inventory. With
        // a 27-slot top, rawSlot 27 gives 28 > 27.
        if ( rawSlot + 1 > size && instance.getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode())) {
	        String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
	        // Owner names are compared without colour codes and ignoring case. The sack id is
	        // looked for among the entries of the fills string.
	        if ( ChatColor.stripColor(player.getName()).equalsIgnoreCase(ChatColor.stripColor(sackOwner)) && Arrays.asList(getSacks(fills.replaceAll(" ", ""))).contains(String.valueOf(SackData.instance.getKnapsackId(player.getUniqueId().toString(), knapsack))) ) {
            	Utils.sendMsg(player, ChatColor.GREEN + "Knapsack is part of an Auto-Fill. Can't Stash it!" );
        		if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTASH.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
        		isFillChain = true;
        	}
        }
        
        return isFillChain;
	}
}

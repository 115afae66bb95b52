/*
 * Routes dropped items a player walks over into Knapsacks on that player's auto-fill chain, and
 * keeps the per-player fill state those decisions read. kickOffAutoFillSacks asks
 * autoFillEntityCheck for a nearby dropped item. determineFillSack then picks a sack in phases:
 * sacks whose preferred items name the stack, then chain sacks without preferred items, then
 * preferred sacks. doAFP adds the stack to that sack and saves it. State lives in plugin maps
 * keyed by UUID text, which the get and set methods scan and rebuild from SackData when an entry
 * is null. Static disp, lastItem and lastFillSack are shared by every player and gate repeated
 * chat messages.
 */
package me.caltato.knapsacks.supportmethods;

import static me.caltato.knapsacks.Knapsacks.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.items.Vehicles;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.managers.WorldManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.SoundEvents.EventName;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class FillMethods {
	
	/**
	 * Shared by all instances and assigned by every constructor call, so the FillMethods built
	 * last decides which Knapsacks the map lookups below read.
	 */
	private static Knapsacks plugin;
	/**
	 * Gate for doItemMsg: a message is only sent while this is true, and each doItemMsg call
	 * recomputes it for the next call.
	 */
	private static boolean disp = false;
	/**
	 * Stack of the last message or pickup handled; doItemMsg compares its type with the next item
	 * to decide whether the following message may show.
	 */
	private static ItemStack lastItem = null;
	/**
	 * Name of the sack last returned by determineFillSack. The value "0" is written whenever an
	 * item was not stored, which makes determineFillSack reopen the message gate at its end; ""
	 * clears it.
	 */
	private static String lastFillSack = "";

	/**
	 * Writes the three static fields, so building any instance resets the message gate and last
	 * item for every player at once.
	 */
	public FillMethods(Knapsacks plugin, ItemStack lastItem, boolean disp) {
		FillMethods.plugin = plugin;
		setDisp(disp);
		setLastItem(lastItem);
		setLastFillSack("");
	}
	
	/**
	 * Static fields initialise in declaration order, so this instance is built while plugin,
	 * lastItem and disp still hold null, null and false. The plugin field becomes usable only
	 * after another constructor call supplies a Knapsacks.
	 */
	public static FillMethods instance = new FillMethods(plugin, lastItem,disp);
	
	/**
	 * Entry point for storing a nearby dropped item into the fill chain. It runs only when the
	 * player has fills, no entity scan is in progress (VIA_MOVE_EVENT) and the player is alive. It
	 * returns true only after doAFP stored the stack and the dropped entity was removed; every
	 * other path returns false and leaves the entity in place.
	 */
	public boolean kickOffAutoFillSacks(Player player, Entity vehicle) {
		if (getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode())
				&& !getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode())
				&& !player.isDead()) {
			// autoFillEntityCheck sets VIA_MOVE_EVENT for its scan and clears it before returning,
			// so the node is false again by the time doAFP checks it.
			Item item = autoFillEntityCheck(player, vehicle);
			if(item != null) {
				if (debug) System.out.println("KICK-TOP: d: "+isDisp()+", item: "+item.getType().name()+", last: "+getLastItem());
				// STORING is set by doAFP and cleared at the end of determineFillSack, so a store
				// already underway skips the whole decision.
				if (!getFillPlayerNode(player, FillNodes.STORING.getNode())) {
			    	Inventory playerInv = player.getInventory();
			    	// firstEmpty gives -1 when no slot is empty; every fullness test in this class
			    	// reads it that way.
			    	int playerFreeSlots = playerInv.firstEmpty();
			    	ItemStack stack = item.getItemStack();
			    	// Without fill-first, a player with no empty slot who still has a partial
			    	// stack for this item is left to the normal pickup, so the method stops here.
			    	if (!getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode())
			    			&& playerFreeSlots == -1
			    			&& SackMethods.instance.stackNotFull(playerInv, stack)) {
						if (debug)System.out.println("via move..... player inv not 100% full... returning...");
			    		return false;
			    	}
					String fsfSack = determineFillSack(player, stack);
					if (debug)System.out.println("KICKOFF: player: "+ChatColor.stripColor(player.getName())+", fsfSack: "+fsfSack+", fillFirst: "+
							getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode())+", item: "+stack.getType().name().toString());
					// The sack is used only when the player cannot take the item at all: no empty
					// slot, no partial stack, and a result that is a sack name rather than an
					// ABORT or NOTHING marker.
					if (   playerFreeSlots == -1 && !SackMethods.instance.stackNotFull(playerInv, stack)
							&& !fsfSack.contains("ABORT") && !fsfSack.contains("NOTHING")) {
						if (debug)System.out.println("KICKOFF-PL-FULL: player: "+ChatColor.stripColor(player.getName())+", fsfSack: "+fsfSack+
								", fillFirst: "+getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode())+", item: "+stack.getType().name().toString());	
						if (debug)System.out.println("KICKOFF: DOING AFP-U.......");
			        	// doAFP uses its viaMoveEvent argument only for debug output; its guard
			        	// reads the VIA_MOVE_EVENT node instead.
			        	if(doAFP(player, fsfSack, stack, true)) {
			        		// Removing the entity after a successful store keeps the same dropped
			        		// item from being found and stored again on the next call.
			        		item.remove();
			        		return true;
			        	} 
					} 
				}
				if (debug) System.out.println("KICK-BOT: d: "+isDisp()+", item: "+item+", last: "+getLastItem());
			}
		}
		return false;
	}
	
	/**
	 * Scans entities near the player for a dropped item to auto-fill and returns it, or null.
	 * VIA_MOVE_EVENT is held true during the scan and reset to false on every exit, which blocks
	 * doAFP and a second kickoff meanwhile. When several items qualify, the last one reached in
	 * the nearby list is returned. A blacklisted item clears the result unless a later entity sets
	 * it again.
	 */
	public Item autoFillEntityCheck(Player player, Entity vehicle) {
		if(!getFillPlayerNode(player, FillNodes.STORING.getNode()) && !player.isDead()) {
			setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), true);
			// getNearbyEntities takes half-sizes of a box centred on the player, so this looks one
			// block out along each axis.
			List<Entity> entities = player.getNearbyEntities(1, 1, 1);
			Item item = null;
			if(entities.size() > 0) {
				for(int i=0; i < entities.size(); i++) {
					Entity entity = entities.get(i);
					// Skip players.
					if(!entity.getType().getClass().isInstance(player)) {
						// Ensure we got an item.
						if(entity.getType().getEntityClass().getName().endsWith("Item")) {
							// Only DROPPED_ITEM entities go on; other entity types are passed over
							// without changing item.
							if ((entity.getType() == EntityType.DROPPED_ITEM)) {
								Location entityLoc = entity.getLocation();
								Location playerLoc = player.getLocation(entityLoc);
								if(playerLoc != null) {
									item = (Item) entity; //  casting our generic entity to an item
									if(item != null) {
										if(debug)System.out.println("ENTITY-TOP: d: "+isDisp()+", item: "+item.getType().name());
									    // A stack carrying Knapsack lore is not auto-filled while
									    // the player has no empty slot, so the scan ends here with
									    // a hint to clear a slot.
									    if (SackMethods.instance.hasKnapsackLore(player, item.getItemStack()) 
									    		&& (player.getInventory().firstEmpty() == -1)) {
										    String msg = "&aKnapsacks can not be auto-filled! Clear an inventory slot!";
									    	if (item != getLastItem()) doItemMsg(player, msg, item.getItemStack(), false, false);
									    	setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
									    	return null;
									    } else if (vehicle != null){
									    	if (!Vehicles.isRidingVehcile(player, vehicle)) {
												if(debug)System.out.println("Move: No Filling while riding: "+vehicle.getType().name());
									    		setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
									    		return null;
									    	}
									    } 
									    // An empty stack has nothing to store, so the scan ends
									    // with null.
									    if (item.getItemStack().getAmount() <= 0) { setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false); return null; }
									    if(debug)System.out.println("entiytCheck--item: "+item.getItemStack().getType().name()+", amt: "+item.getItemStack().getAmount());
										if(debug)System.out.println("ENTITY: d: "+isDisp()+", item: "+item.getType().name()+", last: "+getLastItem());
										// Once the player's VIA_MOVE_EVENT node is set, an item
										// whose pickup delay still exceeds plugin.movePick is left
										// alone and the scan ends.
										if (getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode())
												&& item.getPickupDelay() > plugin.movePick) { setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false); return null; }
									    // A null lastItem reopens the message gate, while an AIR
									    // last item closes it.
									    if (getLastItem() == null) setDisp(true);
									    if (getLastItem() != null && getLastItem().getType() == Material.AIR) setDisp(false);
										// Black-Listed Items check
									    if (SackMethods.instance.isBlacklistedItem("GLOBAL", item.getItemStack(), 0)) {
									    	doItemMsg(player, "&aBlack Listed Item: &4", item.getItemStack(), true, false);
									    	setLastItem(item.getItemStack());
									    	item = null;
									    }
									} 
								}
							} 
						}
					}
				}
			} 
			setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
			if(debug)System.out.println("ENTITY-EXIT: d: "+isDisp()+", item: "+((item != null)?item.getType().name():"NULL"));
			return item;
		}
		return null;
	}
	
	/**
	 * Walks the player's fill chain and names where the stack should go. The result is a
	 * "Knapsack~id" name to store into, "ABORT" when the item must not be stored, or "NOTHING"
	 * when no sack takes it. "PLAYER" and "WORLD_FAIL" are turned into "NOTHING" before the method
	 * returns. The result stays empty if the early checks end the search before any phase runs.
	 */
	public String determineFillSack(Player player, ItemStack stack) {
		// With auto-fill switched off for this player nothing is scanned; kickOffAutoFillSacks
		// treats ABORT as do-not-store.
		if (!FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) return "ABORT";
		
		if(debug)System.out.println("---------- D E T E R M I N E - S T A R T -----------");
		String fsack = "";
		String flags = "";
		// filtered holds sack ids whose preferred items name this stack, nps the chain ids without
		// preferred items and pis the ids with them; each list is polled as one phase.
		List<Integer> filtered = new LinkedList<Integer>();
		List<Integer> nps = new LinkedList<Integer>();
		List<Integer> pis = new LinkedList<Integer>();
		String uuid = player.getUniqueId().toString();
		String knapsack = "";
		String playerPrefs = "";
		String sackOwner = "";
		String polling = "";
		int size = 0;
		int sackId = 0;
		int curFill = 0;
		int phaseFills = 0;
		
		boolean fillFirst = false;
		boolean fillsError = false;
		boolean noMsg = false;
		boolean bl = false;
		boolean noPlayerSlots = false;
		boolean done = false;
		boolean pisFill = false;
		boolean filterScanned = false;
		boolean npScanned = false;
		boolean psScanned = false;
		int phase = 0;
		
		ItemStack isHolding = null;
		Inventory sackInv = null;
		HashMap<ItemStack,Integer> blacklisted = new HashMap<ItemStack,Integer>();
		// Spaces are stripped so a stored chain such as "3, 5" splits into "3" and "5".
		String playerFills = SackData.instance.getPlayerAutoFills(uuid).replaceAll(" ", "");
		Material matl = Material.getMaterial(stack.getType().name());
		String matlItem = matl.toString();
		// Items.itemByStack gives the Vault item entry whose name is matched against the
		// preferred-item lists; with no entry the search is skipped and a message sent.
		ItemInfo xItm = Items.itemByStack(stack);
		if(debug)System.out.println("xItm: "+xItm.name.trim().toLowerCase()+", matl: "+matl+", matlItem: "+matlItem);
		done = xItm == null;
		if (!done) {
			try {
				// The name is trimmed and lower-cased before matching; getFillSackSpecificItem
				// returns null rather than an empty list when nothing matches.
				filtered = getFillSackSpecificItem(player, xItm.name.trim().toLowerCase());
				if (filtered != null && filtered.size() > 0) {
					polling = convertList(filtered);
				}
				
				// getFillSacksPreferred returns null for a player without a preferred list, and
				// pis.contains then throws NullPointerException, which the catch below turns into
				// a chat message that ends the search.
				pis = getFillSacksPreferred(player);
				// nps keeps chain order. Example: chain "3,5,7" with pis [5] gives nps [3,7].
				for(String f : playerFills.split(",")) {
					if(!f.isEmpty() && !pis.contains(Integer.valueOf(f))) {
						nps.add(Integer.valueOf(f));
					}
				}
				
			} catch (NullPointerException ex) {
				Utils.sendMsg(player, "&cAn unexpected error occured compiling your fills!\n"
						  +" Try to toggle each fill off and back on.\n"
						  +"If that does not work, please report to Admin!");
				done = true;
			}

		} else {
			Utils.sendMsg(player, "&cCould not determine what '&f"+matlItem+"&c' is for in your fill-chain");
		}
		
		// Each pass of this loop is one phase, polling the first unscanned list of filtered, nps
		// and pis in that order. With filtered [5], nps [3,7] and pis [5], phase 1 polls "5" and
		// marks filterScanned. Phase 2 polls "3,7", and phase 3 polls "5" and then ends the loop,
		// unless a sack was chosen earlier.
		while(!done) {
			
			++phase;
			if(debug)System.out.println("-- D E T E R M I N E - C H A I N S A C K  L O G I C ("+phase+")--");
			
			// Ensure filtered has been searched.
			if (!filterScanned && filtered != null) {
				if (debug)System.out.println("DETERMINE: pl: "+
						ChatColor.stripColor(player.getName())+", (!filtered->polling): "+(polling.isEmpty() ? "EMPTY" : polling));
				pisFill = true;
				curFill = 0;
			// ensure np[s] have been scanned
			} else if (!npScanned) {
				polling = convertList(nps);
				if(debug)System.out.println("DETERMINE: pl: "+
						ChatColor.stripColor(player.getName())+", (!npScanned->polling): "+(polling.isEmpty() ? "EMPTY" : polling));
				npScanned = true;
				curFill=0;
			// ensure all pis have been scanned
			} else if (!psScanned) {
				psScanned = true;
				polling = convertList(pis);
				if ( debug)System.out.println("DETERMINE: pl: "+
						ChatColor.stripColor(player.getName())+", (!psScanned->polling): "
				+(polling.isEmpty() ? "EMPTY" : polling));
				curFill=0;
			} 

			// phaseFills counts the comma-separated ids, so "3,7" gives 2; a lone "," counts as
			// zero.
			phaseFills = 0;
			if (!polling.isEmpty()) {
				phaseFills = polling.split(",").length;
				if (debug)System.out.println("(phase: "+phase+"), phaseFills: "+phaseFills+", polling: "+polling.trim()+", polling: _"+polling+"_, disp: "+isDisp());
				if (polling.trim().equals(",")) phaseFills=0;
			} else {
				// An empty phase ends the search. The result is ABORT with a message when the
				// player cannot take the stack either, otherwise PLAYER, which becomes NOTHING
				// below.
				if(player.getInventory().firstEmpty() == -1 && InventoryManager.instance.inventoryFull(player.getInventory(), stack)) {
					// full-on
		    		fsack = "ABORT";
					setLastItem(stack);
					setLastFillSack("0");
		    		if (!noMsg) doItemMsg(player, "&cNo where to store that pickup: &f", stack, true, false);
				} else {
					if(debug)System.out.println("DETERMINE: phase("+phase+") --  phaseFills equals zero and player has space.. forcing to player....");
					fsack = "PLAYER";
				}
				done = true;
			}
			
			// Reset a last item-fill for dropped items that are not being auto filled
			if (getLastItem() != null && !getLastFillSack().isEmpty() && stack.getType() != getLastItem().getType() 
					&& !getLastFillSack().equalsIgnoreCase(knapsack)) {
				setDisp(true);
				setLastFillSack("");
			}
			
			// With free player space, no preferred match in this phase and no non-preferred sacks
			// to try, the player's own pickup is used and the loop exits at once.
			if (player.getInventory().firstEmpty() >= 0
					&& !pisFill
					&& nps.size() == 0 ) {
				if (debug)System.out.println("DETERMINE: phase("+phase+") -- No Non-Preferred sacks! Player has room. Forcing natural player pickup --- FINAL ---");
				fsack = "NOTHING";
				done = true;
				break;
			}
			
			if(debug)System.out.println("DET-PHASE: d: "+isDisp()+", item: "+stack+", last: "+getLastItem());
			if(debug)System.out.println("DET-PHASE: pl: "+ChatColor.stripColor(player.getName())+", phaseFills: "+phaseFills+", plFs: "+playerFills
					+", pis: "+pis.size()+", nps: "+nps.size()+", filtered: "+((filtered != null)?(filtered.size()):"0"));
			if (phaseFills > 0) {
				
				for(String fill : polling.split(",")) {
					// Each id must parse as a positive integer. Integer.valueOf throws
					// NumberFormatException for "" or other non-digits; that is caught and treated
					// the same as zero or a negative id, aborting the whole search.
					fillsError=false;
					curFill++;
					if (debug)System.out.println("DETERMINE: cFill: "+curFill+", fill: "+((fill != null && !fill.isEmpty()) ? fill : (fill == null ? "NULL" : "EMPTY"))+", npSc: "+npScanned+", psS: "+psScanned+", polling: "+polling);
					try {
						if (fill == null || fill.isEmpty()) fillsError=true;
						if (Integer.valueOf(fill) <= 0) fillsError=true;
					} catch (NumberFormatException ex) {
						fillsError=true;
					}
					if (fillsError) {
						if(debug)System.out.println("FILLS_ERRROR: PL: + "+ChatColor.stripColor(player.getName())+": encountered fills error prior to fill execution. can't properly compile fill from chain---aborting....");
						Utils.sendMsg(player, "&cThere was an unrecoverable fill-chain issue!\n&2Clear all items from all Knapsacks, removeall Knapsacks from your fill-chain and re-create your chain!");
						done = true;
						fsack = "ABORT";
						break;
					}
					knapsack = "Knapsack~"+fill;
					// Ids of sacks that no longer exist are passed over without changing fsack,
					// and only the end-of-phase check below runs for them.
					if (SackData.instance.knapsackExist(uuid, knapsack)) {
						fillFirst = false;
						sackId = SackData.instance.getKnapsackId(uuid, knapsack);
						sackOwner = SackData.instance.getSackOwnerName(uuid);
						size = SackData.instance.getKnapsackSize(uuid, knapsack);
						flags = getFillSackFlags(player, fill);
						sackInv = getFillSackInv(player, uuid, knapsack);
						// noPlayerSlots uses the same full test as kickOffAutoFillSacks: no empty
						// slot, and stackNotFull reports false for the player's inventory.
						noPlayerSlots = (player.getInventory().firstEmpty() == -1 && !SackMethods.instance.stackNotFull(player.getInventory(), stack));
						playerPrefs = SackData.instance.getPlayerAutoFillPreferences(uuid);
						// Flags are matched as substrings of both the sack's flags and the
						// player's preferences; "-allmsg" also clears lastItem.
						if(flags.contains("-nomsg") || playerPrefs.contains("-nomsg")) noMsg = true;
						if(flags.contains("-allmsg") || playerPrefs.contains("-allmsg")) {
							noMsg = true;
							setLastItem(null);
						} 
						if(debug)System.out.println("DETERMINE: noPlSlots: "+noPlayerSlots+", sack: "+knapsack+", id: "+sackId+", size: "+size);
						// The stack is recorded against this sack id when the per-sack blacklist
						// for this size covers it; isBlackListed consults this map a few steps
						// later.
						if (SackMethods.instance.isBlacklistedItem("KNAPSACKS", stack, size)) {
							blacklisted.put(stack, sackId);
						}
						
						// World permission check
						if(WorldManager.instance.failedWorldChecks(player, size, "GLOBAL")) {
							fsack = "WORLD_FAIL";
							done = true;
							break;
						}
						if(WorldManager.instance.failedWorldChecks(player, size, "SACKS")) {
							fsack = "WORLD_FAIL";
							done = true;
							break;
						}
						
						// isHolding is null when the player is not carrying this sack.
						isHolding = SackItems.isHolding(knapsack, player, sackOwner);
						bl = SackMethods.instance.isBlackListed(blacklisted, stack, sackId);
						
						if(debug)System.out.println("DET-MID: d: "+isDisp()+", item: "+stack+", last: "+getLastItem()+", flags: ["+flags+"]");
						// A carried sack flagged -toff sends the item to the player's own
						// inventory and ends the search.
						if (!bl && flags.contains("-toff") && isHolding != null) {
							if (debug)System.out.println("DETERMINE: ..... SACKMODE ACTIVE/FILL TEMP. OFF (-toff) ..... FORCE Player pick up...");
							fsack = "PLAYER";
							done = true;
							break;
						} else if (!bl && (!(flags.contains("-off")) && !flags.contains("-toff")) && (isHolding != null)) {
								// Outside a preferred phase, a full player forces fill-first.
								// Otherwise the per-size config default is adjusted by this sack's
								// flags, and a full player in a preferred phase forces it as well.
								if (noPlayerSlots && !pisFill) {
									if(debug)System.out.println("DETERMINE: forcing fillFirst - noPlayerSlots and not a pisFill");
									fillFirst = true;
								} else {
									fillFirst = plugin.sackAutoFillFirst(String.valueOf(size));
									fillFirst = isFillFirst(flags, fillFirst);
									if (!fillFirst && noPlayerSlots && pisFill) {
										if(debug)System.out.println("DETERMINE: was not fillFirst, noPlayerSlots and IS a pisFill, but fill is not filling first - FORCING fillFirst");
										fillFirst=true;
									}
								}
							if (debug)System.out.println("DETERMINE: fill : "+fill+", flags: "+flags+", fillFirst: "+fillFirst+", noPlSlots: "+noPlayerSlots);
							// When this config option is true, a full fill-first sack marks itself
							// full and lets the chain carry on instead of handing the item to the
							// player.
							boolean allowNonPrefPickupsInPreferred = plugin.getConfig().getBoolean("Config.AutoFill.PreferredSacks.NonPreferredPickups.Allow");
							
							if (fillFirst) {
								// Stacked or Space to Stack
								if (sackInv.firstEmpty() >= 0 || SackMethods.instance.stackNotFull(sackInv, stack)) {
									done = true;
									fsack = knapsack;
									break;
								} else {
									fsack = "PLAYER";
									boolean searchChain = false;
									// Only with the config option set, and a non-empty chain, does
									// a full sack pass the search on: it is marked full in
									// fillSacksInvFull and fsack becomes NOTHING. Otherwise fsack
									// stays PLAYER.
									if(allowNonPrefPickupsInPreferred) {
										
										if(debug)System.out.println("DETERMINE: Sack-Full-Trying-Another-In-Fill-Chain, noMsg: "+noMsg);
										setLastItem(stack);
										setLastFillSack("0");
										searchChain=true;
										if(playerFills.length() > 0) {
											setDisp(true);
											// Check others
											setFillSacksInvFull(player, fill, true);
										   fsack = "NOTHING";
										}
									}
									if (!noMsg) doItemMsg(player, "&aFill("+"&7"+sackId+"&a) - "+(((playerFills.length() > 0) ? "Full"+((searchChain)?"...scanning chain...":""):""))+"&6: &f", stack, true, false);
								}
							} else if (pisFill){
								if (debug)System.out.println("DETERMINE: fillFirst-false & is a pisFill");
								if (nps.size() > 0 || noPlayerSlots) {
									fsack = "NOTHING";
								} else {
									fsack = "PLAYER";
								}
							} else {
								if (debug)System.out.println("DETERMINE: fillFirst-false & is a NOT pisFill");
								// Non-preferred phase without fill-first. A full player with no
								// preferred matches hands the item to the player, and a full
								// player with preferred matches keeps scanning. Any other case
								// gives it to the player.
								if (filtered == null && noPlayerSlots) {
									if(debug)System.out.println("DETERMINE: ..... 1 ..... let player pick it up...");
									fsack = "PLAYER";
									done = true;
									break;
								// has filtered fills, looping
								} else if (filtered != null && filtered.size() > 0 && noPlayerSlots) {
									if(debug)System.out.println("DETERMINE: ..... 2 ..... searching chain....");
									fsack = "NOTHING";
								// otherwise, give it to player if possible.
								} else {
									if(debug)System.out.println("DETERMINE: ..... 3 ..... no where to go.. give to player if possible");
									fsack = "PLAYER";
									break;
								}
							}
						} else if (!bl && (flags.contains("-off") || flags.contains("-toff"))) {
							if(debug)System.out.println("DETERMINE: "+knapsack+"("+sackId+") is Off..scanning-chain..."+", noMsg: "+noMsg);
							setLastItem(stack);
							setLastFillSack("0");
							if (!noMsg) doItemMsg(player, "&aKnapsack~"+sackId+" is &cOff&a"+((phaseFills > 1) ? "; &aScanning...: &f" : "&f: "), stack, true, false);
							fsack="NOTHING";
						} else if (isHolding == null && !flags.contains("-off") && !flags.contains("-toff")) {
							if(debug)System.out.println("DETERMINE: Player is not carrying Knapsack: "+knapsack+"("+sackId+")");
							setLastItem(stack);
							setLastFillSack("0");
							if (!noMsg) doItemMsg(player, "&3Knapsack~&a"+sackId+"&3 not on your back."+((curFill < phaseFills) ? " Checking other fills!":" Cant Store!"), stack, false, true);
							fsack = "NOTHING";
						} else if (bl && (!flags.contains("-off") && !flags.contains("-toff"))) {
							if(debug)System.out.println("DETERMINE: item is blacklist-in-fill-chain-search: "+stack.getType().name()+", noMsg: "+noMsg);
							setLastItem(stack);
							setLastFillSack("0");
							if (!noMsg) doItemMsg(player, "&aBlack Listed... trying inventory: &4", stack, true, false);
							fsack = "ABORT";
							if (curFill >= phaseFills) {
								done = true;
								break;
							}
						}
					} 
					
					// After the phase's last id, the first completed phase only sets
					// filterScanned. Once both nps and pis have been polled the search ends,
					// reporting a full chain if the outcome is still NOTHING.
					if (curFill >= phaseFills) {
						if (!filterScanned) {
							filterScanned=true;
						} else {
							if (npScanned && psScanned) {
								if (fsack.contains("NOTHING")) {
									fillChainFull(player, noMsg, stack, false);
								} 
								done = true;
								break;
							}
						} 
					}

					if(debug)System.out.println("DETERMINE: chain_search_bot: fill#: "+fill+"-(cFill: "+curFill+" of "+phaseFills+"), fsack: "+fsack+", done: "+done+", sack: "+knapsack+", fillFirst: "+fillFirst);
				
				}
				
			}
			
			if(debug)System.out.println("DETERMINE: chain_search_DONE: (cFill: "+curFill+" of "+phaseFills+"), fsack: "+fsack+", done: "+done+", sack: "+knapsack+", fillFirst: "+fillFirst);
			// NOTHING after a preferred phase clears pisFill so later phases judge sacks without
			// preferred treatment. PLAYER is final and is returned as NOTHING, so
			// kickOffAutoFillSacks does not store the item.
			if (fsack.contains("NOTHING")) {
				if (pisFill) pisFill = false; // search all
			} else if (fsack.contains("PLAYER")) {
				done=true;
				fsack="NOTHING";
			}
			
			// WORLD_FAIL exits the loop even though done may still be false.
			if (fsack.equals("WORLD_FAIL")) {
				setLastItem(stack);
				setLastFillSack("0");
				if (!noMsg) doItemMsg(player, "&aStoring in fill("+"&f"+sackId+"&a) not allowed in this world!: &4", stack, true, false);
				fsack = "NOTHING";
				break;
			}
			
		}
		
		
		
		
		if(debug)System.out.println("DET-BOT: d: "+isDisp()+", item: "+stack+", last: "+getLastItem());
		// STORING stays set only when fillFirst is true and the result is not NOTHING; FILL_FIRST
		// records this decision for kickOffAutoFillSacks' next check.
		if(!fillFirst || fsack.equals("NOTHING"))  setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
		setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), fillFirst);
		if(debug)System.out.println("DETERMINE: fsack: "+fsack+", knapsack: "+knapsack+", fillFirst: "+fillFirst);
		if(debug)System.out.println("------ D E T E R M I N E - E N D E D - ("+phase+") ------");
		// "0" is written in the branches where the item was not stored, so the gate is reopened
		// for the next message.
		if (getLastFillSack().equals("0")) setDisp(true);
		// Only a real sack name is remembered as the last fill sack; the ABORT and NOTHING markers
		// leave the previous value in place.
		if (!fsack.equals("NOTHING") && !fsack.equals("ABORT")) setLastFillSack(fsack);
		return fsack;
	}
	
	/**
	 * Reports that no sack in the chain took the stack, choosing the wording by whether the
	 * player's own inventory can still take it. With viaMove false the text goes through doItemMsg
	 * and its repeat gate; with viaMove true it is sent directly. noMsg suppresses both.
	 */
	public void fillChainFull(Player player, boolean noMsg, ItemStack stack, boolean viaMove) {
		if(debug)System.out.println("chainFull: ALL Fill-Chian Sacks-Full, noMsg: "+noMsg+", via: "+((viaMove) ? "move" : "determine"));
		String msg = "";
    	// No room left anywhere. or sacks cant store
        if( player.getInventory().firstEmpty() == -1 
        &&  InventoryManager.instance.inventoryFull(player.getInventory(), stack)) {
        	msg = "&aInventory and Fill-Chain Sacks are &cFull&a!!";
        } else {
        	msg = "&aFill-Chain Sacks &cFull&a or &cCan't Store&a, testing your inventory!"; 
        }
		
        if (!noMsg && !viaMove) doItemMsg(player, msg, stack, false, false);
        else if (!noMsg) Utils.sendMsg(player, msg);
	}
	
    /**
     * Applies a sack's flags to a default fill-first value: "-first" turns it on unless "-off" is
     * also present, and "-off" turns an on value off. contains is a substring test, so "-toff"
     * counts as "-off" here. Example: default false with "-first" gives true; default true with
     * "-toff" gives false.
     */
    public boolean isFillFirst(String flags, boolean fillFirst) {
    	if(!fillFirst && flags.contains("-first") && !flags.contains("-off")) {
    		fillFirst = true;
    	} else if(fillFirst && flags.contains("-off")) {
    		fillFirst = false;
    	}
    	return fillFirst;
    }
    
    /**
     * Joins the list into comma-separated text for determineFillSack's polling string. Example:
     * [3, 5] gives "3,5", and an empty list gives "". A null element adds nothing but still
     * advances count, which decides whether a comma follows.
     */
    public String convertList(List<Integer> lst) {
    	String converted = "";
    	int count = 1;
		if (debug)System.out.println("CONVERT: i: "+count+" of "+lst.size()+", converted: "+converted);
    	for (Object f : lst.toArray()) {
    		if (f != null) {
	    		converted += String.valueOf(f);
	    		if (count < lst.size()) converted += ",";
				if (debug)System.out.println("CONVERT: i: "+count+" of "+lst.size()+", f: "+f+", converted: "+converted);
    		}
    		count++;
    	}
    	return converted;
    }
    
	/**
	 * Stores the whole stack in the named knapsack and reports it. It returns false without
	 * storing while VIA_MOVE_EVENT is set or the player is dead, and true otherwise. STORING is
	 * set here and cleared in determineFillSack. Anything the inventory cannot hold is dropped at
	 * the player's location.
	 */
	public boolean doAFP(Player player, String knapsack, ItemStack stack, boolean viaMoveEvent) {
	
		if (debug) System.out.println("doAFP: TOP---viaMoveEvent: "+viaMoveEvent+" -------");
		if(getFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode()) || player.isDead()) return false;
		
		if(debug) {
			System.out.println("------------- doAFP-U - S T A R T I N G ----------");
		}
		setFillPlayerNode(player, FillNodes.STORING.getNode(), true);

		if(debug)System.out.println("AFP-TOP: d: "+isDisp()+", item: "+stack+", last: "+getLastItem());
		boolean noMsg = false;
		String uuid = player.getUniqueId().toString();
		// getFillSackInv builds a new Inventory from the saved contents; flags are looked up by
		// the numeric id rather than by the knapsack name.
		Inventory sackInv = getFillSackInv(player, uuid, knapsack);
		int size = SackData.instance.getKnapsackSize(uuid, knapsack);
		int sackId = SackData.instance.getKnapsackId(uuid, knapsack);
		String sackName = SackData.instance.getSackName(uuid, sackId);
		String flags = getFillSackFlags(player, String.valueOf(sackId));
		String playerPrefs = SackData.instance.getPlayerAutoFillPreferences(uuid);
		Material matl = Material.getMaterial(stack.getType().name());
		String itemPickupName = matl.toString();
		int itemPickupAmount = stack.getAmount(); 
		
		// Same message switches as in determineFillSack.
		if(flags.contains("-nomsg") || playerPrefs.contains("-nomsg")) noMsg = true;
		if(flags.contains("-allmsg") || playerPrefs.contains("-allmsg")) {
			noMsg = true;
			setLastItem(null);
		} 
		if (SoundEvents.areSoundsEnabled()) {
			Sounds.instance.playSound(player, EventName.ITEMPICKUP.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
		
		if(debug)System.out.println("AFP-BOT: d: "+isDisp()+", item: "+stack+", last: "+getLastItem());
		// Check for a non-sack-owner open inventory
		String viewer = SackMethods.instance.isKnapsackOpen(knapsack, ChatColor.stripColor(player.getName()));
		// filter gui 'open' inventory update
    	if(viewer != null) {
        	// The viewer's open top inventory is written directly so the open view shows the
        	// pickup. This happens only when that viewer's OPEN_ID names this knapsack, and only
        	// the other branch calls saveKnapsack.
        	Player openPlayer = plugin.getServer().getPlayer(plugin.getUUID(viewer));
        	String openId = plugin.getGuiNode(openPlayer, GUInodes.OPEN_ID.getNode());
        	if(debug)System.out.println("do_AFP:[FILL_VIEWER]: "+viewer+" , has player: "+ChatColor.stripColor(player.getName())+" knapsack: "+knapsack+" open... updating will fill-pickup");
        	if (openId.equalsIgnoreCase(knapsack)) { 
        		// direct open inventory set
            	Inventory fillSackOpen = openPlayer.getInventory().getHolder().getOpenInventory().getTopInventory();
	        	for (ItemStack left : fillSackOpen.addItem(stack).values()) player.getWorld().dropItem(player.getLocation(), left);
        	}
    	} else {
			// addItem returns what did not fit, keyed by argument index. Those leftovers drop at
			// the player's location, and then the sack contents are written back through SackData.
			for (ItemStack left : sackInv.addItem(stack).values()) player.getWorld().dropItem(player.getLocation(), left);
			SackData.instance.saveKnapsack(uuid, knapsack, size,
					SackMethods.instance.newInventoryCollection(sackInv.getContents(), size));
    	}
		
		if(debug) {
			System.out.println("----------- doAFP - S T O R E D --------");
		}
		// The store message goes through doItemMsg, so repeated pickups of one type are not
		// announced each time.
		if (!noMsg) doItemMsg(player, "&6Stored-> &a"+itemPickupName+"&6(&7x"+itemPickupAmount+"&6) --> "+sackName+"(&7~"+sackId+"&6)", stack, false, false);
		
		if(debug) {
			System.out.println("------------- doAFP - EXIT -------------");
		}
		return true;
	}
	
	/**
	 * True when the player's interface is in SACK mode and its swap sack id, written as
	 * "Knapsack~id", equals the given name ignoring case. An id of zero or less never matches.
	 */
	public boolean isFillInSackMode(Player player, String knapsack) {
		if(Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode())) {
			int swapSackId = SackData.instance.getSackSwapSackIdByPlayer(player.getUniqueId().toString());
			if (swapSackId > 0) {
				String sackModeKnapsack = "Knapsack~"+String.valueOf(swapSackId);
		   		if(sackModeKnapsack.equalsIgnoreCase(knapsack)) {
		   			return true;
		   		}	
			}
	   	}
		return false;
	}
	
	/**
	 * Sends msg only while disp is open, then sets disp for the next call: open when the item type
	 * changed from lastItem, closed when it matched or lastItem was null. Trace: stone with disp
	 * true and no last item is shown, closing the gate; stone again is silent; dirt is silent but
	 * reopens it; dirt again is shown. forceMsg opens the gate first, and a null item resets the
	 * gate and lastItem without sending.
	 */
	public void doItemMsg(Player player, String msg, ItemStack item, boolean showItem, boolean forceMsg) {
		if (debug) System.out.println("IN: d: "+isDisp()+", item: "+item+", last: "+getLastItem());
		if (msg.isEmpty() || msg == null) return;
		if (item == null) {
			setDisp(true);
			setLastItem(null);
			return;
		}
		if (forceMsg && item != null) setDisp(true);
		ItemInfo xItm = Items.itemByStack(item);
		// With showItem, the Vault item entry is appended directly after the text.
		if (isDisp()) Utils.sendMsg(player, msg+((showItem) ? xItm : ""));
		if (getLastItem() == null) { 
			setDisp(false);
		} else if (item.getType() != getLastItem().getType()) {  
			setDisp(true);
		} else {
			setDisp(false);
		}
		setLastItem(item);
		if (debug) System.out.println("OUT: d: "+isDisp()+", item: "+item+", last: "+getLastItem());
		if (debug)System.out.println("-----------------------------------------------------");
		
	}
	/**
	 * Merges item names into, or removes them from, a sack's preferred-item list. Both entries and
	 * old are comma lists, and names are resolved with Vault's Items.itemByName. Adding appends
	 * names not yet present and reports duplicates; removing drops the first match and reports it.
	 * An unresolvable entry, or an emptied list, gives "" when adding and "--NONE--" when
	 * removing; empty entries also give "".
	 */
	public String validateSackAfpItems(Player player, String entries, String old, boolean addIt) {
		String newItms = "";
		String[] items = (entries.isEmpty() ? null : entries.split(","));
		String[] exist = (old.isEmpty() ? null : old.split(",")); 
		List<String> sackItems = new ArrayList<String>();
		ItemInfo eItm = null;
		ItemInfo xItm = null;
		boolean abort = false;
		if (debug) System.out.println("VALIDATESACKAFPITEMS: pl: "+
				ChatColor.stripColor(player.getName()) + "------- START ------------");
		if (debug) System.out
				.println("itemsLen: " + items.length + " | parsing: " + entries + " | existing: " + old+" | adding: "+
						((addIt) ? "YES" : "NO"));
		if (items != null && items.length > 0) {
			// Build existing first, if any
			if (exist != null && exist.length > 0)
				for (String x : exist) {
					if (debug)
						System.out.println("BUILD_EXISTING: item: " + x.toLowerCase());	
					xItm = Items.itemByName(x);	
					if (xItm != null) {
						sackItems.add(xItm.name.toLowerCase());	
					}
				}
			   int index = 0;
			for (String item : items) {
				if (debug)
					System.out.println("PROCESS_EXISTING_W_ENTRIES: item: " + item.toLowerCase());
				// Entries are lower-cased before lookup; the duplicate check compares lower-cased
				// canonical names.
				eItm = Items.itemByName(item.toLowerCase());
				if (eItm != null) {
					if (addIt && !sackItems.contains(eItm.name.toLowerCase()))
						sackItems.add(eItm.name);
					else {
						if (!addIt) {
							index = 0;
							// removal process
							for (String si : sackItems){
								if (si != null && si.equalsIgnoreCase(eItm.name)) {
									// Removing by index and breaking straight away keeps the
									// for-each from continuing over the changed list.
									sackItems.remove(index);
									Utils.sendMsg(player, "&aRemoved: &c"+ eItm +"&a from preferred sack items...");
									break;
								}
								index++;
							}
						} else {
							Utils.sendMsg(player, "&aExisting Item: &c" + eItm + " &a Found. Ignoring...." );
						}
					}
				} else {
					abort = true;
				}
			}
			if (debug) System.out.println("NEW PREFERED SACK ITEMS:");
	        if (!abort && sackItems.size() > 0) {
	        	index = 0;
		        for (String item : sackItems) {
		        	if (debug) System.out.println("item: "+item.toLowerCase()+", ref: "+Items.itemByName(item.toLowerCase()));
		        	newItms += item.toLowerCase();
					if (index < sackItems.size()) newItms += ",";
					index++;
		        }
	        } else {
				if (debug) System.out.println("sackItems: --NONE--");
				newItms =  (addIt) ? "" :"--NONE--";
			}
		}
		if (debug) System.out.println("VALIDATESACKAFPITEMS: pl: "+
				ChatColor.stripColor(player.getName()) + "------- END ------------");
		return (!newItms.isEmpty() ? newItms : "");
	}
	/**
	 * Finds one sack whose preferred items loosely match stackName and returns its id as text, or
	 * "NOTHING". A resolved entry matches when its name contains the resolved stack name or
	 * stackName itself; an unresolved entry matches when its raw text contains stackName. The
	 * first match in map order wins. A null per-player map is rebuilt from SackData, and that call
	 * returns NOTHING.
	 */
	public String getFillSackItems(Player player, String stackName) {
		String prefSack = "";
		stackName = stackName.toLowerCase();
		if(debug) System.out.println("GETFillItems: fillSackItems.size = "+plugin.fillSackItems.size()+
				" for uuid: "+player.getUniqueId().toString());
		if(plugin.fillSackItems.size() == 0) return "NOTHING";

		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackItems.entrySet()) {
			if(debug) System.out.println("getFillItems: searching for: ("+stackName+")...");
			String uuid = fills.getKey();
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() != null) {
					if (debug) System.out.println("...uuid ("+uuid+") fills: "+fills.getValue()+"...");
					Map<Integer, String> sacks = fills.getValue();
					for(Entry<Integer, String> fill : sacks.entrySet()) {
						String sack = String.valueOf(fill.getKey());
						String[] items = fill.getValue().split(",");
						for (String item : items) {
							item = item.toLowerCase();
							ItemInfo itm = Items.itemByName(item);
							ItemInfo stk = Items.itemByName(stackName);
							if (debug) System.out.println("searching...: "+stackName+"("+stk+"), sack: "+sack+", item: ("+item+"), itm: "+itm);
							if (itm != null && stk != null) {
								if (itm.name.contains(stk.name)
										|| itm.name.contains(stackName))  prefSack = sack; 
							} else if (!item.isEmpty() && item != null && item.contains(stackName)) { 
				    				    prefSack = sack;
							} 
							if (!prefSack.isEmpty() && prefSack != null) {
								if (debug) System.out.println("... got it: "+item+"("+itm+")...) on sack: "+sack);
								return prefSack;
							}
						}
					}
				} else {
					if(debug) System.out.println("getFillItems: never existed...adding...");
					fills.setValue(setFillSackItems(player));
					break;
				}
				
			}
		}
		return (!prefSack.isEmpty() && prefSack != null) ? prefSack : "NOTHING";
	}
	
	/**
	 * Collects every sack id whose preferred items name this stack, in map order, or returns null
	 * when none do. Resolved entries must equal the resolved stack name or stackName ignoring
	 * case, while unresolved entries still match by substring. An id is added once per matching
	 * entry. A null per-player map is rebuilt and null returned.
	 */
	public List<Integer> getFillSackSpecificItem(Player player, String stackName) {
		List<Integer> prefSacks = new LinkedList<Integer>();
		String prefs = "";
		stackName = stackName.toLowerCase();
		if(debug) System.out.println("GETFillItems-Specific: pl: "+
				ChatColor.stripColor(player.getName()) + ", fillSackItems.size = "+plugin.fillSackItems.size()
				+", uuid: "+player.getUniqueId().toString());
		// No player has fill items loaded yet, so there is nothing to search.
		if(plugin.fillSackItems.size() == 0) return null;

		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackItems.entrySet()) {
			if(debug) System.out.println("getFillItems-Specific: searching for: ("+stackName+")...");
			String uuid = fills.getKey();
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() != null) {
					if (debug) System.out.println("...uuid ["+uuid+"] fills: "+fills.getValue()+"...");
					Map<Integer, String> sacks = fills.getValue();
					for(Entry<Integer, String> fill : sacks.entrySet()) {
						String sack = String.valueOf(fill.getKey());
						String[] items = fill.getValue().split(",");
						for (String item : items) {
							item = item.toLowerCase();
							ItemInfo itm = Items.itemByName(item);
							ItemInfo stk = Items.itemByName(stackName);
							if (debug) System.out.println("searching(fill:>"+fill+"<) : "+stackName+"("+stk+"), sack: "+sack+", item: ("+item+"), itm: "+itm);
							if (itm != null && stk != null) {
								if (itm.name.equalsIgnoreCase(stk.name)
										|| itm.name.equalsIgnoreCase(stackName))  {
									prefs = sack; 
								}
							} else if (!item.isEmpty() && item != null && item.contains(stackName)) { 
				    				    prefs = sack;
							} 
							if (!prefs.isEmpty() && prefs != null) {
								if (debug) System.out.println("... got it: "+item+"("+itm+")...) on fill/sack: "+sack);
								prefSacks.add(Integer.valueOf(prefs));
								prefs = "";
							}
						}
					}
				} else {
					if(debug) System.out.println("getFillItems: never existed...adding...");
					fills.setValue(setFillSackItems(player));
					break;
				}
				
			}
		}
		return (prefSacks.size() == 0) ? null : prefSacks;
	}
	
	/**
	 * Sets or clears one sack's preferred-item text and keeps fillSacksPreferred in step.
	 * Non-empty names store the text and add the id to the preferred list; empty names remove the
	 * entry and the id. fillSack must be a decimal id, because Integer.valueOf throws
	 * NumberFormatException otherwise. A null per-player map is only rebuilt from SackData, and
	 * the requested change is not applied on that call.
	 */
	public void setFillSackItems(Player player, String fillSack, String newStackNames) {
		if(debug) System.out.println("SETFillItems: fillSackItems.size = "+plugin.fillSackItems.size());
		if(plugin.fillSackItems.size() == 0) return;
		
		largeLoop:
		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackItems.entrySet()) {
			String uuid = fills.getKey();
			if(debug) System.out.println("setFillItems:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() == null) {
					if(debug) System.out.println("setFillItems: sack:"+fillSack+"- fill did not exist---indexing");
					fills.setValue(setFillSackItems(player));
					break;
				}
				
				Map<Integer, String> fillItems = fills.getValue();
				if (fillItems.containsKey(Integer.valueOf(fillSack))) {
					for(Entry<Integer, String> fill : fillItems.entrySet()) {
						String sack = String.valueOf(fill.getKey());
						if(debug) System.out.println("setFillItems: sack:"+sack);
						if (sack.equals(fillSack)) {
							if(debug) System.out.println("setFillItems: sack:"+sack+"- updating items to: "+newStackNames);
							if (newStackNames.isEmpty() || newStackNames == null) {
								if(debug) System.out.println("setFillItems: item(s): --none-- --do removal of "+fillSack+" as preferred sack");
								removeFillSackItems(player, fillSack);
								removeFillSacksPreferred(player, fillSack);
							} else {
								if(debug) System.out.println("setFillItems: sack:"+sack+"- adding AddNewPreferred -> "+fillSack);
								fill.setValue(newStackNames);
								setAddNewFillSacksPreferred(player, fillSack);
							}
							// The labelled break ends the scan of players as well as sacks once
							// the sack was handled.
							break largeLoop;
						}
						
					}
				} else { 
					if (newStackNames.isEmpty() || newStackNames == null ) {
						if(debug) System.out.println("setFillItems: item(s): --none-- --attempt removal of "+fillSack+" as preferred sack");
						if (getFillSacksPreferredSpecific(player, fillSack)) removeFillSacksPreferred(player, fillSack);
						break largeLoop;
					}
					if(debug) System.out.println("setFillItems: item(s): "+newStackNames+"- never existed---adding to: "+fillSack);
						fillItems.put(Integer.valueOf(fillSack), newStackNames);
						if (!getFillSacksPreferredSpecific(player, fillSack))
							setAddNewFillSacksPreferred(player, fillSack);
					break;
				}
				
			}
		}
 	}
	
	/**
	 * Appends fillSack to this player's preferred list when it is not there yet; a player without
	 * a fillSacksPreferred entry is left unchanged. The list is changed in place and then set back
	 * on the entry.
	 */
	public void setAddNewFillSacksPreferred(Player player, String fillSack) {
		List<Integer> sacksWithPreferredItems = new LinkedList<Integer>();
    	boolean exist = false;
		for(Entry<String, List<Integer>> fills : plugin.fillSacksPreferred.entrySet()) {
				String uuid = fills.getKey();
				if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
					sacksWithPreferredItems = fills.getValue();
					if (sacksWithPreferredItems.size() > 0) {
					   for (Integer fill : sacksWithPreferredItems) {
					        if (Integer.valueOf(fillSack).equals(fill)) {
					        	if(debug) System.out.println("setAddNewFillSacksPreferred: fill: "+fillSack+" existed.. not adding...");
					        	exist = true;
					        	break;
					        }
						}
					}

					if (!exist) {
						sacksWithPreferredItems.add(Integer.valueOf(fillSack));
						fills.setValue(sacksWithPreferredItems);
					}
				}
					
		}
	}
	
	/**
	 * Deletes the sack's preferred-item text and, when that text existed, removes its id from the
	 * preferred list too.
	 */
	public void removeFillSackItems(Player player, String fillSack) {
		if(debug) System.out.println("REMOVEFillItems: fillSackItems.size = "+plugin.fillSackItems.size());
		if(plugin.fillSackItems.size() == 0) return;
		
		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackItems.entrySet()) {
			String uuid = fills.getKey();
			if(debug) System.out.println("REMOVEFillItems:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() != null) {
					Map<Integer, String> fillItems = fills.getValue();
					if (fillItems.containsKey(Integer.valueOf(fillSack))) {
						if(debug) System.out.println("REMOVEFillItems:-removing: "+fillSack);
						fillItems.get(Integer.valueOf(fillSack));
						fillItems.remove(Integer.valueOf(fillSack));
						removeFillSacksPreferred(player, fillSack);
						break;
					} 
				}
				
			}
		}
	} 

	/**
	 * Returns the player's live preferred-id list, not a copy, or null when the player has no
	 * entry; changing the result changes the plugin map.
	 */
	public List<Integer> getFillSacksPreferred(Player player) {
		List<Integer> fills = null;
		for (Entry<String, List<Integer>> sacksWithPreferredItems : plugin.fillSacksPreferred.entrySet()) {
			String uuid = sacksWithPreferredItems.getKey();
			if(debug) System.out.println("getFillSacksPreferred: uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				fills = sacksWithPreferredItems.getValue();
				if(debug) System.out.println("getFillSacksPreferred: fills: "+fills);
				break;
			}
		}
		return fills;
	}
	
	/**
	 * True only when the player's preferred list holds the parsed id; a player with no entry gives
	 * false.
	 */
	public boolean getFillSacksPreferredSpecific(Player player, String fillSack) {
		for (Entry<String, List<Integer>> sacksWithPreferredItems : plugin.fillSacksPreferred.entrySet()) {
			String uuid = sacksWithPreferredItems.getKey();
			if(debug) System.out.println("getFillSacksPreferredSpecific: uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				List<Integer> fills = sacksWithPreferredItems.getValue();
				if (fills.contains(Integer.valueOf(fillSack))) {
					if(debug) System.out.println("getFillSacksPreferredSpecific: yes, fill exists in preferred!!");
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Drops the id from the player's preferred list. Because f is an Integer, fills.remove(f)
	 * calls List.remove(Object) and removes by value, not by index. Breaking out right after keeps
	 * the for-each from continuing over the changed list.
	 */
	public void removeFillSacksPreferred(Player player, String fillSack) {
		if(debug) System.out.println("REMOVEFillSacksPref: fillSacksPreferred.size = "+plugin.fillSacksPreferred.size());
		if(plugin.fillSackItems.size() == 0) return;
		
		largLoop:
		// pis = Preferred Item Sacks
		for (Entry<String, List<Integer>> pis : plugin.fillSacksPreferred.entrySet()) {
			String uuid = pis.getKey();
			if(debug) System.out.println("REMOVEFillSacksPref:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				List<Integer> fills = pis.getValue();
				if (fills.size() > 0) {
					   for (Integer f : fills) {
					        if (Integer.valueOf(fillSack).equals(f)) {
					        	fills.remove(f);
					        	if(debug) System.out.println("REMOVEFillSacksPref:-removing-pref-linked-fill-: "+f);
					        	break largLoop;
					        }
						}
				}
				
			}
		}
	}
	
	/**
	 * Returns the flag text stored for a sack id, or "" when none is stored. A null per-player map
	 * is rebuilt from SackData, and "" is returned on that call.
	 */
	public String getFillSackFlags(Player player, String fillSack) {
		String flags = "";
		if(debug) System.out.println("GETFillSackFlags: fillSackFlags.size = "+plugin.fillSackFlags.size());
		if(plugin.fillSackFlags.size() == 0) return "";
		
		
		if (debug)System.out.println("getFillFlags: looking for fill/sack: "+fillSack);
		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackFlags.entrySet()) {
			String uuid = fills.getKey();
			if(debug) System.out.println("getFillFlags:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() != null) { 
				   Map<Integer, String> flgs = fills.getValue();
				   for(Entry<Integer, String> fill : flgs.entrySet()) {
				   if (debug)System.out.println("getFillFlags: fill:"+fill+", value: "+fill.getValue());
					  String sack = String.valueOf(fill.getKey());
					  if (sack.equals(fillSack)) {
						  flags = fill.getValue();
						  if(debug) System.out.println("got it...");
							break;
					  }
				   }
				} else {
					if(debug) System.out.println("getFillFlags: fill: - did not exist - adding");
					fills.setValue(setFillSackFlags(player));
					break;
				}
			}
		}
		return flags;
	}
	
	/**
	 * Stores flags for a sack id. A null per-player map is rebuilt first, without storing on that
	 * call.
	 */
	public void setFillSackFlags(Player player, String fillSack, String flags) {
		if(debug) System.out.println("SETFillSackFlags: fillSackFlags.size = "+plugin.fillSackFlags.size());
		if(plugin.fillSackFlags.size() == 0) return;
		
		if (debug)System.out.println("setFillFlags: looking for fill/sack: "+fillSack);
		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackFlags.entrySet()) {
			String uuid = fills.getKey();
			if(debug) System.out.println("setFillFlags:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() == null) {
					fills.setValue(setFillSackFlags(player));
					break;
				} else {
					Map<Integer, String> flgs = fills.getValue();
					if (!flgs.containsKey(fillSack)) {
						// put replaces any value already held under the same Integer key.
						flgs.put(Integer.valueOf(fillSack), flags);
						break;
					} else {
						for(Entry<Integer, String> fill : flgs.entrySet()) {
							   if (debug)System.out.println("setFillFlags: fill:"+fill+", value: "+fill.getValue());
							  String sack = String.valueOf(fill.getKey());
							  if (sack.equals(fillSack)) {
								if(debug) System.out.println("got it...updated");
							  	fill.setValue(flags);
								break;
							  }
						}
					}
				}
				
			}
		}
	}
	
	/**
	 * Reads the cached full flag for one sack id. It gives false when the plugin map is empty, the
	 * player or id is missing, or the per-player map had to be rebuilt on this call.
	 */
	public Boolean getFillSacksInvFull(Player player, String fillSack) {
		boolean full = false;
		if(debug) System.out.println("GETFillSacksInvFull: fillSacksInvFull.size = "+plugin.fillSacksInvFull.size());
		if(plugin.fillSacksInvFull.size() == 0) return false;
		
		if (debug)System.out.println("getFillSacksInvFull: looking for fill/sack: "+fillSack);
		for (Entry<String, Map<Integer, Boolean>> fills : plugin.fillSacksInvFull.entrySet()) {
			String uuid = fills.getKey();
			if(debug) System.out.println("getFillSacksInvFull:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() == null) {
					fills.setValue(setFillSacksInvFull(player));
					break;
				} else {
					Map<Integer, Boolean> invs = fills.getValue();
					for(Entry<Integer, Boolean> fill : invs.entrySet()) {
						   if (debug)System.out.println("getFillSacksInvFull: fill:"+fill+", value: "+fill.getValue());
						  String sack = String.valueOf(fill.getKey());
						  if (sack.equals(fillSack)) {
							  full = fill.getValue();
							  if(debug) System.out.println("got it...");
								break;
						  }
					   }
				}
				
			}
		}
		return full;
	}
	
	/**
	 * Caches whether a sack's inventory is full, adding the id if absent and otherwise updating
	 * it; determineFillSack sets true when a fill-first sack cannot take the item. A null
	 * per-player map is rebuilt and the value is not stored on that call.
	 */
	public void setFillSacksInvFull(Player player, String fillSack, boolean full) {
		if(debug) System.out.println("SETFillSacksInvFull: fillSacksInvFull.size = "+plugin.fillSacksInvFull.size());
		if(plugin.fillSacksInvFull.size() == 0) return;
		
		if (debug)System.out.println("setFillSacksInvFull: looking for fill/sack: "+fillSack);
		for (Entry<String, Map<Integer, Boolean>> fills : plugin.fillSacksInvFull.entrySet()) {
			String uuid = fills.getKey();
			if(debug) System.out.println("setFillFlags:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (debug)System.out.println("setFillsInvFull: fills:"+fills+", value: "+((fills.getValue() != null) ? fills.getValue() : "NULL"));
				if (fills.getValue() == null) {
					fills.setValue(setFillSacksInvFull(player));
					break;
				} else {
					Map<Integer, Boolean> invs = fills.getValue();
					if (debug)System.out.println("setFillsInvFull:  invs: "+invs+", invs.containsKey("+fillSack+"): "+((invs.containsKey(Integer.valueOf(fillSack)) ? "YES" : "NO")));
					if (!invs.containsKey(Integer.valueOf(fillSack))) {
						invs.put(Integer.valueOf(fillSack), full);
						break;
					} else {
						for(Entry<Integer, Boolean> fill : invs.entrySet()) {
							if (debug)System.out.println("setFillsInvFull: fill:"+fill+", value: "+fill.getValue());
							  String sack = String.valueOf(fill.getKey());
							  if (sack.equals(fillSack)) {
								  if (debug)System.out.println("got it...updated to: "+full);
							  	fill.setValue(full);
								break;
							  }
						}
					}
				}
				
			}
		}

	}
	
	/**
	 * Forgets a player's cached sack flags, preferred items, preferred list and full flags; the
	 * fillPlayerInfo nodes are kept.
	 */
	public void removePlayerSystemFillNodes(Player player, String uuid) {
    	if (plugin.fillSackFlags.containsKey(uuid)) plugin.fillSackFlags.remove(uuid);
        if (plugin.fillSackItems.containsKey(uuid)) plugin.fillSackItems.remove(uuid);
        if (plugin.fillSacksPreferred.containsKey(uuid)) plugin.fillSacksPreferred.remove(uuid);
        if (plugin.fillSacksInvFull.containsKey(uuid)) plugin.fillSacksInvFull.remove(uuid);
	}
	
	/**
	 * Removes one sack id from the player's full-flag map. A null UUID key logs a warning and ends
	 * the whole scan.
	 */
	public void removeFillSacksInvFull(Player player, String fillSack) {
		if(debug) System.out.println("REMOVEFillSacksInvFull: fillSacksInvFull.size = "+plugin.fillSacksInvFull.size());
		if(plugin.fillSacksInvFull.size() == 0) return;

		if (debug) System.out.println("REMOVEFillinvFull: looking for fill/sack: "+fillSack);
		for (Entry<String, Map<Integer, Boolean>> fills : plugin.fillSacksInvFull.entrySet()) {
			String uuid = fills.getKey();
			if (uuid == null) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s RemoveFillSacksInvFullNodeUUID(key) was null..", "[Knapsacks]:", ChatColor.stripColor(player.getName())));
				return;
			}
			if(debug) System.out.println("REMOVEFillinvFull:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() != null) {
					Map<Integer, Boolean> invs = fills.getValue();
					if (invs.containsKey(Integer.valueOf(fillSack))) {
						if(debug) System.out.println("REMOVEFillinvFull:-removing: "+fillSack);
						invs.get(fillSack);
						invs.remove(Integer.valueOf(fillSack));
						break;
					}
				}
				
			}
		}
	}
	
	/**
	 * Removes one sack id from the player's flag map. A null UUID key logs a warning and ends the
	 * whole scan.
	 */
	public void removeFillSackFlags(Player player, String fillSack) {
		if(debug) System.out.println("REMOVEFillSackFlags: fillSackFlags.size = "+plugin.fillSackFlags.size());
		if(plugin.fillSackFlags.size() == 0) return;

		if (debug) System.out.println("REMOVEFillFlags: looking for fill/sack: "+fillSack);
		for (Entry<String, Map<Integer, String>> fills : plugin.fillSackFlags.entrySet()) {
			String uuid = fills.getKey();
			if (uuid == null) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s RemoveFillSacksFlagsNodeUUID(key) was null..", "[Knapsacks]:", ChatColor.stripColor(player.getName())));
				return;
			}
			if(debug) System.out.println("REMOVEFillFlags:-uuid: "+uuid);
			if (uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				if (fills.getValue() != null) { 
					Map<Integer, String> flgs = fills.getValue();
					if (flgs.containsKey(Integer.valueOf(fillSack))) {
						if(debug) System.out.println("REMOVEFillFlags:-removing: "+fillSack);
						flgs.get(fillSack);
						flgs.remove(Integer.valueOf(fillSack));
						break;
					}
				}
				
			}
		}
	}
	
	/**
	 * Looks up one boolean node for the player, matching both the UUID text and the node name
	 * ignoring case. It gives false when either is missing, so an unloaded player reads as having
	 * no fills, not storing and filling off.
	 */
	public boolean getFillPlayerNode(Player player, String fillingNode) {
		for(Entry<String, Map<String, Boolean>> players : plugin.fillPlayerInfo.entrySet()) {
			String uuid = players.getKey();
			if(debug) System.out.println("getPlayerNode:-uuid: "+uuid);
			if(uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				Map<String, Boolean> nodes = players.getValue();
				   for(Entry<String, Boolean> node : nodes.entrySet()) {
					    
					   String nodeName = node.getKey();
					   if(nodeName.equalsIgnoreCase(fillingNode)) {
						   if(debug) 
							   System.out.println("getPlayerNode:: node:"+nodeName+", looking: "+fillingNode+", nodesValue: "+node.getValue());
							return node.getValue();
					   } 
				   }
			}
		}
		return false;
	}
	
	/**
	 * Changes an existing node only; a missing player or node is never added, so
	 * setPlayerSystemFillNodes must have run for the value to take effect. A null UUID key logs a
	 * warning and stops.
	 */
	public void setFillPlayerNode(Player player, String fillNode, boolean nodeValue) {
    	largeLoop:
		for(Entry<String, Map<String, Boolean>> players : plugin.fillPlayerInfo.entrySet()) {
			String uuid = players.getKey();
			if(uuid == null) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s fillPlayerInfo Node(%s) Error!", "[Knapsacks]:", ChatColor.stripColor(player.getName()), fillNode));
				break largeLoop;
			}
			if(uuid.equalsIgnoreCase(player.getUniqueId().toString())) {
				Map<String, Boolean> nodes = players.getValue();
				   for(Entry<String, Boolean> node : nodes.entrySet()) {
					   String nodeName = node.getKey();
					   if(nodeName.equalsIgnoreCase(fillNode)) {
						  if(debug) System.out.println("setFillPlayerNode: node:"+nodeName+", setting("+nodeValue+"): "+fillNode+", nodesValue: "+node.getValue());
						   node.setValue(nodeValue);
						   break largeLoop;
					   } 
				   }
			}
		}
	}
	/**
	 * Builds the sack id to preferred-items map from the player's stored chain. As a side effect
	 * it replaces the player's fillSacksPreferred list with the ids that have items. Example:
	 * chain "3, 5" with items only on sack 3 gives 3 mapped to its items, 5 mapped to "", and
	 * preferred [3]. An empty chain returns null and leaves fillSacksPreferred untouched.
	 */
	public Map<Integer, String> setFillSackItems(Player player) {
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString()).replaceAll(" ", "");
		List<Integer> sacksWithPreferredItems = new LinkedList<Integer>();
		String items = "";
		Map<Integer, String> prefItems = new HashMap<Integer, String>();
		if (fills == null || fills.isEmpty()) return null;

		String[] sacks = fills.split(",");
		for (String fill : sacks) {
			items = SackData.instance.getPlayerAutoFillPreferredItems(player.getUniqueId().toString(), "Knapsack~"+fill);
			if(debug) System.out.println("adding to fill: "+fill+", items: "+items);
			prefItems.put(Integer.valueOf(fill), (!items.isEmpty() && items != null) ? items : "");
			if (!items.isEmpty() && items != null) {
				if(debug) System.out.println("adding to preferred-fills: "+fill+", items: "+items);
				sacksWithPreferredItems.add(Integer.valueOf(fill));				
			}
		}
		if(prefItems.size() > 0) 
			plugin.fillSacksPreferred.put(player.getUniqueId().toString(), sacksWithPreferredItems);
		return prefItems;
	}
	
	/**
	 * Builds the sack id to flag-text map from the stored chain, one entry per id with "" for a
	 * sack without flags; an empty chain returns null.
	 */
	public Map<Integer, String> setFillSackFlags(Player player) {
		Map<Integer, String> sackFlags = new HashMap<Integer, String>();
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString()).replaceAll(" ", "");
		String flags = "";
		if (fills == null || fills.isEmpty()) return null;

		String[] sacks = fills.split(",");
		for (String fill : sacks) {
			flags = SackData.instance.getPlayerSackAutoFillFlags(player.getUniqueId().toString(), "Knapsack~"+fill);
			if(debug) System.out.println("adding to fill: "+fill+", flags: "+flags);
			sackFlags.put(Integer.valueOf(fill), (flags.isEmpty()) ? "" : flags);	
		}
		return sackFlags;
	}
	
	/**
	 * Computes the full flag for every sack in the chain by loading each sack's inventory; an
	 * empty chain returns null. inventoryFull is called with a null stack, so the test is not tied
	 * to any item.
	 */
	public Map<Integer, Boolean> setFillSacksInvFull(Player player) {
		Map<Integer, Boolean> sackInvFull = new HashMap<Integer, Boolean>();
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString()).replaceAll(" ", "");
		Inventory sackInv = null;
		boolean invFull = false;
		if (fills == null || fills.isEmpty()) return null;

		String[] sacks = fills.split(",");
		for (String fill : sacks) {
			sackInv = getFillSackInv(player, player.getUniqueId().toString(), "Knapsack~"+fill);
			invFull = InventoryManager.instance.inventoryFull(sackInv, null);
			if(debug) System.out.println("add/update sack: "+fill+", invFull: "+invFull);
			sackInvFull.put(Integer.valueOf(fill), invFull);
			invFull = false;
		}
		return sackInvFull;
	}
	
	/**
	 * Builds the initial node map for a player. FILLING_ON follows whether the stored preferences
	 * contain "-on", and HAS_FILLS whether any chain text is stored; the other nodes take the
	 * passed values.
	 */
	public Map<String, Boolean> setFillPlayerNodes(Player player, boolean hasFillsPerm,
			boolean isStoring, boolean fillFirst, boolean viaMoveEvent, boolean reloaded) {
		Map<String, Boolean> playerFillNodes = new HashMap<String, Boolean>();
		String flags = SackData.instance.getPlayerAutoFillPreferences(player.getUniqueId().toString());
		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		playerFillNodes.put(FillNodes.HAS_PERM.getNode(), hasFillsPerm);
		playerFillNodes.put(FillNodes.FILLING_ON.getNode(), flags.contains("-on"));
		playerFillNodes.put(FillNodes.HAS_FILLS.getNode(), fills.length() > 0);
		playerFillNodes.put(FillNodes.STORING.getNode(), isStoring);
		playerFillNodes.put(FillNodes.VIA_MOVE_EVENT.getNode(), viaMoveEvent);
		playerFillNodes.put(FillNodes.FILL_FIRST.getNode(), fillFirst);
		playerFillNodes.put(FillNodes.PLUGIN_RELOADED.getNode(), reloaded);
    	return playerFillNodes;
    }
	
	/**
	 * Loads a player's fill state, replacing any fillPlayerInfo entry. The sack maps are loaded
	 * only with the auto-fill permission and filling on. Without the permission, the stored
	 * preferences are switched off: empty becomes "-off" and "-on" is replaced by "-off".
	 */
	public void setPlayerSystemFillNodes(Player player) {
		String uuid = player.getUniqueId().toString();
    	boolean hasFillsPerm = plugin.hasPermission(player, Perms.AUTO_FILL.getNode());
    	plugin.fillPlayerInfo.put(uuid, setFillPlayerNodes(player, hasFillsPerm, false, false, false, false));
		if (hasFillsPerm) {
    		if(getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) {
        		plugin.fillSackItems.put(uuid, setFillSackItems(player));
        		plugin.fillSacksInvFull.put(uuid, setFillSacksInvFull(player));
        		plugin.fillSackFlags.put(uuid, setFillSackFlags(player));
    		}
    	} else {
    		// fill perm removed
    		String prefs = SackData.instance.getPlayerAutoFillPreferences(uuid);
			if (prefs.isEmpty()) {
				prefs =  "-off";
			} else if (prefs.contains("-on")) {
				prefs = prefs.replace("-on", "-off");
			}
    		SackData.instance.setPlayerAutoFillPreferences(uuid, prefs);
    		setFillPlayerNode(player, FillNodes.HAS_PERM.getNode(), hasFillsPerm);
    	}
	}
	
	/**
	 * Adds only the entries that are missing and leaves existing state alone. Unlike
	 * setPlayerSystemFillNodes, it loads the sack maps whatever the permission or filling state.
	 * An empty chain stores null values, which the get methods try to rebuild on use.
	 */
	public void checkSetPlayerSystemFillNodes(Player player) {
		String uuid = player.getUniqueId().toString();
		boolean hasFillsPerm = plugin.hasPermission(player, Perms.AUTO_FILL.getNode());
    	if(!plugin.fillPlayerInfo.containsKey(uuid))  plugin.fillPlayerInfo.put(uuid, setFillPlayerNodes(player, hasFillsPerm, false, false, false, false));
    	if(!plugin.fillSackItems.containsKey(uuid)) plugin.fillSackItems.put(uuid, setFillSackItems(player));
    	if(!plugin.fillSacksInvFull.containsKey(uuid)) plugin.fillSacksInvFull.put(uuid, setFillSacksInvFull(player));
    	if(!plugin.fillSackFlags.containsKey(uuid)) plugin.fillSackFlags.put(uuid, setFillSackFlags(player));
	}

	/**
	 * Removes sackId from the stored chain and, for an online player, its cached flags, preferred
	 * items and HAS_FILLS value. Only the first exact text match is removed: "1,2,3" without "2"
	 * becomes "1,3". Nothing changes when the id is absent.
	 */
	public void doFillRemoval(Player player, String uuid, String sackId, boolean isOnline) {
		String fills = SackData.instance.getPlayerAutoFills(uuid);
		List<String> ids = new ArrayList<String>(Arrays.asList(fills.split(",")));
		if (ids.remove(sackId)) {
			fills = String.join(",", ids);
			SackData.instance.setPlayerAutoFills(uuid, fills);
			if (isOnline) {
				removeFillSackFlags(player, sackId);
		    	removeFillSackItems(player, sackId);
		    	setFillPlayerNode(player, FillNodes.HAS_FILLS.getNode(), fills.length() > 0);
			} 
		}
	}
	
	/**
	 * Splits chain text on commas without trimming spaces.
	 */
	public String[] getSacks(String fills) {
		return fills.split(",");
	}
	
	/**
	 * Builds a new Inventory owned by the player, sized and titled from SackData and holding the
	 * saved contents; doAFP writes its changes back with saveKnapsack.
	 */
	public Inventory getFillSackInv(Player player, String uuid, String knapsack) {
		ItemStack[] knapsackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);
		Inventory sackInv = plugin.getServer().createInventory(player, SackData.instance.getKnapsackSize(uuid, knapsack), knapsack);
		sackInv.setContents(knapsackInv);
		return sackInv;
	}
	
	/**
	 * Takes sackId out of the owner's stored chain and cached fill state, applying the cache
	 * changes to the acting player, or to the online owner when they differ. It returns true only
	 * when the id was in the chain and removed. An owner with no chain just has HAS_FILLS set
	 * false, and a null owner UUID does nothing.
	 */
	public boolean doKnapsackAutoFillCleanup(Player player, boolean samePlayer, String sackOwner, int sackId, String playerUUID, String method, boolean wasConsole) {
		boolean cleanedUp = false;
		Player otherPlayer = null;
		if (!samePlayer) {
			otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
		}
		if(debug) System.out.println(method +": player: "+((!samePlayer) ? ((otherPlayer != null) ? otherPlayer.getUniqueId().toString() : "NULL") : player.getUniqueId().toString())+", sackId: "+sackId+", sackOwner: "+sackOwner+", uuid-"+SackData.instance.getSackOwnerUUID(sackOwner));
		if (playerUUID != null) {
			// With potential owner-perm clean up need to ensure owner has auto-fills
			String playerFills = SackData.instance.getPlayerAutoFills(playerUUID);
			if (debug) System.out.println(method+": existing-fills-"+((playerFills == null) ?"NULL" : (playerFills.isEmpty()?"EMPTY" : playerFills)));
			if (playerFills == null || playerFills.isEmpty()) {
				if(debug) System.out.println(method+": player("+ChatColor.stripColor(sackOwner)+") did not have any auto-fills... aborting...");
				if (samePlayer) {
					setFillPlayerNode(player, FillNodes.HAS_FILLS.getNode(), false);
				} else {
					if (otherPlayer != null && otherPlayer.isOnline())
						setFillPlayerNode(otherPlayer, FillNodes.HAS_FILLS.getNode(), false);
				}
			} else {
				// The chain is rebuilt by hand: "1,2,3" without 3 first yields "1,2,", and the
				// trailing comma is trimmed below.
				if (Arrays.asList(playerFills.split(",")).contains(String.valueOf(sackId))) {
					String[] newFills = playerFills.split(",");
					playerFills = "";
					int position = 1;
					for(String nf : newFills) {
						if(!nf.equals(String.valueOf(sackId))) {
							playerFills += nf;
							if (position < newFills.length) playerFills += ",";
						}
						position++;
					}
					// Do the below because, say we have 1,2 fills and we remove 2. Array will look
					// like [1,]
					if(playerFills.startsWith(",")) 
						playerFills = playerFills.substring(1,playerFills.length());
					if(playerFills.endsWith(",")) 
						playerFills = playerFills.substring(0,playerFills.length()-1);
					if(debug) System.out.println(method+": newFills: "+playerFills);
					SackData.instance.setPlayerAutoFills(playerUUID, playerFills);
					cleanedUp = true;
					// owner fill fills clean up
					if (samePlayer) {
						// For the owner themself, the cached flags, items and HAS_FILLS change at
						// once; for another owner, only if that player is online.
						removeFillSackFlags(player, String.valueOf(sackId));
						removeFillSackItems(player, String.valueOf(sackId));
						setFillPlayerNode(player, FillNodes.HAS_FILLS.getNode(), playerFills.length() > 0);
					} else {
						if(otherPlayer != null) { 
							if ( otherPlayer.isOnline()) {
								removeFillSackFlags(otherPlayer, String.valueOf(sackId));
								removeFillSackItems(otherPlayer, String.valueOf(sackId));
								setFillPlayerNode(otherPlayer, FillNodes.HAS_FILLS.getNode(), playerFills.length() > 0);
							}
						} else if(debug) System.out.println(method+": There was a problem doing fills cleanup on: "+ChatColor.stripColor(sackOwner)+"'s auto-fills!");
					}
				} else {
					if(debug)System.out.println(method+": sackId(~"+sackId+") not in player("+ChatColor.stripColor(sackOwner)+") fills... no deLore req'd...");			
				}
			}
			
		} else {
			if(debug) System.out.println(method+": There was a problem finding: "+sackOwner+"'s player info!!");
		}
		return cleanedUp;
	}

	public boolean doRemoveFillLoreFromKnapsack(Player player, ItemStack item, String method) {
    	boolean loreRemoved = false;
    	if (item == null || !item.hasItemMeta()) {
    		System.out.println("Fill-Lore-Remover-via("+method+")- Item: "+((item != null) ? item.getType().name() : "NULL") + ", meta: "+ ((item != null && item.hasItemMeta()) ? "YES" : "NO"));
    		return false;
    	} 
		String msg = "";
		ItemMeta meta = item.getItemMeta();
		String dispName = meta.getDisplayName();
		String knapsack = ChatColor.stripColor(meta.getLore().get(0));
		String sackOwner = ChatColor.stripColor(meta.getLore().get(1));
		String playerUUID = SackData.instance.getSackOwnerUUID(sackOwner); // 100% owner
		boolean isSamePlayer = plugin.sameKnapsackOwners(sackOwner, player);
		boolean loreUpdated = false;
		boolean canDeLore = true;
		int sackId = SackData.instance.getKnapsackId(playerUUID, knapsack);
		// When someone else drops the owner's sack, it stays on the owner's chain and only the
		// message is sent.
		if (method.contains("DROP") && !isSamePlayer) canDeLore = false;
		if (canDeLore && doKnapsackAutoFillCleanup(player, isSamePlayer, sackOwner, sackId, playerUUID, method, false)) {
        	// The lore is rebuilt as name, yellow owner, and a purple SHARED line when the sack
        	// has shares, so any lines past these are dropped.
        	ArrayList<String> lore = new ArrayList<String>();
        	meta.setDisplayName(dispName);
			
			lore.clear();
			lore.add(knapsack);
			lore.add(ChatColor.YELLOW+sackOwner);
			// For items coming out of an Inventory check the item's knapsack for shares activity.
		    if (SackData.instance.getKnapsackHasShares(playerUUID, sackId)) {
		    	lore.add(ChatColor.DARK_PURPLE+"            -SHARED-");
		    }
			meta.setLore(lore);
			item.setItemMeta(meta);
			
			if (SoundEvents.areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.CANTSTACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			
			
			loreUpdated = true;
		}
		
        // Method names other than these three cases leave msg empty.
        switch(method) {
        case "DROP":
        		msg = (isSamePlayer) ? "&aYou Dropped &f"+knapsack+"! &cRemoved&a from Auto-Fills"
					     : "&aYou Dropped &7"+sackOwner+"'s &f"+knapsack
					     +" &a!!";
        		break;
        case "STASH-CHEST":
        		msg = (isSamePlayer) ? "&aStashed &f"+knapsack+" &ainside a Chest. &cRemoved&a from Auto-Fills"
					     : "&aYou Stashed &7"+sackOwner+"'s &f"+knapsack
					     +" &ainside a Chest!!";
        		break;
        		
        case "STASH-SACK":
        		// if owner is the player stashing, state so. Its basically removing the fill itself  from the chain
        		msg = (isSamePlayer) ? "&aStashed &f"+knapsack+" &ainside &7"+plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode())+"&a. &cRemoved&a from Auto-Fills"
        				             : "&aYou Stashed &7"+sackOwner+"'s &f"+knapsack
        				             +" &ainside &7"+plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode())+"&a!!";
        		break;

        } 
        
        // The drop message for another player's sack is sent even though nothing was changed.
        if(loreUpdated || (method.contains("DROP") && !isSamePlayer)) Utils.sendMsg(player,msg);
        if (loreUpdated) loreRemoved = true; 
    	return loreRemoved;
	}
	
	/**
	 * True when the player has no chain or carries every sack in it; each missing sack is reported
	 * by id and the result is then false. The extended config option adds guidance and a sound
	 * after the per-sack lines.
	 */
	public boolean isPlayerHoldingFillChain(Player player) {
		String playerFills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		ItemStack isHolding = null;
		String knapsack = null;
		int cnt = 0;
		String sack;
		boolean notHolding = false;
		boolean extMsg = plugin.getConfig().getBoolean("Config.AutoFill.GameModeChange.ExtendedMsg");

		if (debug) System.out.println("isPlayerHoldingFillChain: existing-fills-"+((playerFills == null) ?"NULL" : (playerFills.isEmpty()?"EMPTY" : playerFills)));
		if (playerFills == null || playerFills.isEmpty()) {
			return true;
		} else {
			String[] fills = playerFills.split(",");
			for(String s : fills ) {
				sack  = s;
				knapsack = "Knapsack~"+sack;
				isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
				if (isHolding == null) {
					if (debug) System.out.println("isPlayerHoldingFillChain: player: "+ChatColor.stripColor(player.getName())+" not carrying Auto-Fill Knapsack~"+sack);
					Utils.sendMsg(player, "&aYour are not carrying &5Knapsack~"+sack);	
					notHolding = true;
					++cnt;
				}
			}
		}
		if (notHolding && extMsg) {
			Utils.sendMsg(player, "&6All your fills are not on your back(carrying). Can not turn Auto-Fill On!");	
			Utils.sendMsg(player, "&6To remove a Knapsack from your Fill-Chain,\nuse: &a/ks fill remove [id]");
			Utils.sendMsg(player, "&f--or-- &6place the Knapsack"+((cnt > 1) ? "s" : "")+" above back into inv.");
			if (SoundEvents.areSoundsEnabled()) {
				Sounds.instance.playSound(player, EventName.CANTCLAIM.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
		} else if (notHolding && !extMsg) {
			Utils.sendMsg(player, "&cCan not Turn Auto-Fills On!");
			
		}
		return (!notHolding) ? true : false;
	}	
	
	/**
	 * Blocks moving a sack that belongs to the player's active chain. A rawSlot at or past the top
	 * inventory's size is a slot in the player's own inventory part of the view, so clicks in the
	 * top inventory are never blocked here. It returns true, with messages, only when the sack's
	 * flags contain "-on", the player owns it and its stored id is in the chain.
	 */
	public boolean isPartOfFillChain(Player player, String knapsack, String sackOwner, int rawSlot) {

    	Inventory inv = player.getOpenInventory().getTopInventory();
        int size = inv.getSize();
    	if (rawSlot >= size && getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode())
    			&& getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()) ){
    		String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
    		String flags = SackData.instance.getPlayerSackAutoFillFlags(player.getUniqueId().toString(), knapsack);
    		// The id shown in the message comes from parsing the name, while the chain test uses
    		// the stored id.
    		int sackId = SackParser.getKnapsackId(knapsack);
    		if (flags.contains("-on") 
    				&& ChatColor.stripColor(player.getName()).equalsIgnoreCase(ChatColor.stripColor(sackOwner)) 
    				&& Arrays.asList(fills.split(",")).contains(String.valueOf(
    						SackData.instance.getKnapsackId(player.getUniqueId().toString(), knapsack)))) {
    			Utils.sendMsg(player, ChatColor.GREEN+"Knapsack is part of Auto-Fills, currently &fOn. &aCan't Move/Stash it!");
    			Utils.sendMsg(player, ChatColor.GREEN+"Turn off the fill (&6/ks fill "+sackId+" -t&a)\n");
    			Utils.sendMsg(player, ChatColor.GREEN+"-or turn off all your fills (&6/ks fill -t&a)");
    			if (SoundEvents.areSoundsEnabled()) {
    				Sounds.instance.playSound(player, EventName.CANTSTASH.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
    			}
    			return true;
    			
    		}
    	}
    	return false;
	}
	public static void setDisp(boolean disp) {
		FillMethods.disp = disp;
	}
	public static void setLastItem(ItemStack lastItem) {
		FillMethods.lastItem = lastItem;
	}
	public static void setLastFillSack(String lastSack) {
		lastFillSack = lastSack;
	}
	public static boolean isDisp() {
		return disp;
	}
	public static ItemStack getLastItem() {
		return lastItem;
	}
	/**
	 * Returns "" for a null field, so callers can compare the result without a null check.
	 */
	public String getLastFillSack() {
		return lastFillSack == null ? "" : lastFillSack;
	}
	
	
	
}

/*
 * Handles item pickups at MONITOR priority: knapsack items are checked for whether the player may
 * carry them, and other items may be routed into a knapsack by auto-fill instead of the inventory.
 * Per-player flags read and written through FillMethods (HAS_FILLS, FILLING_ON, STORING,
 * FILL_FIRST, VIA_MOVE_EVENT) choose the path. determineFillSack picks the target sack, then doAFP
 * stores the item. On a successful store the ground item is removed and the flags are reset. On a
 * failed store the cancellation is undone so the normal pickup proceeds.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.items.Vehicles;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;

public class KSPlayerPickupItem extends Utils implements Listener 
{
	/**
	 * Holds the sack chosen by determineFillSack for the current event; it is an instance field
	 * shared by all events this listener handles.
	 */
	private String fsfSack;
	
	public KSPlayerPickupItem(Knapsacks plugin)
	{
		super(plugin);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public PlayerPickupItemEvent onPlayerPickupItemEvent(PlayerPickupItemEvent event) {
	    Player player = event.getPlayer();
	    // A pickup already cancelled elsewhere is left alone.
	    if (event.isCancelled()) return event;
	    boolean isKnapsack = false;
	    ItemStack stack = null;
	    // Reset on every call so a sack chosen for an earlier pickup is never reused for this one.
	    fsfSack = "";
	    
	    if (event.getItem() != null) stack = event.getItem().getItemStack();
	    
	    // Counts as a knapsack only when both the material and the lore match; a null stack yields
	    // false.
	    isKnapsack = (stack != null)
					? (SackItems.isItemOfMaterialKnapsack(stack.getType())  &&
							SackMethods.instance.hasKnapsackLore(player, stack)) : false;
					
	    if (isKnapsack) {
			// Cancelling and also removing the dropped entity means a withered knapsack neither
			// enters the inventory nor stays on the ground.
			if (!SackMethods.instance.canPlayerPickupKnapsack(player, stack)) {
				sendMsg(player, "&dThat Knapsack is too withered to pick up!");
				event.setCancelled(true);
			    event.getItem().remove();
			}
			
			// auto-fill disallowed if Inventory FULL WHILE grabbing a Knapsack...
			if (!event.isCancelled() && plugin.autoFillEnabled() && player.getInventory().firstEmpty() == -1
					&& FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode()) 
					&& FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) {
				// Only a warning: the knapsack pickup itself is not cancelled here.
				sendMsg(player, "&dKnapsacks can not be auto-filled! Make some space!!!");
			}

			// Knapsack items always return here, so they never reach the auto-fill logic below.
			return event;
	    }
	    
	    // ----- start of Item auto-fill into knapsack/s on player-pickup-item
		if (!plugin.autoFillEnabled() || !SystemMethods.instance.hasFillPerms(player) || stack == null) return event;

		final Entity vehicle = event.getPlayer().getVehicle();
		final String fills = SackData.instance.getPlayerAutoFills(player.getUniqueId().toString());
		String msg = "";
		boolean noMsg = false;
		
		if (Knapsacks.debug) System.out.println("----------------- J U S T - I N ------------------------");
		
		if (Knapsacks.debug) {
			System.out.println("PU: player: " + ChatColor.stripColor(player.getName())
			+ ", chain: " + ((!fills.isEmpty() && fills != null) ? fills : "NONE")
			+ ", fillOn: " + FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())
			+ ", storing: " + FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()));
		}
		
		// Both HAS_FILLS and FILLING_ON must be set; otherwise control skips to the end and the
		// pickup proceeds untouched.
		if (FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_FILLS.getNode())
				&& FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())) {
			
			// -- item can stack onto a non-full stack in the player's inventory...
			if (SackMethods.instance.stackNotFull(player.getInventory(), stack)) {
				if (Knapsacks.debug) System.out.println("PICKUP: player: " + ChatColor.stripColor(player.getName()) + "--has same item in Pl. Inv., not maxed... NOT STORING IN SACK....");
				
				// Clearing FILL_FIRST and STORING lets the item merge into the existing partial
				// stack by the normal pickup instead of going to a sack.
				FillMethods.instance.setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), false);
				FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
				boolean showItem = true;
				
				msg = "&fItem in";

				// The message names a SackMode knapsack when the player's interface SACK node is
				// on, else the inventory.
				if (Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode())) {
					msg += " SackMode Knapsack ";
				} else {
					msg += " Inventory ";
				}
				
				msg += "Grabbing: &7";
				if (!noMsg) FillMethods.instance.doItemMsg(player, msg, stack, showItem, false);
				
				return event;
				
			// --- auto-fill disallowed riding vehicle...
			} else if (vehicle != null && !Vehicles.isRidingVehcile(player, vehicle)) {
				if (Knapsacks.debug) System.out.println("PU: No Filling while riding: " + vehicle.getType().name());
				
				FillMethods.instance.setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), false);
				FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
				
				msg = "&aNot allowed to Fill riding &3" + vehicle.getType().name() + " &awith: &f";
				if (!noMsg) FillMethods.instance.doItemMsg(player, msg, stack, true, false);
				// The whole pickup is cancelled, so the item stays on the ground while riding that
				// vehicle.
				event.setCancelled(true);
				
				return event;

			// --- no pickup while flying or sprinting, unless realism allows it
			} else if ((!plugin.REALISM_FLYING && player.isFlying()) || (!plugin.REALISM_SPRINTING && player.isSprinting())) {
				event.setCancelled(true);
				return event;
				
			// --- allowed to auto-fill...
			} else {
				if (Knapsacks.debug) System.out.println("PU: (pref sackId: TO-DETERMINE) ---   ff:" + FillMethods.instance.getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode()) + ", st:"
						+ FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()) + ", it:" + stack.getType().name());
				
				// A result containing "NOTHING" or "ABORT" means no usable sack, and the substring
				// checks below then skip all storing.
				fsfSack = FillMethods.instance.determineFillSack(player, stack);
				
				if (Knapsacks.debug) System.out.println("PU: (fsfSack: " + fsfSack + ")   --   ff:" + FillMethods.instance.getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode()) + ", st:"
						+ FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()) + ", fsfSack:" + fsfSack + ", it:" + stack.getType().name());
				
				if (Knapsacks.debug) System.out.println("PU: ff:" + FillMethods.instance.getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode()) + ", st:"
						+ FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()) + ", fsfSack:" + fsfSack + ", it:" + stack.getType().name());
			}
			
			// do the actual auto-filling since we are allowed to place an item...
			if (!fsfSack.contains("NOTHING") && !fsfSack.contains("ABORT")) {
				// Only starts a store when none is in progress. While STORING is still set, the
				// else-branch cancels further pickups.
				if (!FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode())) {
					if (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode())) {

						// Cancelling before doAFP keeps the item out of the inventory while it is
						// being placed in the sack.
						event.setCancelled(true); 													// cancel puEvent, stick to inventory first...
						
						FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), true);
						
						// On success the ground entity is removed so the item is not duplicated,
						// and STORING, FILL_FIRST and VIA_MOVE_EVENT are cleared for the next
						// pickup.
						if (FillMethods.instance.doAFP(player, fsfSack, stack, false)) { 			// add to sack
							event.getItem().remove();
							
							FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
							FillMethods.instance.setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), false);
							FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
						} else {
							if (Knapsacks.debug) System.out.println("uncancelling puEvent(top-fillFirst section)");
							// A failed store reverts to a normal pickup so the item is not lost.
							event.setCancelled(false);
						}
					} else {																		// when fill_first is false, we are top filling
						// Top filling has three cases. With a free slot and stackNotFull true,
						// STORING is set and the pickup proceeds. With a full inventory and
						// stackNotFull true, STORING is cleared and the pickup proceeds. With a
						// full inventory and stackNotFull false, the item goes to the sack. A free
						// slot with stackNotFull false matches none of these and leaves a plain
						// pickup.
						if (player.getInventory().firstEmpty() >= 0 && SackMethods.instance.stackNotFull(player.getInventory(), stack)) {

							FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), true); 	// allows msgInventory to fill partial...
						} else if (player.getInventory().firstEmpty() == -1
								&& SackMethods.instance.stackNotFull(player.getInventory(), stack)) {

							FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false); 		// allows stacking off...
						} else if (player.getInventory().firstEmpty() == -1
								&& !SackMethods.instance.stackNotFull(player.getInventory(), stack)) {

							event.setCancelled(true); 													// CANCEL puEvent, inventory is full so store in sack...
							
							FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), true);
							
							if (FillMethods.instance.doAFP(player, fsfSack, stack, false)) {
								event.getItem().remove();
								
								FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
								FillMethods.instance.setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), false);
								FillMethods.instance.setFillPlayerNode(player, FillNodes.VIA_MOVE_EVENT.getNode(), false);
							} else {
								if (Knapsacks.debug) System.out.println("uncancelling puEvent(bottom-player-inv=-1 section)");
								event.setCancelled(false);
							}
						}
					}
					
					if (Knapsacks.debug) System.out.println("PU: ff:" + FillMethods.instance.getFillPlayerNode(player, FillNodes.FILL_FIRST.getNode()) + ", st:"
							+ FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode()) + ", fsfSack:" + fsfSack + ", it:" + stack.getType().name());
				} else if (FillMethods.instance.getFillPlayerNode(player, FillNodes.STORING.getNode())) {
					event.setCancelled(true); 														// cancel puEvent, stick to inventory first...
				}
			}
		}
		
		if (Knapsacks.debug) System.out.println("-------------------B O T T O M----------------------------");

		return event;
	}
}

/*
 * When an inventory whose title contains "Knapsack" closes, this reads the open sack's id, owner
 * and size from the player's GUI nodes and gathers its contents. In sack mode the sack-mode
 * routine collects them; otherwise they come from the closed inventory, with stashed sacks moved
 * to the end. The contents are then saved under the owner's UUID. Outside sack mode it also stamps
 * the date, may regenerate tasks for an expired sack, updates the auto-fill full flag and reports
 * stashes. Closing a chest or ender chest only reports stashes. Every close resets the four GUI
 * nodes and removes the player's stashing entry.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class KSPlayerInventoryClose extends Utils implements Listener {

	public KSPlayerInventoryClose(Knapsacks plugin) {
		super(plugin);
	}

	/**
	 * MONITOR priority runs after every other listener for the close.
	 */
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerCloseEvent(InventoryCloseEvent event) {
		
		Player player = (Player) event.getPlayer();
		SystemMethods.instance.hasFillPerms(player);
		String playerUUID = player.getUniqueId().toString();
		
		// The match is a substring test, so any inventory title containing "Knapsack" takes this
		// path.
		if (event.getInventory().getTitle().contains("Knapsack")) {
			
			Boolean isExpired = false;
			String knapsack = null;
			String knapsackOwner = null;
			String uuidOwner = null;
			
			String openId = plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
			// An id containing "~" is parsed into the sack name; any other id is used as-is.
			knapsack = (openId.contains("~")) ? SackParser.getKnapsack(openId) : openId;
			knapsackOwner = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());
			
			if (player.isDead()) {
							
				player.setItemInHand(null);
				sendMsg(plugin.getConfig().getString("NotificationServices.Events.SackOpenDeathMsg").replaceAll("%player%", ChatColor.stripColor(player.getName())));
			}
			
			// When the closer is not the owner, the owner's UUID comes from the sack database by
			// name; otherwise it comes from the plugin's own UUID lookup.
			String perUUID = !plugin.sameKnapsackOwners(knapsackOwner, player) ? SackData.instance.getSackOwnerUUID(knapsackOwner) : plugin.getUUID(knapsackOwner).toString();			
			uuidOwner = perUUID;			
			// The node must hold a number set when the sack was opened; Integer.valueOf throws
			// NumberFormatException on anything else.
			int openSize = Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode()));			
			boolean isInSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode()); // gets sack mode status			
			ItemStack[] invArray;			
			
			if (Knapsacks.debug) {
				System.out.println("INV_CLOSE: pl: " + ChatColor.stripColor(player.getName()) 
						+ ", openId: " + openId
						+ ", knapsackOwner: " + knapsackOwner
						+ ", knapsack: " + knapsack);
			}
			
			if (Knapsacks.debug) {
				System.out.println("INV_CLOSE: sackMode: " + isInSackMode
						+ ", openSize: " + openSize);
			}
			
			Inventory inv = null;
			invArray = new ItemStack[openSize]; // size of inventory
			
			if (isInSackMode) { // are in interface mode A.K.A sack mode
				
				ItemStack[] playerSackInv = player.getInventory().getContents();
				// In sack mode the contents are built from the player's own inventory, not from
				// the closed view.
				invArray = InventoryManager.instance.doKnapsackCloseWhileInSackMode(player, playerSackInv, openSize, knapsack, event.getInventory());			
			}
			else if (!isInSackMode) /* is not using the interface */{

				inv = event.getInventory(); // get contents of the inventory being closed
				invArray = inv.getContents();  

				// The stashed sacks found among the contents are moved to the end of the array
				// only when there is at least one.
				ItemStack[] stashedSacks = InventoryManager.instance.getKnapsackStashedSackOfInvSack(player, knapsack, invArray);

				if (stashedSacks.length > 0) 
					invArray = InventoryManager.instance.relocateStashesToSackEnd(player, knapsack, knapsackOwner, invArray, stashedSacks);				
			}
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.SACKCLOSE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						
			// save knapsack data
			SackData.instance.saveKnapsack(uuidOwner, knapsack, openSize, SackMethods.instance.newInventoryCollection(invArray, openSize));

			if (!isInSackMode) {
				
				// Expiry is checked only when the closer owns the sack and expiry notifications
				// are on.
				if (playerUUID.equalsIgnoreCase(uuidOwner) && NotificationServices.getEventExpiryEnabled())
					isExpired = SackMethods.instance.isKnapsackExpired(player, playerUUID, knapsack);
				
				// The expiry check above runs before this date is written.
				SackData.instance.setKnapsackDate(uuidOwner, knapsack, Utils.formatDate());
				
				if (isExpired) {
					SystemMethods.instance.doPlayerTasksRegen(player, uuidOwner);
				}
				if (plugin.hasPermission(player, Perms.AUTO_FILL.getNode())) {
					
					// inv is the closed inventory here, because this runs only outside sack mode,
					// where inv was assigned.
					boolean invFull = InventoryManager.instance.inventoryFull(inv, null);
					FillMethods.instance.setFillSacksInvFull(player, String.valueOf(SackData.instance.getKnapsackId(uuidOwner, knapsack)), invFull);
				}				
				// stash list shows when a knapsack is closed
				SackMethods.instance.wasStashPerformed(player, event.getView().getTopInventory(), event.getView().getBottomInventory());
			}
		} else if (event.getInventory().getType() == InventoryType.CHEST || event.getInventory().getType() == InventoryType.ENDER_CHEST) {
			
			// stash list shows when closing a chest		
			SackMethods.instance.wasStashPerformed(player, event.getView().getTopInventory(), event.getView().getBottomInventory());
		}
		plugin.setGuiNode(player, GUInodes.OPEN_ID.getNode(), null);
		plugin.setGuiNode(player, GUInodes.OPEN_OWNER.getNode(), null);
		// The size is reset to "0" rather than null, so it still parses as a number.
		plugin.setGuiNode(player, GUInodes.OPEN_SIZE.getNode(), "0");
		plugin.setGuiNode(player, GUInodes.INV_OPEN_LOC.getNode(), null);
		
		try {
			
			// A NullPointerException from either call is caught and ignored, and the handler ends
			// quietly.
			plugin.stashingMatrix.remove(playerUUID);
			player.getInventory().getViewers().clear();
			
		} catch (NullPointerException ex) {
			ex.getStackTrace();
			ex.getMessage();
		}
	}	
}

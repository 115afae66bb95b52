/*
 * Listens for inventory clicks and cancels any that break the knapsack rules, so that knapsack
 * items and open knapsack views can only be changed in allowed ways. The handler first reads
 * shared state: the open sack's id, owner and size from the player's GUI nodes, and the sack-mode
 * sack id and size from SackData. It then runs its checks in a fixed order: creative mode, hotbar
 * swap, world checks, sack-mode slot rules, then either the knapsack-item rules or the open-sack
 * rules for ordinary items. A check that refuses cancels the event and returns, usually with a
 * sound or message. A bare return lets the click through without running the later checks.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.items.Anvils;
import me.caltato.knapsacks.items.Chests;
import me.caltato.knapsacks.items.Workbenches;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.managers.WorldManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;

/**
 * The constructor passes the plugin to Utils, which supplies the plugin field and sendMsg used
 * throughout the handler.
 */
public class KSPlayerClick extends Utils  implements Listener {
public KSPlayerClick(Knapsacks plugin) {
	super(plugin);
}

/**
 * LOW priority makes this run before NORMAL and higher handlers, so later listeners see the
 * cancellation it sets.
 */
@EventHandler(priority = EventPriority.LOW)
public void onPlayerClickEvent(InventoryClickEvent event) throws Exception {
	Player player = (Player) event.getWhoClicked();
	ClickType click = event.getClick();
	ItemStack clickedItem = event.getCurrentItem();
	ItemStack cursorItem = event.getCursor();
	boolean rightClick = event.getClick().isRightClick();
	boolean shiftClick = click.isShiftClick();
	int eventInvSize = event.getInventory().getSize();
	// Bukkit reports -1 here when the click was not a number-key hotbar swap.
	int hotBarBut = event.getHotbarButton();
	// rawSlot counts the top inventory first and then the player's own inventory, so rawSlot >=
	// top size means the click landed in the player's inventory; slot is the index within
	// whichever inventory was clicked.
	int rawSlot = event.getRawSlot();
	int slot = event.getSlot();
	
	boolean hasKnapsackLore = false;
	boolean hasMeta = false;

	boolean isInSackMode = Interface.getPlayerIntMode(player,  Interface.Node.SACK.getNode());
	boolean cr=false;
	// Marker searched for in display names to tell crafted sacks from owned ones.
	String crafted="Crafted Knapsack<";
	String openOwner="", sackOwner="", openId="", openSize="";
	
	int size = 0;
	int sackModeSize = 0;
	int sackModeSackId = 0;
	
	// Both the current item and the cursor must be non-null for any rule to apply; otherwise the
	// click is only logged.
	if (clickedItem != null && cursorItem != null) {
		if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
		if (Knapsacks.debug) System.out.println("CLICK-IN: player: " + ChatColor.stripColor(player.getName()) + ", click: " + clickedItem + ", cursor: " + cursorItem);
		if (Knapsacks.debug) System.out.println("slot: " + slot + ", rawSlot: " + rawSlot + ", eventInvSize: " + event.getInventory().getSize());
		if (Knapsacks.debug) System.out.println("action: " + event.getAction()+ ", click: " + event.getClick());

		// These GUI nodes describe the knapsack the player has open; the later checks treat a null
		// openId or openOwner as no open sack.
		openId = plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode());
		openOwner = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());
		openSize = plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode());
		
		hasKnapsackLore = SackMethods.instance.hasKnapsackLore( player, clickedItem );
		hasMeta = clickedItem.hasItemMeta();
		sackModeSackId = SackData.instance.getSackSwapSackIdByPlayer( player.getUniqueId().toString() );
		// The size key is built from the sack-mode id, e.g. id 3 looks up "Knapsack~3" for this
		// player's UUID.
		sackModeSize = SackData.instance.getKnapsackSize( player.getUniqueId().toString(), "Knapsack~" + String.valueOf(sackModeSackId) );
		
		if ( hasKnapsackLore && (player.getGameMode() == GameMode.CREATIVE)) {	
			if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			sendMsg(player, "&cCan't while in Creative Mode");
			event.setCancelled(true);
			return;
		}
		
		// Placing a whole stack at or past the open sack's size (openSize "27", rawSlot 30) lands
		// outside the sack's slots, so the handler stops without cancelling.
		if ( event.getAction() == InventoryAction.PLACE_ALL ) {
			if( openSize != null && ! openSize.isEmpty() && rawSlot >= Integer.valueOf( openSize )) {
				return;
			}
		}
	
		if ( ! InventoryManager.instance.isHotBarSwapAllowed( player, hotBarBut, openId, event.getInventory().getSize())) {
			event.setCancelled(true);
			if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return;
		}
		
		// World checks apply to left clicks only; GLOBAL is tried before SACKS, and the tag passed
		// to cancelOutOfInv tells which one failed.
		if ( !rightClick ) {
			// A non-blank openSize is used if positive, a non-positive one falls back to 5, and a
			// null or blank one uses the top inventory size: "0" gives 5, "" gives the top size.
			size = ( openSize != null && ! openSize.isEmpty() ) ? ((Integer.valueOf(openSize)) > 0 ? Integer.valueOf(openSize) : 5) : event.getInventory().getSize();

			if ( WorldManager.instance.failedWorldChecks( player, size, "GLOBAL" )) {
				WorldManager.instance.cancelOutOfInv(player, size, "", event);
				event.setCancelled(true);
				return;
			}
			else if ( WorldManager.instance.failedWorldChecks( player, size, "SACKS" )) {
				WorldManager.instance.cancelOutOfInv(player, size, "size", event);
				event.setCancelled(true);
				return;
			}
		}
			
		if ( isInSackMode ) {
			if ( rightClick ) {
				if ( hasKnapsackLore ) {
					// In sack mode, right-clicking a knapsack while a sack is open is refused
					// outright.
					if ( openId != null ) event.setCancelled(true);
					// With no sack open, only the sack-mode sack may be right-clicked: its first
					// lore line, with colours stripped, must equal e.g. "Knapsack~3" when
					// sackModeSackId is 3.
					if ( ! event.isCancelled() && openId == null 
						&& ! ChatColor.stripColor( clickedItem.getItemMeta().getLore().get(0) ).equalsIgnoreCase("Knapsack~" + String.valueOf(sackModeSackId))) {
						event.setCancelled(true);
					}
				}
			}
			
			if ( ! event.isCancelled() ) {
				if ( hasMeta && (clickedItem.getItemMeta().getDisplayName() != null)) {
					// Interface filler panes are matched by stripped display name,
					// case-insensitively, and cannot be picked up.
					if( ChatColor.stripColor(clickedItem.getItemMeta().getDisplayName()).equalsIgnoreCase(plugin.getInterfaceFillerDisplay())) {
						event.setCancelled(true);
					}
				}
				else {
					// Items with no meta or no display name reach this branch, and the size is
					// reset to the top inventory size for the slot and blacklist checks.
					size = event.getInventory().getSize();
					// is the slot below the sackmode knapsack size? in order to prevent locked slots!
					event.setCancelled( ! SackLinkMethods.instance.isSackModeSlotClickable( size, sackModeSize, slot, rawSlot, openId ));
					
					// The blacklist check runs even if the slot check just cancelled; a hit
					// returns with its own sound, so the shared sound below does not also play.
					boolean isGlobalBlacklisted = SackMethods.instance.isBlacklistedItem( plugin.BLACK_LIST_GLOBAL , clickedItem, size );
					boolean isSackBlacklisted = SackMethods.instance.isBlacklistedItem( plugin.BLACK_LIST_SACKS , clickedItem, size );

					if ( isSackBlacklisted || isGlobalBlacklisted ) {					
						sendMsg(player, ChatColor.RED + "Item is black listed for Knapsacks");
						if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.BLACKLISTED.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						event.setCancelled(true);
						return;
					}
				}
			}
		}
			
		// Any cancellation that reaches here, including one already on the event before this
		// handler, plays the invalid sound and ends handling.
		if ( event.isCancelled() ) {			
			if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return;
		}

		// Knapsacks
		if ( SackItems.isItemOfMaterialKnapsack( clickedItem.getType() ) && hasKnapsackLore ) {			
			String dispName = clickedItem.getItemMeta().getDisplayName();
			// The first lore line holds the sack key, e.g. "Knapsack~3".
			String knapsack = clickedItem.getItemMeta().getLore().get(0);
			
			if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
			if (Knapsacks.debug) System.out.println("SACK_CLICK: pl: " + ChatColor.stripColor( player.getName() ) + ", sack: " + knapsack + ", disp: " + dispName);
							
			// Parsed from the display name; used only for the workbench rule below.
			int craftSize = SackParser.getCraftedSize( dispName );
							
			// A second lore line names the owner, and the size is read through the owner's UUID;
			// without it the sack counts as unowned, with owner "Crafted " and size 0.
			if ( clickedItem.getItemMeta().getLore().size() > 1) {
				sackOwner = ChatColor.stripColor( clickedItem.getItemMeta().getLore().get(1) );
				size = SackData.instance.getKnapsackSize( SackData.instance.getSackOwnerUUID( sackOwner ), knapsack );
			}
			else {
				sackOwner = "Crafted ";
				size=0;
			}

			cr = dispName.contains( crafted );
			// Shift-clicking is allowed only for crafted sacks outside sack mode; the message is
			// sent only outside sack mode.
			if ( shiftClick ) {
				if (( ! cr ) || isInSackMode) {
					if ( ! isInSackMode ) sendMsg(player, ChatColor.RED + "No Shift-Clicking Owned Knapsacks!");
					event.setCancelled(true);
					return;
				}
			}

			// If not crafted and sack owner does not have a knapsack
			if( ( ! cr) && ! SackData.instance.knapsackExist( SackData.instance.getSackOwnerUUID(sackOwner), knapsack ) ) {
				if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				if (Knapsacks.debug) System.out.println("sackOwner: " + sackOwner + "\n" + "-----------------------------------------------------");
				event.setCancelled(true);
				return;
			}
							
			// Without the touch permission, only a player whose name matches the sack owner may
			// click it; "Crafted " does not match a player name, so crafted sacks are refused too.
			if( ! plugin.hasPermission(player, Perms.TOUCH.getNode())) {
				if ( ! sackOwner.equalsIgnoreCase(player.getName()) ) {				
					event.setCancelled(true);
					sendMsg(player, ChatColor.RED + "Your not allowed to touch Knapsacks!");
					if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					return;
				}
			}
							
			// player clicks a slot that is part of their fill chain
			if ( ! rightClick && ! cr 
				&& ( event.getInventory().getType() != InventoryType.CRAFTING) && ( event.getInventory().getType() != InventoryType.ANVIL )
				&& FillMethods.instance.isPartOfFillChain( player, knapsack, sackOwner, rawSlot )) {
				
				event.setCancelled(true);
				return;
			}  
			
			// In sack mode, crafted sacks in the top inventory follow the move and drag rules,
			// while owned sacks left-clicked there are refused.
			if( isInSackMode ) {
				if ( cr && ( rawSlot < eventInvSize )) {
					
					// crafted (in interface sack bottom) clicked, check for move/drag rules!				
					boolean canClick = SackMethods.instance.isKnapsackClickable( player, rightClick, cr, sackOwner, knapsack, rawSlot, eventInvSize, event.getInventory().getType() ); 
					event.setCancelled( ! canClick );
				}
				else if ( ! rightClick && ! cr && ( rawSlot < eventInvSize )) {
					event.setCancelled( true );	
				}
							
				if ( event.isCancelled() ) {
					if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					return;
				}
			}
			
			// not allowed to stash crafted knapsacks
			if( ! plugin.allowCraftStashing() ) {
				if( cr && ( event.getInventory().getSize() == 5 )) {
					return;
				}
			}
									
			// Container names are normalised by dropping underscores and upper-casing, e.g.
			// ENDER_CHEST becomes ENDERCHEST, before the no-stash lookup.
			if (Knapsacks.debug) System.out.println("opened container: " + event.getInventory().getType().name().replace("_", "").toUpperCase());
			// The container rules apply only when a no-stash list exists and the click is in the
			// player's own inventory.
			if(plugin.nonStashingContainers.size() > 0
				&& rawSlot >= eventInvSize ) {
				
				boolean isNoStashContainer = plugin.getNoStashContainerStatus( event.getInventory().getType().name().replace("_", "").toUpperCase());
				if(isNoStashContainer) {		
					if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					sendMsg(player, "&cRestricted Knapsack Stashing Container!");
					event.setCancelled(true);
					return;
				}
				
				// check for craftables 
				if ( (event.getInventory().getType() == InventoryType.WORKBENCH) || (event.getInventory().getType() == InventoryType.ANVIL)) {
					if ( rawSlot < event.getInventory().getSize() ) {
						return;
					}
					else if (( ! rightClick ) && isInSackMode ) {
						event.setCancelled(true);
						return;
									
					}
				}
			}
						
			// Outside sack mode, the general clickability rule decides; in sack mode it was
			// already applied above for crafted sacks.
			if( ( ! isInSackMode )
				&& ! SackMethods.instance.isKnapsackClickable( player, rightClick, cr, sackOwner, knapsack, rawSlot, eventInvSize, event.getInventory().getType())) {
				event.setCancelled(true);
				return;
			}
						
			// Right-clicking an owned sack opens it only when isRightClickable allows it for this
			// player and event.
			if ((rightClick) && ! cr && plugin.ALLOW_OPEN_ON_RIGHT_CLICK) {
				if( ! SackMethods.instance.isRightClickable( player, event )) { 
					event.setCancelled(true);
					return;
				}
			}
			
			if ( openId != null && openOwner != null && ( ! event.isCancelled() )) {
				// Left clicks inside the open sack's own slots (openSize 27, rawSlot 10) pass
				// without the ownership checks.
				if( ( rawSlot < Integer.valueOf( openSize )) && ! rightClick ) {
					return;
				}
								
				boolean isSamePlayer = plugin.sameKnapsackOwners(sackOwner, player);
				if ( Knapsacks.debug ) System.out.println("SACK_IS_OPEN: openId: " + openId + ", sackOwner: " + sackOwner + ", openOwner: " + openOwner + ", player: " + ChatColor.stripColor(player.getName()));
						
				// Outside sack mode, an owned sack belonging to the open sack's owner, clicked by
				// someone else, is handed to clickIsOtherPlayerSack to decide.
				if( ( ! isInSackMode ) && ( ! cr ) && ( ! isSamePlayer ) && sackOwner.equalsIgnoreCase(openOwner)) {
					if ( SackMethods.instance.clickIsOtherPlayerSack( player, sackOwner )) {	
						// prevent player touching open sack while underneath
						event.setCancelled(true);
						return;
					}
				}
				else if( isInSackMode && ( ! cr ) && ( ! isSamePlayer )) {
					if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					event.setCancelled(true); 
					// prevent player dropping item into open sack
					return;
				}
			}
								
			// Outside sack mode, crafted sacks and those keyed "Knapsack~" face container rules:
			// anvils check owner and size, then the slot action; workbenches check the crafted
			// size and key; chests check the owner.
			if( ( ! isInSackMode ) && ( cr || knapsack.contains("Knapsack~") ) && ( ! event.isCancelled() )) {
				// prevent working with sack bottom having Display_name
				boolean hasdn = clickedItem.getItemMeta().hasDisplayName();
								
				if ( hasdn || hasKnapsackLore ) {
					if( event.getInventory().getType() == InventoryType.ANVIL ) {
								
						if ( Anvils.NoAnvilUse( player, sackOwner, size )) {
							event.setCancelled(true);
							return;
						}
						else if( Anvils.isBadAnvilSlotAction( player, event )) {
							event.setCancelled(true);
							return;
						}
					}
					else if( event.getInventory().getType() == InventoryType.WORKBENCH ) {
								
						if( Workbenches.NoWorkbenchUse( player, sackOwner, craftSize, knapsack )) {
							event.setCancelled(true);
							if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.NOWORKBENCH.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
							return;
						}
					}		
					else if( event.getInventory().getType() == InventoryType.CHEST ) {
						if( Chests.NoChestUse( player, sackOwner ) ) {
							event.setCancelled(true);
							return;
						}
					}
				}
			}
						
			else if( ( isInSackMode ) && ( ! cr ) && ( ! event.isCancelled() )) {
				if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				sendMsg(player, ChatColor.GREEN + "Can not MOVE Knapsacks while in SackMode!");
								
				event.setCancelled( true );
				return;
			}
		}
		
		else if( ( openId != null ) 
			&& ( openOwner != null ) 
			&& ( ! event.isCancelled() )) {
						
			sackOwner  = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());
			
			if (Knapsacks.debug) System.out.println("click: sackOwner: " + sackOwner 
												+ "clickedItem: " + clickedItem 
												+ ", cursorItem: " + event.getCursor()
												);
			boolean blacklisted = false;
			String msg=null;
			
			// Only non-air items at or past the open size, i.e. on the player's side, are checked;
			// the global list uses size 0 and the sack list uses the open size, and if both match,
			// the later sack message is the one sent.
			if( ( rawSlot >= Integer.valueOf( openSize ) ) && ( ! ( clickedItem.getType() == Material.AIR ))) {
				if ( SackMethods.instance.isBlacklistedItem( plugin.BLACK_LIST_GLOBAL , event.getCurrentItem(), 0) ) {
					msg = ChatColor.RED + "Server-wide black listed Item.";
					blacklisted = true;
				}
				if ( SackMethods.instance.isBlacklistedItem( plugin.BLACK_LIST_SACKS, event.getCurrentItem(), Integer.valueOf(openSize) ) ) {
					msg = ChatColor.RED + "Item is black listed from that size Knapsack";
					blacklisted = true;
				}
							
				if ( blacklisted ) {
					event.setCancelled(true);
					sendMsg(player, msg);
					if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.BLACKLISTED.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					return;
				}
			}
					
			boolean isSamePlayer = plugin.sameKnapsackOwners( sackOwner, player );
					
			// Outside sack mode, another player's open sack is guarded by clickIsOtherPlayerSack,
			// and only for items without knapsack lore; in sack mode, clicks in another player's
			// sack are refused.
			if( ( ! isInSackMode ) && ( ! cr ) && ( ! isSamePlayer )) {
				if ( ( ! hasKnapsackLore ) && SackMethods.instance.clickIsOtherPlayerSack( player, sackOwner )) {
					// prevent player picking up item from open sack
					event.setCancelled(true); 
					return;
				}
			}
			else if( ( isInSackMode ) && ( ! cr ) && ( ! isSamePlayer )) {
				if ( SoundEvents.areSoundsEnabled() ) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				event.setCancelled( true ); 
				return;
			}
		}
		else if( event.getCurrentItem().getType() == Material.AIR && ! rightClick ) {	
			if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
			if (Knapsacks.debug) System.out.println("CLICK: AIR-(" + event.getInventory().getType() + ")-rawSlot_: " + rawSlot + ", slot: " + event.getSlot());			
			if (Knapsacks.debug) System.out.println("CLICK: clicked: " + clickedItem.getType().name() + ", cursor: " + cursorItem.getType().name());
			if (Knapsacks.debug) System.out.println("slot: " + slot + ", rawSlot: " + rawSlot);
		}
	}
	else {
		if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
		if (Knapsacks.debug) System.out.println("CLICK-NO-ITEM: clicked: " + event.getCurrentItem() + ", cursor: " + event.getCursor());
		if (Knapsacks.debug) System.out.println("slot: " + slot + ", rawSlot: " + rawSlot);	
		if (Knapsacks.debug) System.out.println("hotbarBut: " + event.getHotbarButton());
	}
	if (Knapsacks.debug) System.out.println("-----------------------------------------------------");
}
}

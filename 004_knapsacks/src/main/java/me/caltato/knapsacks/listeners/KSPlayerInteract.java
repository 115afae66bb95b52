package me.caltato.knapsacks.listeners;

import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.items.ActionBlocks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sacks.SackParser;
import me.caltato.knapsacks.sacks.SackSizes;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * These events take place when a users'
 * interacts with a Knapsack.
 * 
 */
public class KSPlayerInteract extends Utils implements Listener {
	public KSPlayerInteract(Knapsacks plugin) {
		super(plugin);
	}
	/******************************************************************
	 * Bukkit Event handler for player interactions.
	 * 
	 * @param PlayersInteractEvent event.
	 * @see PlayersInteractEvent
	 ******************************************************************/
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerInteractEvent(final PlayerInteractEvent event) throws Exception {
		
		Player player = event.getPlayer();
		Action act = event.getAction();
		// size is reset on each loop pass to the configured size of that Items entry; inHandSize
		// is the size stored in the owners table for the held sack.
		int size = 0;
		int inHandSize = 0;
		List<String> lore = null;
		// Only right clicks are handled here; every other action goes to the debug-only else
		// branch.
		if (act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK) {
			if (!event.hasItem())
				return;
			// Right-click with an item in hand: a held Knapsack can be opened.
			else {
				if (Knapsacks.debug)
					System.out.println("action: " + act + ", " //
							+ "clicked block: " + event.getClickedBlock() + ", getAction: " + event.getAction());
				// Every defined Knapsack item is tried in turn; only the entry whose material and
				// durability match the held item gets past the hand check.
				if (SackItems.isItemOfMaterialKnapsack(event.getItem().getType())) {
					for (SackItems.Items item : SackItems.Items.values()) {
						ItemStack itemStack = SackItems.buildItem(item.toString());
						size = SackSizes.getSackSize(item.toString());
						// This runs on the first loop pass, so a player who lacks the touch
						// permission and is not op is stopped before any item is matched.
						if (!plugin.hasPermission(player, Perms.TOUCH.getNode()) && !player.isOp()) {
							event.setCancelled(true);
							sendMsg(player, ChatColor.RED + "No permission to touch Knapsacks!");
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(),
										Sounds.instance.getPitch());
							return;
						}
						
						String sackName = plugin.getConfig().getString("Knapsacks." + item + ".Name");
						// Make sure we don't display more then 32 characters of exiting name from config.
						sackName = truncate(sackName, 32);
						// Falls back to a fixed name when the config has no Name for this Knapsack
						// type.
						if (sackName == null)
							sackName = "-=Knapsack=-";
		
						/****************************************************
						 * If the user/player is holding the Knapsack item, open the
						 * Knapsack.
						 ****************************************************/
						if (player.getItemInHand().getType() == itemStack.getType() && //
							player.getItemInHand().getDurability() == itemStack.getDurability()) {
								if (!player.getItemInHand().getItemMeta().hasLore())
									return;
		
								// Once the held item matches, the normal use of the item is
								// cancelled, even when a later check returns early.
								event.setCancelled(true);
								// Sneaking with a Knapsack never opens it; it only plays the
								// can't-claim sound.
								if (player.isSneaking()) {
									if (SoundEvents.areSoundsEnabled())
										Sounds.instance.playSound(player, SoundEvents.EventName.CANTCLAIM.getNodeName(),
												Sounds.instance.getVolume(), Sounds.instance.getPitch());
		
									return;
								}
								// Allow Users/Players to put Knapsacks into Action Blocks
								if(ActionBlocks.isActionBlock(event)){ return; }
		
								/****************************************************
								 * If the Knapsack Item is in the players hand,
								 * then open the Knapsack, as long as they can store it
								 ****************************************************/
								String knapsack = player.getItemInHand().getItemMeta().getLore().get(0);
								// Size of the held Knapsack as stored in the owners table.
								inHandSize = SackData.instance.getKnapsackSize(player.getUniqueId().toString(), knapsack);
								// True when holding a claimed 'Knapsack~' or an unclaimed (blank slate) knapsack.
								final boolean cr = (knapsack.contains("Knapsack~") ||
									knapsack.equalsIgnoreCase("New "  + sackName));
								// For a claimed or new sack, the lore id is checked against the
								// owner's limits; otherwise the configured name is used. Reaching
								// the limit blocks opening.
								if(SackMethods.instance.atMaxAllowables(player, (cr ? knapsack : sackName), size, false, true)){
									if (SoundEvents.areSoundsEnabled())
										Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(),
												Sounds.instance.getVolume(), Sounds.instance.getPitch());
									event.setCancelled(true);
									return;
								}
								// A claimed or new sack skips the size test; any other item only
								// opens when the table size equals this entry's configured size.
								if ((size == inHandSize || cr) && 
									player.getItemInHand().getItemMeta().hasLore() ) {
									lore = player.getItemInHand().getItemMeta().getLore();
									// A new claim is a sack whose first lore line is "New " plus
									// the configured name, compared ignoring case.
									if(knapsack.equalsIgnoreCase("New " + sackName)) {
										// Only a single item can be claimed or opened; a stack of
										// Knapsacks is refused in the else branch.
										if (player.getItemInHand().getAmount() == 1) {
											final String ownerUUID = player.getUniqueId().toString();
											// If try and open a Knapsack we do not have permission for
											// stop the event from completing 
											if (!plugin.hasSizePermission(player, size) && //
											    !plugin.hasPermission(player, "knapsacks.size.*") && !player.isOp()) {
												event.setCancelled(true);
												sendMsg(player, ChatColor.RED + "No permission to open" + " that size knapsack [" + size + "]");
												if (SoundEvents.areSoundsEnabled())
													Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(),
															Sounds.instance.getVolume(), Sounds.instance.getPitch());
		
												return;
											}
											// The player table is created on login if it did not exist.
											int position = 0;
											// These empty values fill the columns of the new row;
											// they are set later, once the sack is used.
											String path = "";
											String inventory = null;
											String lastTimeExitGui = null;
											String lastLocation = null;
		
											/****************************************************
											 * Adds the new knapsack to the users table after just claiming.
											 ****************************************************/
											SackData.instance.createKnapsack(ownerUUID, "tmp", sackName, size, position, -1, path, inventory,
													Utils.formatDate(), lastTimeExitGui, lastLocation);
											// The row is created under the placeholder name "tmp"
											// and then found by that name, so this lookup must
											// come before the rename below. It relies on "tmp"
											// naming only this new row.
											int sackId = SackData.instance.getKnapsackId(ownerUUID, "tmp");
											// For example, id 7 gives the name "Knapsack~7", which
											// is also written to the table and to the lore.
											knapsack = "Knapsack~" + sackId;
											SackData.instance.setKnapsackName(ownerUUID, knapsack, sackId);
		
											/****************************************************
											 * Unlock the new knapsack claim.
											 * Set the display name and the lore (knapsack id and owner name)
											 * of the item in hand.
											 ****************************************************/
											ItemMeta itemMeta = player.getItemInHand().getItemMeta();
											itemMeta.setDisplayName(sackName);
											// The lore is rebuilt as two lines: the sack id, then
											// the owner's name in yellow. The claimed branch reads
											// the owner back from line 1 with the colour stripped.
											lore.clear();
											lore.add(knapsack);
											lore.add(ChatColor.YELLOW + player.getName());
											itemMeta.setLore(lore);
											// The edited meta has to be written back, because
											// Bukkit's getItemMeta returns a copy.
											player.getItemInHand().setItemMeta(itemMeta);
		
											/****************************************************
											 * Set all Knapsack owner info fields in the table
											 ****************************************************/
											final String sackOwner = SackMethods.instance.getSetSackOwnerInfo(player, player.getName(),
													Utils.formatDate());
											// Open the Knapsack after a short delay.
											plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, //
													new OpenKnapsack(plugin, player, sackOwner,
															SackParser.getKnapsackId(knapsack), knapsack),
													Knapsacks.KNAPSACK_GUI_DELAY);
		
											return;
										} else {
											/*************************************************************************************
											 * If we get here then player attempted to stack items
											 *************************************************************************************/
											event.setCancelled(true);
											player.sendMessage(ChatColor.RED + "You are not allowed to stack Knapsacks!!");
											if (SoundEvents.areSoundsEnabled())
												Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(),
														Sounds.instance.getVolume(), Sounds.instance.getPitch());
										}
										return;
									}	// If 'Knapsack~' was found in the 'Lore' open it.
									else if (knapsack.contains("Knapsack~")) {
										// The same single-item and size-permission rules as the
										// new-claim branch apply before a claimed sack is opened.
										if (player.getItemInHand().getAmount() == 1) {
											// If try and open a Knapsack we do not have permission for
											// stop the event from completing 
											if (!plugin.hasSizePermission(player, size) && //
											    !plugin.hasPermission(player, "knapsacks.size.*") && !player.isOp()) {
												event.setCancelled(true);
												sendMsg(player, ChatColor.RED + "No permission to open" + " that size knapsack [" + size + "]");
												if (SoundEvents.areSoundsEnabled())
													Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(),
															Sounds.instance.getVolume(), Sounds.instance.getPitch());
											return;
											}
											
											/****************************************************
											 *  Set all Knapsack owner info fields in the table
											 ****************************************************/
											final String sackOwner = SackMethods.instance.getSetSackOwnerInfo(player,
													ChatColor.stripColor(lore.get(1)), Utils.formatDate());
		
											/****************************************************
											 * Open the Knapsack after a short delay.
											 ****************************************************/
											plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, //
													new OpenKnapsack(plugin, player, sackOwner, SackParser.getKnapsackId(knapsack), knapsack),
													Knapsacks.KNAPSACK_GUI_DELAY);
		
											return;
										} else {
											/*************************************************************************************
											 * If we get here then player attempted to stack items
											 *************************************************************************************/
											event.setCancelled(true);
											player.sendMessage(ChatColor.RED + "You are not allowed to stack Knapsacks!!");
											if (SoundEvents.areSoundsEnabled())
												Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(),
														Sounds.instance.getVolume(), Sounds.instance.getPitch());
											return;
										}
									}
								}
							}
					}
				}
			}
		} else {
			// Left clicks and physical actions only produce debug output; nothing is cancelled.
			if (Knapsacks.debug)
				if (Action.PHYSICAL != null)
					System.out.println("interacting with ENTITY(MOB/Physical/Placing/Breaking)");
		}
	}
}

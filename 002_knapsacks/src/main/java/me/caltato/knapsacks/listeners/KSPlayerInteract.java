/*
 * Drives knapsack items from player clicks. A left click while in link, override or spy interface
 * mode runs the linking routine if the configured tool is held, and otherwise switches those modes
 * off; in sack mode it calls the exit swap instead. A right click first stores the location of any
 * clicked chest or ender chest as a GUI node. For a held item with knapsack material and knapsack
 * lore, it then looks for the sack type with the same material and durability. An unused sack of
 * that type is registered in the database and given an id-based lore line, and a registered sack
 * is opened through a delayed OpenKnapsack task unless someone is already viewing it.
 */
package me.caltato.knapsacks.listeners;

import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.items.ActionBlocks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.tasks.OpenKnapsack;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class KSPlayerInteract extends Utils implements Listener {

	public KSPlayerInteract(Knapsacks plugin) {
		super(plugin);
	}
	
	/**
	 * Sent whenever the held stack has an amount above 1, because both the register and open paths
	 * act on a single sack only.
	 */
	private String stackedMsg = "Knapsacks are stacked.  Unstack at least one!";
	
	/**
	 * LOWEST priority runs this before other listeners, and ignoreCancelled skips clicks already
	 * cancelled elsewhere; most knapsack paths below cancel the event so later listeners see it
	 * cancelled.
	 */
	@EventHandler(priority = EventPriority.LOWEST, ignoreCancelled=true)
	public void onPlayerInteractEvent(PlayerInteractEvent event) throws Exception {
		
		Player player = event.getPlayer();
		Action act = event.getAction();
		Block blk = event.getClickedBlock();
		SystemMethods.instance.hasFillPerms(player);
		
		// Every action other than the two right clicks, including left clicks and physical
		// actions, takes this linking branch.
		if (!(act == Action.RIGHT_CLICK_AIR || act == Action.RIGHT_CLICK_BLOCK)) {				

			if (Knapsacks.debug) {
				
				if (Action.PHYSICAL != null)
					System.out.println("interacting with ENTITY(BLOCK/MOB/Physical/Placing/Breaking)");

				if (event.getClickedBlock() != null)
					System.out.println("interacted with: " + event.getClickedBlock().getType().name());
				
			} // Start Knapsack Linking Code
			
			// INT_ADMIN overrides a disabled interface
			boolean hasInterfaceAdmin = plugin.hasPermission(player, Perms.INT_ADMIN.getNode());
				
			if (plugin.getInterfaceEnabled() || hasInterfaceAdmin) {
				
				if (act == Action.LEFT_CLICK_BLOCK) { // is linking player
					
					// Each flag is read per player from its interface mode node.
					boolean inLinkOverrideMode = Interface.getPlayerIntMode(player, Interface.Node.OVERRIDE.getNode());
					boolean inLinkMode = Interface.getPlayerIntMode(player, Interface.Node.LINK.getNode());
					boolean inSpyMode = Interface.getPlayerIntMode(player, Interface.Node.SPY.getNode());
					boolean inSackMode = Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode());
					
					// Sack mode takes precedence: when it is set, the link, override and spy flags
					// are ignored and only the exit swap runs.
					if ((inLinkMode || inLinkOverrideMode || inSpyMode) && !inSackMode) {
						
						int intTool = plugin.getInterfaceTool();
						
						// The tool's display name is used only to fill the %tool% placeholder in
						// the not-holding message.
						String toolName = Items.itemById(intTool).getName();

						boolean doLinkMsg = false;
						
						// Only a held item whose type id equals the configured tool runs linking;
						// an empty hand, air or any other item falls to the else branch, which
						// switches off the active modes.
						if (event.getItem() != null && event.getItem().getType() != Material.AIR && (event.getItem() == null || event.getItem().getTypeId() == intTool)) {
							if (event.getItem().getTypeId() == intTool) {
								SackLinkMethods.instance.doSackLinkModes(player, inLinkMode, inSpyMode, event.getClickedBlock());
							}
						} else {
							
							if (inLinkOverrideMode) { Interface.setPlayerIntMode(player, Interface.Node.OVERRIDE.getNode(), false); doLinkMsg = true; }
							if (inLinkMode) { Interface.setPlayerIntMode(player, Interface.Node.LINK.getNode(), false); doLinkMsg = true; }
							if (inSpyMode) { Interface.setPlayerIntMode(player, Interface.Node.SPY.getNode(), false); doLinkMsg = true; }
							// The message goes out once, even if several modes were switched off
							// together.
							if (doLinkMsg) sendMsg(player, plugin.getInterfaceToolNotHolding().replace("%tool%", toolName));
						}					
					} else if (inSackMode) {
						// Left-clicking in sack mode passes the clicked block to the swap routine
						// with the exit tag, whatever item is held.
						SackLinkMethods.instance.preSackLinkSwap(player, blk, "EVENT_sackMode_EXIT");
					}	
				}
			}
		} 
		else { // is right-clicking a block or air

			if (Knapsacks.debug)
				System.out.println("KSINTERACT: pl: " + ChatColor.stripColor(player.getName()));
			
			if (Knapsacks.debug)
				System.out.println("INTERACT: action: " + act + ", clicked block: " + event.getClickedBlock()
						+ ", getAction: " + event.getAction() + ", hasItem: " + event.hasItem() + ", isSneaking: " + player.isSneaking());
			
			// save the chest clicked before opening the knapsack GUI
			if (blk != null && (blk.getType() == Material.CHEST || blk.getType() == Material.ENDER_CHEST)) {
				
				String chestWorld = ChatColor.stripColor(player.getWorld().getName());
				// Stored as "world,x,y,z" with integer coordinates, e.g. a chest at (10, 64, -3)
				// in "world" gives "world,10,64,-3".
				plugin.setGuiNode(player, GUInodes.INV_OPEN_LOC.getNode(), chestWorld + "," + (int)blk.getLocation().getX() + "," + (int)blk.getLocation().getY() + "," + (int)blk.getLocation().getZ());
				
				if (Knapsacks.debug)
					System.out.println(plugin.getGuiNode(player, GUInodes.INV_OPEN_LOC.getNode()));
			}
			
			if (event.hasItem() && event.getItem().getAmount() > 0 && // player has a valid in-hand Item to work with 
				SackItems.isItemOfMaterialKnapsack(event.getItem().getType()) && // is it a valid Knapsack *type* (not name)
				SackMethods.instance.hasKnapsackLore(player, event.getItem())) { // has knapsack lore, meaning it's a real knapsack

				// The permission check and name lookup repeat on each pass; a sack type is acted
				// on only if the held item matches it at the material check below, and any return
				// ends the loop.
				for (SackItems.Sacks sack : SackItems.Sacks.values()) {
					
					ItemStack sackItem = SackItems.buildItem(sack.toString());
					// Display names containing this marker count as crafted: their in-hand size is
					// forced to 0, they skip the action-block handling, and the limit check uses
					// the lore line instead of the configured name.
					String crafted = "Crafted Knapsack<";
					int size = SackSizes.getSackSize(sack.toString());
					
					// Touch permission does not depend on the sack type, so a player without it is
					// refused on the first pass.
					if (plugin.hasPermission(player, Perms.TOUCH.getNode()) || player.isOp()) {
					
						String string = plugin.getConfig().getString("Knapsacks." + sack + ".Name");
						String sackName = truncate(string, 32); // max length acceptable for a knapsack name
						
						if (sackName == null) // no name set for the knapsack in config.yml
							sackName = "-=Knapsack=-";
						
						// The first lore line is the sack's identifier: "New <name>" until the
						// sack is registered, then "Knapsack~<id>"; the second line holds the
						// owner's name.
						String knapsack = player.getItemInHand().getItemMeta().getLore().get(0);
						boolean cr = player.getItemInHand().getItemMeta().getDisplayName().contains(crafted);
						// A new sack has no database record and may carry only its identifier
						// line, so it takes the size of its type.
						int inHandSize = cr ? 0 : (knapsack.equalsIgnoreCase("New " + sackName) || player.getItemInHand().getItemMeta().getLore().size() < 2) ? size : SackData.instance.getKnapsackSize(SackData.instance.getSackOwnerUUID(ChatColor.stripColor(player.getItemInHand().getItemMeta().getLore().get(1))), knapsack);
							
						// Both material and durability must equal the item built for this type, so
						// only one type's pass goes further.
						if (player.getItemInHand().getType() == sackItem.getType() && player.getItemInHand().getDurability() == sackItem.getDurability()) {
		
							boolean openOnCustomActionBlk = false; 
							boolean openOnActionBlk = false;
							
							// A right click in air never counts as an action-block click.
							if (act != Action.RIGHT_CLICK_AIR && blk != null) {

								openOnActionBlk = ActionBlocks.isActionBlock(act, blk); // primary action blocks
								openOnCustomActionBlk = ActionBlocks.getCustomActionBlockStatus(blk.getType().name());							
							}

							if (Knapsacks.debug)
								System.out.println("openOnCustomActionBlk: " + openOnCustomActionBlk + ", openOnActionBlk: " + openOnActionBlk);

							// Crafted sacks skip this branch and go straight to the
							// cancel-and-open steps.
							if ((!cr) && (openOnActionBlk || openOnCustomActionBlk)) {
								
								// ignore clicking of these blocks if in CREATIVE mode
								if (openOnCustomActionBlk && player.getGameMode() == GameMode.CREATIVE) {
								
									if (SoundEvents.areSoundsEnabled())
										Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
									
									event.setCancelled(true);
									return;
								}
								
								// at this point we have a vanilla or custom action block
								
								if ((openOnActionBlk || openOnCustomActionBlk) && player.getGameMode() != GameMode.CREATIVE) {
	
									boolean isLink = false;  // linking not enabled
									
									// Unlike the left-click branch, link checks here run only when
									// the interface is enabled, with no admin override.
									if (plugin.getInterfaceEnabled()) 
										isLink = SackLinkMethods.instance.doSackModeChecks(player, knapsack, blk, false);
									
									// If the link checks handled the click, the event is
									// cancelled; otherwise the method returns without cancelling,
									// so the block's own behaviour goes ahead.
									if (isLink && (openOnActionBlk || openOnCustomActionBlk) ) {
										
										event.setCancelled(true);
										return;
									}
									else if ((!isLink) && openOnActionBlk || (!isLink) && openOnCustomActionBlk) {
										return;
									}		
								} 										
							}								
							
							// From here on the sack is being used, so the item's normal
							// right-click use is stopped.
							event.setCancelled(true); // cancelling event

							// The limit is checked by the lore identifier for crafted sacks and by
							// the configured name for the others; when it is exceeded the event
							// stays cancelled and nothing opens.
							if (SackMethods.instance.atMaxAllowables(player, cr ? knapsack : sackName, size, false, true)) {
								
								if (SoundEvents.areSoundsEnabled())
									Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
								return;
							}								
							
							// New sacks take the type's size, so they always pass for their
							// matching type. A stored size of 27 passes on a type of size 27, but
							// a stored 54 fails there and the loop moves on.
							if ((size == inHandSize) || cr) {
								
								if (player.getItemInHand().getItemMeta().hasLore()) {
									
									List<String> lore = player.getItemInHand().getItemMeta().getLore();
									
									if (knapsack.equalsIgnoreCase("New " + sackName)) { // default knapsack
										
										String ownerUUID;
										
										if (player.getItemInHand().getAmount() == 1) { // is just a single sack in hand
											
											ownerUUID = player.getUniqueId().toString();
											
											// Any of the size permission, the wildcard size
											// permission or op status allows the open.
											if (!plugin.hasSizePermission(player, size) && !plugin.hasPermission(player, "knapsacks.size.*") && !player.isOp()) {
			
												event.setCancelled(true);
												
												sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
				
												if (SoundEvents.areSoundsEnabled())
													Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
												return;
												
											} else { // has permission to open that size knapsack  
												
												// The record is created under the placeholder name
												// "tmp" so its generated id can be read back, then
												// renamed to "Knapsack~<id>"; a new id of 12 gives
												// "Knapsack~12" as both the name and the first lore
												// line.
												SackData.instance.createKnapsack(ownerUUID, "tmp", sackName, size, 0, -1, "", null, Utils.formatDate(), null, null, null, null);
												int sackId = SackData.instance.getKnapsackId(ownerUUID, "tmp");
												knapsack = "Knapsack~" + sackId;
												SackData.instance.setKnapsackName(ownerUUID, knapsack, sackId);
												ItemMeta itemMeta = player.getItemInHand().getItemMeta();
												itemMeta.setDisplayName(sackName);
												// The lore is rewritten as exactly two lines,
												// identifier then coloured owner name; the colour is
												// stripped again when the owner is read back.
												lore.clear(); lore.add(knapsack); lore.add(ChatColor.YELLOW + player.getName());
												itemMeta.setLore(lore);
												player.getItemInHand().setItemMeta(itemMeta);
												
												// The owner value passed to the open task is the one
												// returned here, replacing the player UUID used to
												// create the record.
												ownerUUID = SackMethods.instance.getSetSackOwnerInfo(player, player.getName(), Utils.formatDate());

												// The GUI opens on the main thread after
												// KNAPSACK_GUI_DELAY ticks, not during the event.
												plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, ownerUUID, 
														SackParser.getKnapsackId(knapsack), knapsack), plugin.KNAPSACK_GUI_DELAY);
												
												return;
											}
										} else { // more than 1 sack in hand, not allowed to put them away
											event.setCancelled(true);
											player.sendMessage(ChatColor.RED + stackedMsg);
											
											if (SoundEvents.areSoundsEnabled())
												Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
											
											return;
										}							
									} 
									else {
											
										// Only lore carrying a registered id opens; any other
										// first line ends this pass without action.
										if (knapsack.contains("Knapsack~")) {

											if (player.getItemInHand().getAmount() == 1) { // is just a single sack in hand
												
												if (!plugin.hasSizePermission(player, size) && !plugin.hasPermission(player, "knapsacks.size.*") && !player.isOp()) {

													event.setCancelled(true);
													sendMsg(player, ChatColor.RED + "No permission to open that size knapsack [" + size + "]");
													
														if (SoundEvents.areSoundsEnabled())
															Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
														return;
														    													
												} else {

													String whoseKnapsack = ChatColor.stripColor(lore.get(1));												
													String sackOwner = SackMethods.instance.getSetSackOwnerInfo(player, whoseKnapsack, Utils.formatDate());
													Player owner = plugin.getPlayerFromStringUUID(SackData.instance.getSackOwnerUUID(whoseKnapsack));
													// A null viewer means no one has this sack open, so
													// it opens. Otherwise an online owner gets the
													// opened-sack message, and an offline owner leads to
													// a plain refusal.
													String viewer = SackMethods.instance.isKnapsackOpen(knapsack, whoseKnapsack);
													
													if (viewer == null) {
														plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new OpenKnapsack(plugin, player, sackOwner, 
																SackParser.getKnapsackId(knapsack), knapsack), plugin.KNAPSACK_GUI_DELAY);
														
														return;
														
													} else if (owner != null) {
														SackMethods.instance.displayOpenedSackMsg(viewer, player, knapsack, SackParser.getKnapsackId(knapsack), owner);	
														
														return;
														
													} else { // owner is offline
														sendMsg(player, "&cYou can't use that right now...");
														
														return;
													}
												}												
											} else { // more than 1 sack in hand, not allowed to put them away
												event.setCancelled(true);
												sendMsg(player, ChatColor.RED + stackedMsg);

												if (SoundEvents.areSoundsEnabled())
													Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
												
												return;
											}
										} 
									}
								}
							}							
						}
					} else { // no permission
						// Cancelling here also ends the whole handler, since the return leaves the
						// loop on its first pass.
						event.setCancelled(true);
						sendMsg(player, ChatColor.RED + "No permission to touch Knapsacks!");
						
						if (SoundEvents.areSoundsEnabled())
							Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						
						return;
					}
				}			
			}
		}
	}
}

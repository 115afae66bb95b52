/*
 * Handles the knapsack remove subcommand for players and the console. It works out which owner and
 * knapsack id are targeted and checks permissions. It then deletes the knapsack record, takes a
 * matching held item out of the inventory and strips the id from the owner's auto-fill list. The
 * target fields and forceRemoval live on the instance, so they persist between calls. When a
 * knapsack is not held and the sender may force, a first call stores the target and sets
 * forceRemoval, and a later call whose second argument is F performs the removal from those stored
 * fields.
 */
package me.caltato.knapsacks.commands;

import java.util.Arrays;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.FillNodes;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Remove extends CommandHandler {
	
	/**
	 * Set when an earlier call found the knapsack not held and the sender may force; while set,
	 * only an F argument leads to removal, and other forms fall to the usage message.
	 */
	private boolean forceRemoval;
	/**
	 * Item key of the form Knapsack~<id>, built from sackId.
	 */
	private String knapsack;
	private String sackOwner;
	/**
	 * Owner UUID as a string; it is compared with the player's UUID string to decide whether the
	 * sender owns the target.
	 */
	private String uuid;
	private String sackName;	
	private int sackId;
	/**
	 * True only when a player targets their own knapsack with two arguments; it decides whether
	 * helpers act on the sender or on the owner looked up by name.
	 */
	private boolean isSame;
	private boolean console;

	public Remove(Knapsacks plugin) {
		super(plugin);
	}
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		isSame = false;
		console = false;
		
		// Any sender that is not a player runs without permission checks and without a player.
		// Player senders are cast to Player.
		if (!(sender instanceof Player)) {
			console = true;	
		} else {
			player = (Player)sender;
		}
		
		if (!console) {
			// Only players are checked, since isInvalid casts the sender to Player.
			if (isInvalid(sender, Perms.REMOVE.getNode())) {
				return true;
			}
		}
		
		if ((args.length > 1) && (Utils.isChar(args[1]))) {
			// A forced removal needs forceRemoval left pending by an earlier call and F as the
			// argument. Players also need REMOVE_FORCE and must either own the stored uuid or hold
			// REMOVE_OTHER; the console skips both checks.
			if (forceRemoval && args[1].equalsIgnoreCase("F") && (console || (plugin.hasPermission(player, Perms.REMOVE_FORCE.getNode()) && (player.getUniqueId().toString().equals(uuid) || plugin.hasPermission(player, Perms.REMOVE_OTHER.getNode()))))) {
				if (NotificationServices.getNsGeneralConsoleEnabled()) {
					Knapsacks.logger.log(Level.INFO, String.format("%s %s forced removal of Knapsack: %s (owner: %s - %s", "[Knapsacks]:", (!console ? player.getName() : "CONSOLE"), knapsack, sackOwner, uuid));
				}
				doKnapsackRemoval();
				doKnapsackAutoFillCleanup();
				doLocalResets();
				return true;
			}
		} else {
			// Without a second argument that passes Utils.isChar, any pending force and stored
			// target are dropped before the arguments are parsed afresh.
			doLocalResets();
		}
				
		if (args.length == 3 && (!forceRemoval)) {
			if (Utils.isNumeric(args[2])) {
				// With three arguments, args[1] is an owner name and args[2] the knapsack id; an
				// unknown name gives a null uuid and ends the command.
				uuid = SackData.instance.getSackOwnerUUID(args[1]);
				if (uuid == null) {
					sendMsg((!console ? ChatColor.DARK_RED : "") + args[1] + " is not a valid Knapsack Owner or is spelled wrong!");
					return true;
				}
				// A player may target another owner's knapsack only with REMOVE_OTHER.
				if ((!console) && (!player.getUniqueId().toString().equals(uuid)) && (!plugin.hasPermission(player, Perms.REMOVE_OTHER.getNode()))) {
					sendMsg(ChatColor.DARK_RED + "No permission to remove other players Knapsacks!");
					if (SoundEvents.areSoundsEnabled()) {
						Sounds.instance
							.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
					return true;
				}
				
				sackOwner = SackData.instance.getSackOwnerName(uuid);
				sackId = Integer.valueOf(args[2]);
				sackName = SackData.instance.getSackName(uuid, sackId);
				knapsack = "Knapsack~" + String.valueOf(sackId);
			}	else {
				sendMsg((!console ? ChatColor.DARK_RED : "") + "Knapsack ID not valid. Format is numerical only, 1 to 3 digits.");
				if ((!console) && (SoundEvents.areSoundsEnabled())) {
					Sounds.instance
						.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
				return true;
			}
		} else {
			// Two arguments from a player target the sender's own knapsack, so isSame is set and
			// the sender is stored as owner.
			if ((args.length == 2) && (!forceRemoval) && (!console)) {
				if (Utils.isNumeric(args[1])) {
					uuid = player.getUniqueId().toString();
					sackOwner = player.getName();
					sackId = Integer.valueOf(args[1]);
					sackName = SackData.instance.getSackName(uuid, Integer.valueOf(args[1]));
					knapsack = "Knapsack~" + Integer.valueOf(args[1]);
					isSame = true;
				} else {
					sendMsg((!console ? ChatColor.DARK_RED : "") + "Knapsack ID not valid. Format is numerical only, 1 to 3 digits.");
					if ((!console) && (SoundEvents.areSoundsEnabled())) {
						Sounds.instance
							.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
					return true;
				}
			} else {
				sendMsg((!console ? ChatColor.DARK_RED : "") + "Not valid for the [REMOVE] command!");
				sendMsg((!console ? ChatColor.YELLOW : "") + "/ks remove (player) [knapsack~id]");
				sendMsg((!console ? ChatColor.YELLOW : "") + cmdsHelp);
				if ((!console) && (SoundEvents.areSoundsEnabled())) {
					Sounds.instance
						.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
				return true;
			}
		}
		
		boolean canForce;
		ItemStack isHolding = null;
		Player otherPlayer = null;
		
		// Console removals need the owner online, because the held-item check and removal act on
		// that player's inventory.
		if (console) {
			otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
			if (otherPlayer == null || !otherPlayer.isOnline()) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s is Offline or Not a valid Player!!", "[Knapsacks]::[remove]:", sackOwner));
				return true;				
			}
		}
		// Null when the owner is not carrying an item for this knapsack key.
		isHolding = SackItems.isHolding(knapsack, (!console ? player : otherPlayer), sackOwner);
		if (!console)
			canForce = plugin.hasPermission(player, Perms.REMOVE_FORCE.getNode());
		else
			canForce = true;
		
		// When no record exists, a held item with that key is still taken out of the inventory,
		// and the stored state is cleared.
		if (!SackData.instance.knapsackExist(uuid, knapsack)) {
			sendMsg((!console ? ChatColor.DARK_RED : "") + "Knapsack does not exist! Trying to Clean Inventory...");
			if ((!console) && (SoundEvents.areSoundsEnabled())) {
				Sounds.instance
					.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			if ((isHolding != null) && (!console)) {
				player.getInventory().remove(isHolding);
			} else if (isHolding != null){
				otherPlayer.getInventory().remove(isHolding);
			}
			doLocalResets();
			return true;
		}
		
		if (isHolding != null) {
			if (NotificationServices.getNsGeneralConsoleEnabled()) {
				Knapsacks.logger.log(Level.INFO, String.format("%s %s is removing a held knapsack: %s (owner: %s - %s)", "[Knapsacks]:", (!console ? player.getName() : "CONSOLE"), knapsack, sackOwner, uuid));
			}
			// Lore line index 1 holds the owner name. The item is removed only when it matches
			// sackOwner, ignoring colour and case; otherwise nothing is removed and the stored
			// target stays.
			if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(sackOwner)) {
				// For the console the item is left here, and doKnapsackRemoval takes it from the
				// online owner because console is set.
				if (!console) {
					player.getInventory().remove(isHolding);
				}
				doKnapsackRemoval();
				doKnapsackAutoFillCleanup();
				doLocalResets();
			}
		} else {
			// An existing knapsack that is not held can't be removed directly. Senders allowed to
			// force get forceRemoval set with the target fields kept, so repeating the command
			// with F finishes it.
			if (!forceRemoval) {
				if (canForce) {
					sendMsg((!console ? ChatColor.DARK_RED : "") + "Knapsack needs to removed w/force\n&anot in Inv. and/or found!\n&5Use &6/ks remove f &5to force removal");
					forceRemoval = true;
				} else {
					sendMsg((!console ? ChatColor.DARK_RED : "") + "Can't remove Knapsack. Not in Inv. and/or found!");
					forceRemoval = false;
				}
				if ((!console) && (SoundEvents.areSoundsEnabled())) {
					Sounds.instance
						.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Deletes the stored knapsack for uuid and reports it. The owner Player is the sender when
	 * isSame; otherwise it is looked up by name and may be null if the owner is offline.
	 */
	private void doKnapsackRemoval() {
		Player otherPlayer = null;
		if (!isSame)
			otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
		
		// Expiry is read before the record is deleted; if the removed knapsack had aged, the
		// owner's player tasks are regenerated afterwards.
		boolean wasAged = SackMethods.instance.isKnapsackExpired((!isSame ? otherPlayer : player), uuid, knapsack);
		SackMethods.instance.doKnapsackRemoval(uuid, knapsack);
		if (wasAged)
			plugin.doPlayerTasksRegen((!isSame ? otherPlayer : player), uuid);
		sendMsg((!console ? ChatColor.AQUA : "") + sackOwner + "'s " + sackName + " (" + knapsack + " ) " + (forceRemoval ? "forcefully " : "") + "removed...");
		
		// For forced or console removals of another player's knapsack, the item is also pulled
		// from the online owner's inventory and they are told who removed it.
		if ((forceRemoval || console) && ((!isSame) && (otherPlayer != null) && (otherPlayer.isOnline()))) {
			ItemStack isHolding = SackItems.isHolding(knapsack, otherPlayer, sackOwner);
			if (isHolding != null) {
				otherPlayer.getInventory().remove(isHolding);
				sendMsg(otherPlayer, "&3" + (!console ? player.getName() : "&9Console") + "&a has removed &7" + knapsack + "&a from you! It's Gone!!!");
				if (SoundEvents.areSoundsEnabled()) {
					Sounds.instance
						.playSound(otherPlayer, SoundEvents.EventName.BLACKLISTED.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
			}
		}
	}

	private void doKnapsackAutoFillCleanup() {
		Player otherPlayer = null;
		if (!isSame)
			otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sackOwner)));
				
		if (Knapsacks.debug) {
			System.out.println("REMOVE: other-player: " + (otherPlayer == null ? "NULL" : otherPlayer.getUniqueId().toString()) + ", sackOwner: " + sackOwner + ", uuid-" + SackData.instance.getSackOwnerUUID(sackOwner));
		}
		
		// Cleanup needs the owner uuid; without it only an error message is sent.
		if (uuid != null) {
			String playerFills = SackData.instance.getPlayerAutoFills(uuid);

			if (Knapsacks.debug) {
				System.out.println("REMOVE: existing-fills-" + ((playerFills == null) ? "NULL" : (playerFills.isEmpty() ? "EMPTY" : playerFills)));
			}
			
			if (playerFills != null && !playerFills.isEmpty()) {
				// Auto-fills are stored as a comma-separated string of ids; membership is tested
				// on trimmed entries, so spaces around commas don't matter.
				if (Arrays.asList(playerFills.trim().split("\\s*,\\s*")).contains(String.valueOf(sackId))) {
					int i = 1;
					// Rebuilds the string without sackId. For example, "1, 3, 5" with sackId 3
					// splits into "1", " 3" and " 5"; it keeps "1" plus a comma, skips " 3", then
					// adds " 5" with no comma, giving "1, 5".
					String[] newFills = playerFills.split(",");
					playerFills = "";
					for (String fill : newFills) {
						if (!fill.trim().equals(String.valueOf(sackId))) {
							playerFills += fill;
							if ((i)  < (newFills.length)) {
								playerFills += ",";
							}
						}
						i++;
					}
					// Removing the last entry leaves a trailing comma: "1,3" minus 3 builds "1,",
					// which is trimmed here to "1".
					if (playerFills.startsWith(",")) {
						playerFills = playerFills.substring(1, playerFills.length());
					}
					if (playerFills.endsWith(",")) {
						playerFills = playerFills.substring(0, playerFills.length() - 1);
					}
					if (Knapsacks.debug) {
						System.out.println("REMOVE: newFills: " + playerFills);
					}
					SackData.instance.setPlayerAutoFills(uuid, playerFills);
					if (isSame) {
						FillMethods.instance.removeFillSackFlags(player, String.valueOf(sackId));
						FillMethods.instance.removeFillSackPreferred(player, String.valueOf(sackId));
						// For the sender's own knapsack, the flags and preferred setting for this
						// id are removed, and HAS_FILLS stays set only while ids remain.
						FillMethods.instance.setFillPlayerNode(player, FillNodes.HAS_FILLS.getNode(), (playerFills.length() > 0));
					} else if (otherPlayer != null) {
						// An offline owner gets the stored list updated but no per-player flags.
						if (otherPlayer.isOnline()) {
							FillMethods.instance.removeFillSackFlags(otherPlayer, String.valueOf(sackId));
							FillMethods.instance.removeFillSackPreferred(otherPlayer, String.valueOf(sackId));
							FillMethods.instance.setFillPlayerNode(otherPlayer, FillNodes.HAS_FILLS.getNode(), (playerFills.length() > 0));
						}
					} else {
						sendMsg((!console ? ChatColor.RED : "") + "There was a problem doing cleanup on: " + sackOwner +"'s auto-fills!");
					}
				}
			} else {
				// With no stored fills, HAS_FILLS is simply cleared.
				FillMethods.instance.setFillPlayerNode((!isSame ? otherPlayer : player), FillNodes.HAS_FILLS.getNode(), false);
			}
		} else {
			sendMsg((!console ? ChatColor.RED : "") + "There was a problem finding: " + sackOwner +"'s player info!!");
		}
	}

	/**
	 * Clears the target and any pending force. sackId, isSame and console are left alone, since
	 * each OnCommand call sets isSame and console itself.
	 */
	private void doLocalResets() {
		uuid = null;
		sackOwner = null;
		sackName = null;
		knapsack = null;
		forceRemoval = false;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Casts the sender to Player, so callers use it only for player senders.
		if (!plugin.hasPermission((Player)sender, node)) {
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if (SoundEvents.areSoundsEnabled()) {
				Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		}
		return false;
	}
}

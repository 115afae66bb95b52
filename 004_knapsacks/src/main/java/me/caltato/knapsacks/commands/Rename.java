/*
 * Handles the knapsack rename subcommand. It parses either an owner name, id and new name or, for
 * players only, an id and new name, and it requires the owner to be online. The knapsack is
 * renamed only while its item is held by that owner. validateDoRename runs the checks and the
 * rename, updating the item lore before the stored name. It returns false only when a held,
 * owner-matching item could not be renamed or the held item belongs to someone else; its other
 * outcomes message the sender themselves and return true.
 */
package me.caltato.knapsacks.commands;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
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

public class Rename extends CommandHandler {
	private int sackId;
	private String sackOwner;
	private String knapsack;
	/**
	 * Owner name as typed in the four-argument form, or the sender's name in the three-argument
	 * form.
	 */
	private String whoseKnapsack;
	private String newName;
	private boolean console;
	private boolean isSame;

	/**
	 * Online player for the owner name, resolved even when players rename their own knapsack.
	 */
	Player otherPlayer;
	
	public Rename(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		otherPlayer = null;
		console = false;
		isSame = false;
		
		// The console is detected by sender name, so a sender named CONSOLE skips the permission
		// check and the Player cast.
		if (sender.getName().equalsIgnoreCase("CONSOLE")) {
			console = true;
		} else {
			player = (Player)sender;
		}
		
		if (!console) {
			if (isInvalid(sender, Perms.RENAME.getNode())) {
				return true;
			}
		}
			
		// Four arguments mean owner, numeric id and new name; the owner must not be numeric so it
		// isn't confused with an id. A '#' in the name becomes a space.
		if (args.length == 4 && !Utils.isNumeric(args[1]) && Utils.isNumeric(args[2])) {
			whoseKnapsack = args[1];
			sackId = Integer.valueOf(args[2]);
			newName = ChatColor.stripColor(args[3].replace("#", " "));
		} else {	
			if (args.length == 3 && !console && Utils.isNumeric(args[1])) {
				whoseKnapsack = player.getName();
				sackId = Integer.valueOf(args[1]);
				isSame = true;
				newName = ChatColor.stripColor(args[2]).replace("#", " ");
			} else {
				if (!console) {
					sendMsg(ChatColor.DARK_RED + "Not valid for the [RENAME] command!");
					sendMsg(ChatColor.YELLOW + "/ks rename (player) [knapsack id] [new name]");
					sendMsg(ChatColor.YELLOW + "/ks rename [knapsack id] [new name]");
					sendMsg(ChatColor.YELLOW + " or try " + cmdsHelp);
					sendMsg(ChatColor.YELLOW + "\n&9Need Spacing in your name? Type a # sign as the space");
					if (SoundEvents.areSoundsEnabled()) {
						Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
				} else {
					sendMsg("Not valid for the [RENAME] command!");
					sendMsg("ks rename (player) [knapsack id] [new name]");
					sendMsg("ks rename [knapsack id] [new name]");
					sendMsg("Need Spacing in your name? Type a # sign as the space");
				}
				return true;
			}
		}
		// Both forms need the owner online; a null lookup ends the command with a message or log
		// line.
		otherPlayer = plugin.getServer().getPlayer(plugin.getUUID(whoseKnapsack));
		if (otherPlayer == null) {
			if (!console) {
				sendMsg(ChatColor.RED + whoseKnapsack + " is Offline or Not a valid player!!");
			} else {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s is Offline or Not a valid Player!!", "[Knapsacks]::[rename]:", whoseKnapsack));
			}
			return true;
		}
		// A false result gets a generic error here; true covers success and any failure already
		// reported inside.
		if (!validateDoRename()) {
			if (!console) {
				Utils.sendMsg(player, (!console ? ChatColor.RED : "") + "Error renaming knapsack to: " + newName);
			} else {
				Knapsacks.logger.log(Level.INFO, String.format("%s %s Knapsack was not renamed!", "[Knapsacks]:", whoseKnapsack));
			}
			if ((!console) && (SoundEvents.areSoundsEnabled())) {
				Sounds.instance.playSound(player, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		}
		
		return true;
	}
	
	private Boolean validateDoRename() {
		// The knapsack key is built from sackId, and its size is read from the record under the
		// owner's stored UUID before any check runs.
		knapsack = ChatColor.stripColor("Knapsack~" + sackId);
		sackOwner = ChatColor.stripColor(whoseKnapsack);
		int size = SackData.instance.getKnapsackSize(SackData.instance.getSackOwnerUUID(ChatColor.stripColor(whoseKnapsack)), knapsack);

		// The id must be positive; failing this reports an error and returns true, so no second
		// error follows.
		if (!(sackId > 0) || (sackOwner == null)) {
			sendMsg((!console ? ChatColor.DARK_RED : "") + "Invalid Knapsack Id and/or Knapsack Owner");
			if (!console && SoundEvents.areSoundsEnabled()) {
				Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;			
		}
		if (!console) {
			// Renaming needs a size permission for this knapsack's size or the knapsacks.size.*
			// wildcard.
			if (!(plugin.hasSizePermission(player, size)) && !(plugin.hasPermission(player, "knapsacks.size.*"))) {
				sendMsg(player, ChatColor.DARK_RED + "No permission to rename that size knapsack [" + size + "]");
				if (SoundEvents.areSoundsEnabled()) {
					Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
				return true; 
			}
			// Renaming another owner's knapsack needs RENAME_OTHER or op; the name comparison
			// ignores case and colour codes.
			if ((!whoseKnapsack.equalsIgnoreCase(ChatColor.stripColor(player.getName()))
					&& !(player.hasPermission(Perms.RENAME_OTHER.getNode())) && !(player.isOp()))) {
				sendMsg(ChatColor.DARK_RED + "No permission to rename others Knapsacks!");
				if (SoundEvents.areSoundsEnabled()) {
					Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				}
				return true;
			}
		}

		ItemStack isHolding = SackItems.isHolding(knapsack, (isSame ? player : otherPlayer), sackOwner);
		if (isHolding != null) {
			// Lore line index 1 must match the owner name, so a carried knapsack of another owner
			// is not renamed.
			if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(sackOwner)) {
				// The name is validated, then written into the held item's lore, then saved; a
				// failed validation or save reaches return false.
				if (SackMethods.instance.isvalidName((isSame ? player : otherPlayer), knapsack, sackOwner, newName)) {
					SackMethods.instance.itemLoreUpdate((isSame ? player : otherPlayer), knapsack, sackOwner, isHolding, newName);
					if (SackData.instance.renameSackName(knapsack, newName, sackOwner)) {
						if (!console) {
							Utils.sendMsg(player, ChatColor.GOLD + "Knapsack successfully renamed to : &a" + newName);
						} else {
							Knapsacks.logger.log(Level.INFO, String.format("%s %s's Knapsack successfully renamed to: %s", "[Knapsacks]:", whoseKnapsack, newName));
						}
						return true;
					}
				}
				return false;				
			}
		} else {
			if (!console) {
				Utils.sendMsg(player, ChatColor.RED + whoseKnapsack + ", have to be carrying the Knapsack to rename it!");
			} else {
				Knapsacks.logger.log(Level.INFO, String.format("%s %s is Not carrying that Knapsack. Can Not Rename it!", "[Knapsacks]:", whoseKnapsack));
			}
			if ((!console) && (SoundEvents.areSoundsEnabled())) {
				Sounds.instance.playSound(player, SoundEvents.EventName.BADRENAME.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		}
		
		// held knapsack belongs to someone else
		return false;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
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

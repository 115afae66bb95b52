/*
 * Handles the give command in the form give player size, creating a new knapsack for the named
 * player. It checks, in order: argument count, numeric and valid size, that the size is enabled,
 * an online recipient, the give-other permission, the size permission, free inventory space, and
 * the total and per-size sack caps. It then stores a database row under a placeholder name, reads
 * back the assigned id and renames the row, and builds the item with matching lore. Finally it
 * places the item, records owner info, and notifies and logs. The console and actPlayer fields are
 * set at the start of each call and read later by the messaging code and isInvalid.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Give extends CommandHandler {
	
	public Give(Knapsacks plugin) {
		super(plugin);
	}
	
	/**
	 * Reset at the start of every OnCommand call. It is true only for a ConsoleCommandSender, in
	 * which case actPlayer is not updated by that call.
	 */
	private boolean console;
	private Player actPlayer;
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		console = false;
		// Only a ConsoleCommandSender counts as console here; every other sender goes down the
		// Player branch.
		if(sender instanceof ConsoleCommandSender)
			console = true;
		else {
			this.player = (Player) sender;
			actPlayer = (Player) sender;
		}
		// Console senders skip the base give permission. For players, isInvalid already sends the
		// denial text and sound before this returns.
		if(!console)
			if(isInvalid(sender, Perms.GIVE.getNode())) {
				return true;
			}
		Player from = null;
		Player recipient = null;
		// Decides who receives the item, whose uuid owns the new row, and which players the later
		// failure messages address. It is set for every console call and for players naming
		// someone else.
		Boolean giveOther = false;
		// INVALID FORMAT
		if(args.length <= 2 || args.length > 3) {
			// Reached for any count other than three arguments. For example, give Steve (two) or
			// give Steve 9 x (four) both land here.
			if(!console) {
				sendMsg(ChatColor.RED + "Not valid for the [GIVE] command!");
				sendMsg(ChatColor.YELLOW + "/ks give [player] [size]");
				sendMsg(ChatColor.YELLOW + cmdsHelp);
			} else {
				sendMsg("Not valid for the [GIVE] command!");
				sendMsg("ks give [player] [size]");
			}
			if (!console && SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(
						actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), 
						Sounds.instance.getVolume(), 
						Sounds.instance.getPitch());
			return true;
		} else { // ks give <player> <size>
			// The numeric check must come first because isValidSackSize, Integer.valueOf and
			// Integer.parseInt all read args[2] later.
			if(!Utils.isNumeric(args[2])) {
				sendMsg((!console?ChatColor.RED:"")+"Invalid argument! Expecting a size number!");
				sendMsg((!console?ChatColor.RED:"")+"[size] can be intervals of "
						+ SackSizes.Sizes.MIN_SIZE.getENumSize() + " not exceeding "
						+ SackSizes.Sizes.MAX_SIZE.getENumSize());
				if (!console && SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(
							actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(), 
							Sounds.instance.getVolume(), 
							Sounds.instance.getPitch());
				return true;
			}
			// Valid Size check
			if(!SackSizes.isValidSackSize(args[2])) {
				// Valid Size Intervals
				sendMsg((!console?ChatColor.RED:"")+"Invalid size. [size] must be intervals of " 
						+ SackSizes.Sizes.MIN_SIZE.getENumSize() + " not exceeding "
						+ SackSizes.Sizes.MAX_SIZE.getENumSize());
				if (!console && SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(
							actPlayer, SoundEvents.EventName.BADSACKSIZE.getNodeName(), 
							Sounds.instance.getVolume(), 
							Sounds.instance.getPitch());
				return true;
			}
			// A size that passes the interval check is still refused when the server has that
			// knapsack size turned off.
			if(!plugin.sackEnabled(args[2])) {
				sendMsg((!console?ChatColor.RED:"")+"This Knapsack is Currently Disabled on the Server!!");
				if (!console && SoundEvents.areSoundsEnabled()) {
					Sounds.instance.playSound(
							actPlayer, SoundEvents.EventName.NOMOVE.getNodeName(), 
							Sounds.instance.getVolume(), 
							Sounds.instance.getPitch());
				}
				return true;
			}
			// format check complete
			// Set up and check from player
			from = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sender.getName())));
			// Set up and Check if the intended recipient is online
			recipient = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(args[1])));	//args[1] is the player name
			// The recipient is null when the name does not map to an online player. Console gets a
			// logged warning instead of a chat message.
			if(recipient == null) {
				if(!console)
					sendMsg(ChatColor.RED+""+args[1]+" is not a valid player or offline!");
				else Knapsacks.logger.log(Level.WARNING, 
						String.format("%s %s is Offline or Not a valid Player!!", "[Knapsacks]::[give]:", args[1]));
				return true;
			}
			// The console has no sender player, so every console give is handled as giving to
			// another player.
			if(console) {
				giveOther = true;
			}
			// A player naming someone other than themself needs GIVE_OTHER, and that recipient
			// must not be in Creative mode. Self-gives instead hit the Creative check after all
			// the cap checks.
			if(!console && (recipient.getUniqueId() != from.getUniqueId())) {	// Not giving to self
				giveOther = true;
				if(!plugin.hasPermission(from, Perms.GIVE_OTHER.getNode())) {
					sendMsg((!console?ChatColor.RED:"")+"No permission to give other players Knapsacks!");
					if (!console && SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(
								actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), 
								Sounds.instance.getVolume(), 
								Sounds.instance.getPitch());
					return true;
				} else {
					if(recipient.getGameMode() == GameMode.CREATIVE) {
						sendMsg(this.actPlayer, "&cCan't, player is in Creative Mode");
						return true;
					}
				}
			}
			// Check on "from" player permission to include size permissions
			if(!console) {
				// Denial needs both checks to fail. A player without the specific size permission
				// still passes if they hold knapsacks.size.*.
				if(!plugin.hasSizePermission(from, Integer.valueOf(args[2]))) {
					if (!plugin.hasPermission(from, "knapsacks.size.*") ) {
						sendMsg(ChatColor.RED+"No permission to give a "+args[2]+" slot knapsack");
						if (!console && SoundEvents.areSoundsEnabled())
							Sounds.instance.playSound(
									actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), 
									Sounds.instance.getVolume(), 
									Sounds.instance.getPitch());
						return true;
					}
				}
			}
			// The space check is made against the recipient. When giving to another player, both
			// players are told; for console, the recipient is told and the event is logged; for a
			// self-give, only the sender is told.
			if(!plugin.hasSpace(recipient) && recipient.isOnline()) {
				// Recipient has no room: tell the players involved
				if(giveOther) {
					if(!console) {
						from.sendMessage((ChatColor.RED+"" + recipient.getName()+" is out of space! Can't Give!! Notifying the player now..."));
						recipient.sendMessage((ChatColor.LIGHT_PURPLE + "" + from.getName() +" tried to send u a knapsack but u are full! Drop something!"));
					} else {
						if(Knapsacks.debug)
							System.out.println(recipient.getName()+" is out of space! Informing that player now...");
						recipient.sendMessage((ChatColor.LIGHT_PURPLE + "An attempt to give you a knapsack failed! Inv. full!!"));
						Knapsacks.logger.log(Level.INFO, 
								String.format("%s %s IS OUT OF SPACE! Notifying the player now!", "[Knapsacks]:", recipient.getName()));
					}
				} else {
					sendMsg((!console?ChatColor.RED:"")+"You do not have enough space for this Knapsack!");
					if (!console && SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(
								actPlayer, SoundEvents.EventName.CANTGIVE.getNodeName(), 
								Sounds.instance.getVolume(), 
								Sounds.instance.getPitch());
				}
				return true;
			}
			// MAX_OVERRIDE on the recipient bypasses this total-knapsack cap and the per-size cap
			// below.
			if(SackMethods.instance.atMaxKnapsacks(recipient) && !recipient.hasPermission(Perms.MAX_OVERRIDE.getNode())) {
				if(giveOther) {
					if(!console) {
						from.sendMessage((ChatColor.RED+ recipient.getName()+" will exceed the allowed max. sacks! Can't give!!"));
						recipient.sendMessage((ChatColor.LIGHT_PURPLE + from.getName() +" tried to send u a knapsack. U will excede max allowed sacks!!"));
					} else {
						if(Knapsacks.debug)
							System.out.println(recipient.getName()+" will exceed the max. sacks allowed, can't give it to that player!");
						Knapsacks.logger.log(Level.INFO, 
								String.format("%s %s will exceed allowed max. sacks! Can't give!", "[Knapsacks]:", recipient.getName()));
					}
				} else {
					sendMsg((!console?ChatColor.RED:"")+"Nope, you will exceed the total allowable Player Knapsacks!");
					if (!console && SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(
								actPlayer, SoundEvents.EventName.CANTGIVE.getNodeName(), 
								Sounds.instance.getVolume(), 
								Sounds.instance.getPitch());
				}
				return true;
			}
			
			// The per-size cap is checked for the requested size in args[2], with the same message
			// routing as the total cap.
			if(SackMethods.instance.atMaxSacks(recipient, args[2]) && !recipient.hasPermission(Perms.MAX_OVERRIDE.getNode())) {
				if(giveOther) {
					if(!console) {
						from.sendMessage((ChatColor.RED+ recipient.getName()+" will exceed the Knapsacks allowed for that size!"));
						recipient.sendMessage((ChatColor.LIGHT_PURPLE + from.getName() +" tried to send u a knapsack but u would exceed your Knapsacks for the size!"));
					} else {
						if(Knapsacks.debug)
							System.out.println(recipient.getName()+" will exceed the Knapsacks allowed for that size!");
						Knapsacks.logger.log(Level.INFO, 
								String.format("%s %s will exceen the Knapsack allowed for that size!", "[Knapsacks]:", recipient.getName()));
					}
					if (!console && SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(
								recipient, SoundEvents.EventName.NOMOVE.getNodeName(), 
								Sounds.instance.getVolume(), 
								Sounds.instance.getPitch());
				} else {
					sendMsg((!console?ChatColor.RED:"")+"Nope, you will exceed the allowable Knapsacks for that size!");
					if (!console && SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(
								actPlayer, SoundEvents.EventName.CANTGIVE.getNodeName(), 
								Sounds.instance.getVolume(), 
								Sounds.instance.getPitch());
				}
				return true;
			}
		}
		
		// A player giving to themself is refused in Creative mode only at this point, after every
		// format, permission and cap check has passed.
		if(!giveOther && actPlayer.getGameMode() == GameMode.CREATIVE) {
			sendMsg(this.actPlayer, "&cCan't while in Creative Mode");
			return true;
		}
		
		// The uuid owns the new row: the recipient for console and give-other cases, or the sender
		// for self-gives.
		String uuid ="";
		if(!console) 
			uuid = giveOther?recipient.getUniqueId().toString():from.getUniqueId().toString();
		else
			uuid = recipient.getUniqueId().toString();
		
		// The display name comes from the config key Knapsacks.<enum sack name>.Name and is passed
		// to truncate with a limit of 22. A null result falls back to a fixed default name.
		String configName = plugin.getConfig().getString("Knapsacks."+SackItems.getEnumSackName(args[2])+".Name");
		String sackName = truncate(configName, 22);
		if(null==sackName) {
			// Name in config is missing
			sackName ="..-=Knapsack=-..";
		}
		
		String sackOwner;
		
		// The row is first created under the placeholder name tmp, with the parsed size and the
		// current date from Utils.formatDate. This lets the table-assigned id be looked up by that
		// placeholder on the next line.
		SackData.instance.createKnapsack(uuid, "tmp", sackName, Integer.parseInt(args[2]), 0, -1, "", null, Utils.formatDate(), null, null, null, null);
		int sackId = SackData.instance.getKnapsackId(uuid, "tmp");
		
		// With id 42, for example, the name becomes Knapsack~42. The dropdays command rebuilds the
		// same form from an id when it calls knapsackExist.
		String knapsack = "Knapsack~"+sackId;
		// Rename the "tmp" entry now that we have the unique id from the table
		SackData.instance.setKnapsackName(uuid, knapsack, sackId);
		// Assemble the Knapsack now
		ItemStack item = SackItems.buildItem(SackItems.getEnumSackName(args[2]));
		ItemMeta itemMeta = item.getItemMeta();
		itemMeta.setDisplayName(sackName);
		
		// Lore order matters. Index 0 holds the knapsack name and index 1 the yellow owner name;
		// getSetSackOwnerInfo later reads lore.get(1) with its color stripped.
		ArrayList<String> lore = new ArrayList<String>();
		lore.clear();
		// Set the Lore info
		
		lore.add(knapsack); // set knapsack name/id#
		if(!console)
			lore.add(ChatColor.YELLOW+(giveOther?recipient.getName():from.getName()));	// set owner of knap 
		else
			lore.add(ChatColor.YELLOW+recipient.getName());
		itemMeta.setLore(lore);
		item.setItemMeta(itemMeta);
		
		// Console always has giveOther set, so the recipient branch covers console gives. The
		// inner branch handles a player giving to themself.
		if(giveOther) 
			recipient.getInventory().addItem(item);
		else
		if (!console)
			from.getInventory().addItem(item);
		
		
		// Owner info is recorded for the same player who just received the item, using the owner
		// name from lore index 1 and the current date.
		if(!console) 
			sackOwner = SackMethods.instance.getSetSackOwnerInfo(giveOther?recipient:from, ChatColor.stripColor(lore.get(1)), Utils.formatDate());
		else
			sackOwner = SackMethods.instance.getSetSackOwnerInfo(recipient, ChatColor.stripColor(lore.get(1)), Utils.formatDate());
		
		// Notify recipient
		recipient.sendMessage(ChatColor.DARK_GREEN + 
				"You have been given an " + sackName + " Knapsack!");
		// Only a player giving to someone else gets a delivery confirmation. The other cases print
		// only when debug is on.
		if(giveOther && !console) // If you're not giving it to yourself
			from.sendMessage(ChatColor.DARK_GREEN + recipient.getName() + " has recieved the Knapsack you sent!");
		else
			if(Knapsacks.debug)
				System.out.println(ChatColor.stripColor(recipient.getName())+" has recieved the Knapsack you sent!");
		// The console log line is written only when the general console notification service is
		// enabled.
		if(NotificationServices.getNsGeneralConsoleEnabled()) {
			Knapsacks.logger.log(Level.INFO, String.format("%s %s -(%s) was given a %s Knapsack(%s: [%s]) from %s", "[Knapsacks]:",
					recipient.getName(), sackOwner, sackName, args[2], knapsack, sender.getName()));
		}
		return true;
	}

	/**
	 * Casts the sender to Player; OnCommand calls this only when the sender is not the console.
	 * When sounds are enabled, it also plays the no-permission sound to actPlayer.
	 */
	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(
						actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), 
						Sounds.instance.getVolume(), 
						Sounds.instance.getPitch());
			return true;
		}
		return false;
	}
}

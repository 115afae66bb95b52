/*
 * Handles the give command, which creates a knapsack record of a requested size and hands the
 * matching item to the sender or to another online player, from a player or the console. The size
 * is validated first, then both players are resolved and the permission, inventory space and
 * knapsack limit checks run; each failure replies or logs and returns. On success a record is
 * created through SackData, an item with a name and lore tied to that record is built, owner info
 * is stored and the parties are notified. The console flag, set on each call, decides throughout
 * whether colors, sounds and the player-only checks apply.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sacks.SackSizes;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Give extends CommandHandler {
	private boolean console;

	public Give(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		console = false;

		if (sender.getName().equalsIgnoreCase("CONSOLE"))
			console = true;
		else
			player = (Player) sender;

		// Do they have basic perms?
		if (!console)
			if (isInvalid(sender, Perms.GIVE.getNode()))
				return true;

		// from stays null for the console; giveOther marks a give to someone other than the sender
		// and decides where the item goes and who is told.
		Player from = null;
		Player recipient = null;
		Boolean giveOther = false;

		// Are the correct number of arguments?
		if (args.length > 2 && args.length <= 3) {
			// Is valid size
			if (!Utils.isNumeric(args[2])) {
				// The enclosing condition requires exactly three arguments; args[2] is checked in
				// this order: numeric, an allowed size interval, then enabled on the server.
				sendMsg((!console ? ChatColor.RED : "") + "Invalid argument! Expecting a size number!");
				sendMsg((!console ? ChatColor.RED : "") + "[size] can be intervals of "
						+ SackSizes.Sizes.MIN_SIZE.getMinMaxSize() + " not exceeding "
						+ SackSizes.Sizes.MAX_SIZE.getMinMaxSize());
				if (!console)
					if (SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(),
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			} else if (!SackSizes.isValidSackSize(args[2])) {

				sendMsg((!console ? ChatColor.RED : "") + "Invalid size. [size] must be intervals of "
						+ SackSizes.Sizes.MIN_SIZE.getMinMaxSize() + " not exceeding "
						+ SackSizes.Sizes.MAX_SIZE.getMinMaxSize());

				if (!console)
					if (SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(),
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;

			} else if (!plugin.sackEnabled(args[2])) {
				sendMsg((!console ? ChatColor.RED : "") + "This Knapsack is Currently Disabled on the Server!!");
				if (!console)
					if (SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(),
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			} else {
				// get players
				from = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(sender.getName())));
				// Both players are looked up by UUID from their names with color codes stripped;
				// from is not used on the console paths.
				recipient = plugin.getServer().getPlayer(plugin.getUUID(ChatColor.stripColor(args[1])));

				// Is valid player
				if (recipient == null) {
					if (!console)
						sendMsg(ChatColor.RED + args[1] + " is not a valid player or offline!");
					else
						Knapsacks.logger.log(Level.WARNING,
								String.format("%s %s is Offline or Not a valid Player!!", "[Knapsacks]::[give]:",
										args[1]));
					return true;
				}

				// Switch last to reflect other
				if (console)
					giveOther = true;
				if (!console)
					if (!recipient.getUniqueId().equals(from.getUniqueId())) {
						giveOther = true;
						// Does the sender have perms to give to others?
						if (!plugin.hasPermission(from, Perms.GIVE_OTHER.getNode())) {
							sendMsg((!console ? ChatColor.RED : "")
									+ "You do not have permission to give other players Knapsacks!");
							if (!console)
								if (SoundEvents.areSoundsEnabled())
									Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(),
											Sounds.instance.getVolume(), Sounds.instance.getPitch());
							return true;
						}
					}

				// Is valid size perms and size space
				if (!console)
					if (!plugin.hasSizePermission(from, Integer.valueOf(args[2]))
							&& !plugin.hasPermission(from, "knapsacks.size.*")) {
						sendMsg(ChatColor.RED + "You do not have permission to give a " + args[2] + " slot knapsack");

						if (!console)
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(),
										Sounds.instance.getVolume(), Sounds.instance.getPitch());
						return true;
					}

				// Check for full user inventory
				if (!plugin.hasSpace(recipient) && recipient.isOnline()) {

					// When giving to someone else, both sides are told; from the console the
					// recipient gets a message and the refusal is written to the server log.
					if (giveOther) {
						if (!console) {
							from.sendMessage(ChatColor.RED + recipient.getName()
									+ " is out of space! Can't Give!! Notifying the player now...");
							// Let the player know
							recipient.sendMessage(ChatColor.LIGHT_PURPLE + from.getName()
									+ " tried to send u a knapsack but u are full! Drop something!");
						} else {
							recipient.sendMessage(ChatColor.LIGHT_PURPLE
									+ "An attempt to give u a knapsack failed! U are full!!");
							Knapsacks.logger.log(Level.INFO,
									String.format("%s %s IS OUT OF SPACE! Notifying the player now!", "[Knapsacks]:",
											recipient.getName()));
						}

						return true;
					} else {
						sendMsg((!console ? ChatColor.RED : "") + "You do not have enough space for this Knapsack!");
						if (!console)
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, SoundEvents.EventName.CANTGIVE.getNodeName(),
										Sounds.instance.getVolume(), Sounds.instance.getPitch());
						return true;
					}

					// Player can have a sack, have they reached max?
				} else if (SackMethods.instance.atMaxKnapsacks(recipient)
						&& !recipient.hasPermission(Perms.MAX_OVERRIDE.getNode())) {
					if (giveOther) {
						if (!console) {
							from.sendMessage(ChatColor.RED + recipient.getName()
									+ " will exceed the allowed max. sacks! Can't give!!");
							// Let the player know
							recipient.sendMessage(ChatColor.LIGHT_PURPLE + from.getName()
									+ " tried to send u a knapsack. U will excede max allowed sacks!!");
						} else
							Knapsacks.logger.log(Level.INFO, String
									.format("%s %s will exceed allowed max. sacks! Can't give!", "[Knapsacks]:",
											recipient.getName()));
						return true;
					} else {
						sendMsg((!console ? ChatColor.RED : "")
								+ "Nope, you will exceed the total allowable Player Knapsacks!");
						if (!console)
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, SoundEvents.EventName.CANTGIVE.getNodeName(),
										Sounds.instance.getVolume(), Sounds.instance.getPitch());
						return true;
					}

					// Player can still have a sack, have we reached max for the
					// size?
				} else if (SackMethods.instance.atMaxSacks(recipient, args[2])
						&& !recipient.hasPermission(Perms.MAX_OVERRIDE.getNode())) {
					if (giveOther) {
						if (!console) {
							from.sendMessage(ChatColor.RED + recipient.getName()
									+ " will exceed the Knapsacks allowed for that size!");
							// Let the player know
							recipient.sendMessage(ChatColor.LIGHT_PURPLE + from.getName()
									+ " tried to send u a knapsack but u would exceed your Knapsacks for the size!");
						} else
							Knapsacks.logger.log(Level.INFO,
									String.format("%s %s will exceen the Knapsack allowed for that size!", "[Knapsacks]:",
											recipient.getName()));

						// This branch is the one where the recipient hears a sound, and only when
						// a player sent the knapsack.
						if (!console)
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(recipient, SoundEvents.EventName.NOMOVE.getNodeName(),
										Sounds.instance.getVolume(), Sounds.instance.getPitch());
						return true;
					} else {
						sendMsg((!console ? ChatColor.RED : "")
								+ "Nope, you will exceed the allowable Knapsacks for that size!");
						if (!console)
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, SoundEvents.EventName.CANTGIVE.getNodeName(),
										Sounds.instance.getVolume(), Sounds.instance.getPitch());
						return true;
					}
				}
			}

		} else {
			// Not recognized
			if (!console) {
				sendMsg(ChatColor.RED + "Not valid for the [GIVE] command!");
				sendMsg(ChatColor.YELLOW + "/ks give [player] [size]");
				sendMsg(ChatColor.YELLOW + this.cmdsHelp);
			} else {
				sendMsg("Not valid for the [GIVE] command!");
				sendMsg("ks give [player] [size]");
			}
			if (!console)
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(),
							Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}

		// Owner of the new knapsack
		String uuid = "";
		// The record belongs to the recipient whenever giveOther is true, which includes every
		// console give, and to the sender otherwise.
		if (!console)
			uuid = (giveOther ? recipient.getUniqueId().toString() : from.getUniqueId().toString());
		else
			uuid = recipient.getUniqueId().toString();

		// The display name is read from the config path Knapsacks.<enum name for the size>.Name
		// and cut to 22 characters; a null result falls back to the default name.
		String configName = plugin.getConfig().getString("Knapsacks." + SackItems.getEnumSackName(args[2]) + ".Name");
		configName = truncate(configName, 22);
		String sackName = (configName == null ? "..-=Knapsack=-.." : configName);

		/** Create new Knapsack **/
		SackData.instance.createKnapsack(uuid, "tmp", sackName, Integer.parseInt(args[2]), 0, -1, "", null,
				Utils.formatDate(), null, null);

		// Get the ID and set the Name
		int sackId = SackData.instance.getKnapsackId(uuid, "tmp");
		// The record was created under the placeholder key "tmp", and its id is read back through
		// that key; setKnapsackName then gets the key built from the id, for example id 12 gives
		// "Knapsack~12".
		String knapsack = "Knapsack~" + sackId;
		// Set Knapsack name
		SackData.instance.setKnapsackName(uuid, knapsack, sackId);

		// Give knapsack
		ItemStack item = SackItems.buildItem(SackItems.getEnumSackName(args[2]));
		ItemMeta itemMeta = item.getItemMeta();
		itemMeta.setDisplayName(sackName);

		ArrayList<String> lore = new ArrayList<String>();
		lore.clear();
		lore.add(knapsack);
		if (!console)
			lore.add(ChatColor.YELLOW + (giveOther ? recipient.getName() : from.getName()));
		else
			lore.add(ChatColor.YELLOW + recipient.getName());

		itemMeta.setLore(lore);
		item.setItemMeta(itemMeta);

		// Give item
		if (giveOther)
			recipient.getInventory().addItem(new ItemStack[] { item });
		else if (!console)
			from.getInventory().addItem(new ItemStack[] { item });

		// Associate the knapsack with target user
		String sackOwner = "";
		// The player who got the item, the plain owner name and the current date are passed in;
		// the returned string is used only in the log line below.
		if (!console)
			sackOwner = SackMethods.instance.getSetSackOwnerInfo((giveOther ? recipient : from),
					ChatColor.stripColor(lore.get(1)), Utils.formatDate());
		else
			sackOwner = SackMethods.instance.getSetSackOwnerInfo(recipient, ChatColor.stripColor(lore.get(1)),
					Utils.formatDate());

		// Notify
		recipient.sendMessage(ChatColor.DARK_GREEN + "You have been given an " + sackName + " Knapsack!");
		// The recipient is told in every successful case, while the sender gets a confirmation
		// only when one player gives to another.
		if (giveOther && !console)
			from.sendMessage(ChatColor.DARK_GREEN + recipient.getName() + " has recieved the Knapsack you sent!");

		// The give is logged to the console only when general console notifications are enabled.
		if (NotificationServices.getNsGeneralConsoleEnabled())
			Knapsacks.logger.log(Level.INFO,
					String.format("%s %s -(%s) was given a %s Knapsack(%s: [%s]) from %s", "[Knapsacks]:",
							recipient.getName(), sackOwner, sackName, args[2], knapsack, sender.getName()));

		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Reached only for player senders, since it casts to Player; on a missing node it sends a
		// message, plays NOPERMS and returns true so OnCommand stops.
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(),
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		return false;
	}

}

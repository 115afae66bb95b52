/*
 * Handles the item lookup subcommand by searching Vault's item list for entries whose text
 * contains the second argument and sending every hit as one coloured message with name and
 * id:subtype. A permission check runs first, and the overridden isInvalid replies and plays a
 * no-permission sound when it fails. Any argument count other than two gets usage help and, when
 * sounds are enabled, an invalid-command sound.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ItemLookup extends CommandHandler {

	public ItemLookup(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String args[]) {
		// Both fields must be set before isInvalid runs, because it plays its sound to the player
		// field.
		this.sender = sender;
		player = (Player) sender;

		if (isInvalid(sender, Perms.TOUCH.getNode())) {
			return true;
		}
		if (args.length == 2) {
			List<ItemInfo> items = new ArrayList<ItemInfo>();
			StringBuilder result = new StringBuilder();
			boolean match = false;
			items = Items.getItemList();
			for (ItemInfo item : items) {
				if (item != null) {
					// Both sides are lowercased, so "PLANK" and "plank" match the same entries;
					// the text searched is the item's toString, not the name field shown.
					if (item.toString().toLowerCase().contains(args[1].toLowerCase())) {
						match = true;
						result.append(ChatColor.AQUA).append("Item: ").append(ChatColor.GOLD).append(item.name).append(ChatColor.GOLD).append(" (").append(ChatColor.GRAY).append(item.getId()).append(ChatColor.WHITE).append(":").append(ChatColor.GRAY).append(item.getSubTypeId()).append(ChatColor.GOLD).append(")")
								.append("\n");
					}
				}
			}
			// With no hits only this not-found line is sent, and the footer below is skipped.
			if (!match) {
				result.append("&aNo matches found... &c").append(args[1]);
			}

			if (match) {
				result.append(ChatColor.LIGHT_PURPLE).append("When entering items for fills, type the item name above").append("\n").append(ChatColor.RED).append("without spaces").append(ChatColor.LIGHT_PURPLE).append(" or enter the items id listed(#:#)").append("\n").append(ChatColor.AQUA).append("-----------------------------------------------------");
			}
			sendMsg(player, result.toString());
			return true;
		}
		// Reached whenever the count is not two: three or more arguments add an error line, while
		// zero or one get only the usage lines.
		if (args.length > 1) {
			sendMsg(ChatColor.DARK_RED + "Not valid for the [ITEM] command!");
		}
		sendMsg(ChatColor.YELLOW + "/ks item [item name, id or short name]");
		sendMsg(ChatColor.YELLOW + "-- ex: '&aplank&e' show items referencing name '&aplank&e'");
		sendMsg(ChatColor.YELLOW + "-- ex: '&apotion&e' show items referencing name '&apotion&e'");
		sendMsg(ChatColor.YELLOW + "-- ex: '&a17&e' show items referencing item id'&a17&e'");
		sendMsg(ChatColor.YELLOW + "-- ex: '&a:3&e' show items referencing durability of '&a3&e'");
		if (SoundEvents.areSoundsEnabled()) {
			Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Returning true tells OnCommand to stop after the reply and sound.
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&4You don't have permission for that!");
			if (SoundEvents.areSoundsEnabled()) {
				Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		}
		return false;
	}

}

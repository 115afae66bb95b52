/*
 * Handles the clear command for a player: it checks permissions and arguments, finds the numbered
 * knapsack under the sender's UUID, and empties it, first dropping its items at the player's feet
 * if asked. The fields carry state for one call from OnCommand into doClear, so OnCommand must set
 * uuid, knapsack, size and both drop flags before doClear runs.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Clear extends CommandHandler {
	private String knapsack;
	private String uuid;
	private int sackId;
	private int size;
	private boolean clearWithDrops;
	private boolean hasDropsPerm;

	public Clear(Knapsacks plugin) {
		super(plugin);
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) {
		this.sender = sender;
		this.player = (Player) sender;
		// Reset on each call so a -drop from an earlier call on this instance cannot carry over.
		clearWithDrops = false;

		// Do we have drop perms?
		hasDropsPerm = plugin.hasPermission(player, Perms.CLEAR_SACK_DROP.getNode());

		// Do we have basic perms?
		if (isInvalid(sender, Perms.CLEAR_SACK.getNode())) {
			return true;
		}

		// Are the correct number of arguments?
		if (args.length > 1 && Utils.isNumeric(args[1])) {
			// The key comes from the numeric second argument; for example, args[1] = "3" gives
			// sackId 3 and the key "Knapsack~3".
			uuid = player.getUniqueId().toString();
			sackId = Integer.valueOf(args[1]);
			// The size is read here so that doClear can rewrite the record with an empty array of
			// the same length.
			knapsack = "Knapsack~" + sackId;

			// Set the size for later
			size = SackData.instance.getKnapsackSize(uuid, knapsack);

			// Does the sender want to clear with drops ?
			if (args.length == 3 && args[2].contains("-drop")) {
				// clear with drops - no perm, deny
				if (!hasDropsPerm) {
					// Reached only with exactly three arguments when the third contains "-drop"
					// anywhere, so "-drops" matches too; without the drop permission the command
					// stops before anything is cleared.
					sendMsg(ChatColor.RED + "Your not allowed to drop items when clearing");
					if (SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(),
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
					return true;
				} // open for drops
				else
					clearWithDrops = true;
			}

			// Existence is checked after the drop handling, so a denied -drop is reported even for
			// a knapsack that does not exist.
			if (SackData.instance.knapsackExist(uuid, knapsack)) {
				doClear();
			} else {
				sendMsg(ChatColor.RED + args[1] + " is not a valid Knapsack!");
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(),
							Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			}
		} else {
			// invalid arguments
			sendMsg(ChatColor.RED + "Not valid for the [CLEAR] command!");
			sendMsg(ChatColor.YELLOW + "/ks clear [knapsack~id]");
			sendMsg(ChatColor.YELLOW + "/ks clear [knapsack~id] -drop");
			sendMsg(ChatColor.YELLOW + " or try " + cmdsHelp);
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(),
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		return true;
	}

	/**
	 * Each stack with a positive amount is dropped into the world if drops were requested and
	 * allowed, and its amount is then set to zero in both modes; the record is then saved as size
	 * empty slots, and a message and sound matching the mode follow.
	 */
	private void doClear() {
		String msg = "&aKnapsack (&7" + knapsack + "&a)";
		ItemStack itemDrop;
		ItemStack[] sackInv = null;

		// Get the items
		sackInv = SackData.instance.getKnapsackInventory(uuid, knapsack);

		// Trash or Drop ?
		if (sackInv != null) {
			for (ItemStack itemStack : sackInv) {
				itemDrop = itemStack;

				if (itemDrop != null && itemDrop.getAmount() > 0) {
					// only drop when the player asked for drops and has
					// permission
					if (hasDropsPerm & clearWithDrops) {
						// The pickup delay is in ticks, so 250 is about 12.5 seconds at the normal
						// 20 ticks per second.
						Item dropped = player.getWorld().dropItem(player.getLocation(), itemDrop);
						dropped.setPickupDelay(250);
					}
					itemDrop.setAmount(0);
				}
			}
		}
		// Clear knapsack
		SackData.instance.saveKnapsack(uuid, knapsack, size, new ItemStack[size]);

		if (!clearWithDrops) {
			msg += " items trashed!!";
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.CLEARSACK.getNodeName(),
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
		} else {
			msg += " items dropped!!";
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, SoundEvents.EventName.CLEARSACKDROPS.getNodeName(),
						Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
		sendMsg(msg);
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// Casts the sender to Player; on a missing node it sends a message, plays the NOPERMS
		// sound and returns true so the caller stops.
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

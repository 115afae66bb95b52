package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;

/**
 * KSNonCommands listens for player commands before the server processes them.
 * 
 * Cancels /more on a held knapsack, and saves the player's knapsacks
 * before an inventory clear command runs.
 */
public class KSNonCommands extends Utils implements Listener {
	
	public KSNonCommands(Knapsacks plugin) {
		super(plugin);
	}
	

	/**
	 * Command preprocessing runs before the command is dispatched, so the inventory snapshot below
	 * is taken before any clear command empties it.
	 */
	@EventHandler(priority = EventPriority.LOW)
	public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {

		// /more is compared with the whole message, a clear command by its first word.
		final String cmd = event.getMessage();
		final Player player = event.getPlayer();
		final Material item = player.getItemInHand().getType();
		
		// Both the material and the lore must match, so a plain item of a knapsack material can
		// still use /more.
		if (cmd.equalsIgnoreCase("/MORE") && SackItems.isItemOfMaterialKnapsack(item) && SackMethods.instance.hasKnapsackLore(player, null)) {

			sendMsg(player, ChatColor.DARK_RED + "NO WAY!  YOU CAN NOT STACK KNAPSACKS!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			// Cancelling keeps the command from reaching its handler.
			event.setCancelled(true);
		}

		// Determine if player is attempting to clear the inventory
		final String[] words = cmd.trim().split("\\s+");
		if(words[0].equalsIgnoreCase("/CI") || words[0].equalsIgnoreCase("/CLEARINVENTORY") || words[0].equalsIgnoreCase("/CLEAR")) {
			// A named online player is the one cleared, otherwise the sender
			final Player named = (words.length > 1) ? plugin.getServer().getPlayerExact(words[1]) : null;
			final Player target = (named != null) ? named : player;

			// Take a snapshot of the players inventory & save it
			InventoryManager.instance.saveInventory(target, false, true);

			// Load the saved snapshot inventory
			ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(target);	

			// Save the player's knapsacks from the snapshot so they can be restored
			SackData.instance.savePlayersKnapsacks( target.getUniqueId().toString(), invArray );

			// Play the notification sound
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(target, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());

			// Give the player feedback
			sendMsg(target, "&9All Knapsacks saved! &aUse &c/ks getsacks &ato restore!");			
		}		
	}
}

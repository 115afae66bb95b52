/*
 * Puts a player's saved inventory back after respawn, using a main-thread task scheduled for the
 * next tick. The task loads the inventory from InventoryManager, sets it, and plays the respawn
 * sound if sounds are enabled. It then clears both the saved inventory and the SackData death
 * record.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Respawn implements Runnable {

	private static Knapsacks plugin;
	private Player player;

	public Respawn(Knapsacks plugin, Player scheduledPlayer) {
		Respawn.plugin = plugin;
		this.player = scheduledPlayer;
	}

	@Override
	public void run() {
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
			@Override
			public void run() {
				Player pl = player;
				ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
				pl.getInventory().setContents(invArray);

				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(pl, SoundEvents.EventName.ONRESPAWN.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());

				// Clearing only after the restore keeps the record until it has been applied, and
				// prevents a second restore.
				InventoryManager.instance.clearSavedInventory(pl);
				SackData.instance.setPlayerDeathInv(pl.getUniqueId().toString(), null);

			}
		});
	}
}

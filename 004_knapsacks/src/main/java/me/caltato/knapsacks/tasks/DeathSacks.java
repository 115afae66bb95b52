/*
 * Restores a player's inventory after a death followed by a logout, using a main-thread task
 * scheduled ten ticks after run is called. The task prefers the inventory held by InventoryManager
 * and otherwise falls back to the death sacks stored in SackData. It then clears both records so
 * nothing is restored twice.
 */
package me.caltato.knapsacks.tasks;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DeathSacks implements Runnable {
	private static Knapsacks plugin;

	private Player player;

	public DeathSacks(Knapsacks plugin, Player scheduledPlayer) {
		DeathSacks.plugin = plugin;
		this.player = scheduledPlayer;
	}

	@Override
	public void run() {
		// Captured as a final local so the anonymous delayed task can use it.
		final String uuid = this.player.getPlayer().getUniqueId().toString();

		try {
			Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
				@Override
				public void run() {

					if (!InventoryManager.instance.hasSavedInventory(player)) {

						ItemStack[] invArray = SackData.instance.getDeathSacks(uuid);

						// A null array means no death sacks were stored, so the inventory is left
						// untouched.
						if (invArray != null) {
							Utils.sendMsg(player, ChatColor.GOLD + player.getName() + ", You died & quit out; Restoring any saved Knapsacks....");
							Knapsacks.logger.log(Level.INFO, String.format("%s %s has Knapsack(s) from last death.. loading...", "[Knapsacks]:", ChatColor.stripColor(player.getName())));

							// setContents replaces the whole inventory with the saved array rather
							// than merging into it.
							player.getInventory().setContents(invArray);

							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());

						}
					} // hasSaved
					else { // Player died - killed - relog scenario
						ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);

						if (invArray != null) {
							Utils.sendMsg(player, ChatColor.GOLD + player.getName() + ", You died & quit out; rendering any saved Knapsacks....");
							Knapsacks.logger.log(Level.INFO, String.format("%s %s has Knapsacks(s) from last death.. rendering...", "[Knapsacks]:", ChatColor.stripColor(player.getName())));

							player.getInventory().setContents(invArray);

						}

					} // else
					// Runs in both branches whether or not anything was restored, so a later login
					// finds neither a saved inventory nor death sacks.
					InventoryManager.instance.clearSavedInventory(player);
					SackData.instance.setPlayerDeathInv(player.getUniqueId().toString(), null);
				}

			}, 10L);
		} catch (Exception ex) {
			// Only failures while scheduling land here; the delayed task runs later, outside this
			// try.
			System.out.println("SacskOnDeathTask-Error-Exception:" + ex);
			System.out.println("SacksOnDeathTask-Error-Messsage : " + ex.getMessage());
		}
	}
}

/*
 * Gives a knapsack item back to a player 25 ticks after this object runs, if the player no longer
 * has it. The delayed task asks SackItems.isHolding for the named sack of the given owner. A null
 * result for an online player leads to a log line, and the stored stack is added to the inventory.
 * For an offline player only a log line is written.
 */
package me.caltato.knapsacks.tasks;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.supportmethods.SackItems;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RecoverLostKnapsack implements Runnable {

	private static Knapsacks plugin;

	private Player player;
	private String knapsack;
	private ItemStack sack;
	private String sackOwner;

	/**
	 * Returns a removed Knapsack to the player after a short delay.
	 *
	 */
	public RecoverLostKnapsack(Knapsacks plugin, Player spawnPlayer, String addBackKnapsack, String owner, ItemStack stack) {
		RecoverLostKnapsack.plugin = plugin;
		this.player = spawnPlayer;
		this.sackOwner = owner;
		this.sack = stack;
		this.knapsack = addBackKnapsack;
	}

	@Override
	public void run() {
		// Only the scheduling call is covered; exceptions thrown later inside the delayed task are
		// not caught here.
		try {
			Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
				@Override
				public void run() {
					ItemStack isHolding = SackItems.isHolding(knapsack, player, sackOwner);
					if ((isHolding == null) && player.isOnline()) {
						Knapsacks.logger.log(Level.INFO, String.format("%s %s(owned by: %s) was removed when used! Restoring to %s", "[Knapsacks]:", knapsack, sackOwner, ChatColor.stripColor(player.getName())));

						// The stack is forced to one item before it is added, whatever amount it
						// held.
						sack.setAmount(1);

						player.getInventory().addItem(sack);

					} else if (!player.isOnline()) {
						Knapsacks.logger.log(Level.INFO, String.format("%s Could not give %s(owned by %s) back to %s. Player is no longer online to render!", "[Knapsacks]:", knapsack, sackOwner, ChatColor.stripColor(player.getName())));										
					}
				}
			}, 25L);

		} catch (Exception ex) {
			System.out.println("RespawnKnapsackToPlayerTask-Error-Exception:" + ex);
			System.out.println("RespawnKnapsackToPlayer-Error-Messsage : " + ex.getMessage());
		}
	}
}

/*
 * Runs SystemMethods.doPlayerNameConversion for one player, two ticks after this Runnable itself
 * runs, as a synchronous Bukkit task.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.system.SystemMethods;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class KnapsackPlayerConversion implements Runnable {

	private static Knapsacks plugin;

	private Player player;

	/**
	 * Performs (delayed) Knapsack Player Conversion for a player.
	 * 
	 */
	public KnapsackPlayerConversion(Knapsacks plugin, Player scheduledPlayer) {
		KnapsackPlayerConversion.plugin = plugin;
		this.player = scheduledPlayer;
	}

	@Override
	public void run() {

		// The static plugin set by the latest constructor call owns the scheduled task.
		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

			@Override
			public void run() {
				Player pl = player;
				SystemMethods.instance.doPlayerNameConversion(pl);
			}
		}, 2L);
	}
}

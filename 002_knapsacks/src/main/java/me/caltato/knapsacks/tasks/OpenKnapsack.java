/*
 * Opens a knapsack later: running this object schedules a synchronous task three ticks on, which
 * passes the stored player, owner UUID, sack id and sack name to SackData.openKnapsack with false
 * as the last argument.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.supportmethods.SackData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class OpenKnapsack implements Runnable {

	private static Knapsacks plugin;

	private Player player;
	private int sackId;
	private String uuid;
	private String knapsack;

	/**
	 * Performs (delayed) Knapsack Open for a player.
	 *
	 */
	public OpenKnapsack(Knapsacks plugin, Player pl, String ownerUUID, int knapsackId, String sack) {
		// Static, so every instance schedules under the plugin passed most recently.
		OpenKnapsack.plugin = plugin;
		this.player = pl;
		this.sackId = knapsackId;
		this.uuid = ownerUUID;
		this.knapsack = sack;
	}

	@Override
	public void run() {

		Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {

			@Override
			public void run() {
				SackData.instance.openKnapsack(player, uuid, sackId, knapsack, false); 
			}
		}, 3L);
	}
}

/*
 * Opens a knapsack for a player three ticks after run is called, by scheduling
 * SackData.openKnapsack on the main thread with the owner UUID, sack id, sack string and a false
 * flag.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.SackData;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class OpenKnapsack implements Runnable {
	/**
	 * Static, so each new instance replaces it.
	 */
	private static Knapsacks plugin;

	private Player player;
	private int sackId;
	private String uuid;
	private String knapsack;

	public OpenKnapsack(Knapsacks plugin, final Player pl, String ownerUUID, int knapsackId, String sack) {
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

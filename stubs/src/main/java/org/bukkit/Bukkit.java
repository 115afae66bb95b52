package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Bukkit API: static access to the one running server. */
public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() { return server; }

	/**
	 * Replaces any earlier server; Bukkit's own setServer refuses a second server by throwing.
	 */
	public static void setServer(Server s) { server = s; }

	public static BukkitScheduler getScheduler() { return server.getScheduler(); }
	public static PluginManager getPluginManager() { return server.getPluginManager(); }
	public static ServicesManager getServicesManager() { return server.getServicesManager(); }
	public static Player[] getOnlinePlayers() { return server.getOnlinePlayers(); }
	public static Player getPlayer(String name) { return server.getPlayer(name); }
	public static Player getPlayer(UUID uuid) { return server.getPlayer(uuid); }
	public static World getWorld(String name) { return server.getWorld(name); }
	public static boolean addRecipe(Recipe recipe) { return server.addRecipe(recipe); }
	public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
}

/*
 * Declares far fewer methods than Bukkit's Server, which also offers getWorlds, getLogger and many
 * others that this interface lacks.
 */
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Bukkit API: the game server as a plug-in sees it. */
public interface Server {
	String getName();

	String getVersion();

	/** The 1.7-era shape the plugin's callers assign to Player[]. */
	Player[] getOnlinePlayers();

	OfflinePlayer[] getOfflinePlayers();

	Player getPlayer(String name);

	Player getPlayer(UUID uuid);

	Player getPlayerExact(String name);

	OfflinePlayer getOfflinePlayer(String name);

	OfflinePlayer getOfflinePlayer(UUID uuid);

	World getWorld(String name);

	boolean getOnlineMode();

	int broadcastMessage(String message);

	Inventory createInventory(InventoryHolder owner, int size, String title);

	boolean addRecipe(Recipe recipe);

	List<Recipe> getRecipes();

	PluginManager getPluginManager();

	BukkitScheduler getScheduler();

	ServicesManager getServicesManager();

	boolean dispatchCommand(CommandSender sender, String commandLine);

	PluginCommand getPluginCommand(String name, Plugin plugin);
}

package me.caltato.knapsacks.listeners;

import java.util.UUID;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.Migrations;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.FillNodes;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.tasks.DeathSacks;
import me.caltato.knapsacks.tasks.PlayerLogIn;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * These events take place when a user/player logins
 * or logs out of the server.
 * 
 */
public class KSPlayerLoginOut extends Utils implements Listener {
	public KSPlayerLoginOut(Knapsacks plugin) {
		super(plugin);
	}

	/******************************************************************
	 * Bukkit Event handler for player login.
	 * 
	 * @param PlayerJoinEvent event.
	 * @see PlayerJoinEvent
	 ******************************************************************/
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerLoginEvent(PlayerJoinEvent event) {
		Player player = event.getPlayer();
		String uuid = event.getPlayer().getUniqueId().toString();
		// This entry is keyed by the UUID object and holds the colour-stripped name. It is removed
		// again in the quit handler.
		plugin.players.put(player.getUniqueId(), ChatColor.stripColor(event.getPlayer().getName()));
		
		// If user/player is in Kill Task lists, remove!
		plugin.doPlayerKillTasks(uuid, player.getName());
		
		/*********************************************************
		 * One table per player, keyed by UUID.
		 * The table keeps track of all the players knapsacks.
		 *********************************************************/
		if(!SackData.instance.doesTableExist(uuid)){
			// The per-player table must exist before the migrations below run against it.
			Knapsacks.logger.info(String.format("%s Indexing %ss player tables...", "[Knapsacks]:", player.getName()));
			SackData.instance.createKnapsackTable(uuid);	// The player table created if previously did not exist.
		}
		
		/*********************************************************
		 * Always do table Migrations when user/player logs into server.
		 * Adds the "AFPItems" field if it does not exist.
		 * Adds the "AFFlags" field if it does not exist.
		 *********************************************************/
		Migrations.instance.doPlayerMigrations(ChatColor.stripColor(player.getName()),
				uuid, "AFPItems", "TEXT COLLATE NOCASE", "1.0.12");
		// Both migrations run on every login, adding their column only where it is missing.
		Migrations.instance.doPlayerMigrations(ChatColor.stripColor(player.getName()),
				uuid, "AFFlags", "TEXT COLLATE NOCASE", "1.0.12");

		// If the player does not have override permissions and player clean days are set,
		// the login cleanup task will run for the user/player.
		if(!plugin.hasPermission(player, Perms.CLEANUP_OVERRIDE.getNode())){
			// Login cleanup runs only when clean days are above 0. It is scheduled 4 ticks later
			// rather than run inside the join event.
			if(plugin.playerCleanDays > 0)
				plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new PlayerLogIn(plugin, player), 4L);
		}
		// If player does not own Knapsacks blow off any of this!
		if(SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))	&& 
				plugin.getConfig().getBoolean("Config.AllowKeepOnDeath") &&
			plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode()))
			plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new DeathSacks(plugin, player), 30L);

		/*****************************************************************
		 * Set the players gui records for Knapsacks
		 *****************************************************************/
		plugin.guiKnapsackPlayers.put(uuid, plugin.setPlayerGui(player, null, null, "0"));
		
		/*****************************************************************
		 * Set the players records for Auto Fill feature
		 *****************************************************************/
		if(plugin.hasPermission(player, Perms.AUTO_FILL.getNode())) {
			// Auto Fill state is built only for players with the auto fill permission, with all
			// three flags starting false.
			plugin.fillPlayerInfo.put(uuid, FillMethods.instance.setFillPlayerNodes(player, false, false, false));
		if(Knapsacks.debug)
			System.out.println("LOGIN: player: " + ChatColor.stripColor(player.getName()) + 
				" - filling_on? " + FillMethods.instance.getFillPlayerNode(player,
						FillNodes.FILLING_ON.getNode()));
		// Preferred items and flags are loaded only when the player's filling node is already on.
		if(FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode())){
			plugin.fillSackItems.put(uuid, FillMethods.instance.setFillSackPreferredItems(player));
			plugin.fillSackFlags.put(uuid, FillMethods.instance.setFillSackFlags(player));
		}
		}
	}
	/***************************************************************
	 * Bukkit Event handler for player logout. Handles the keep on death
	 * check and the Knapsack cleanup tasks for the user/player, then
	 * removes the player from the plugin maps.
	 * 
	 * @param PlayerQuitEvent event
	 * @see PlayerQuitEvent
	 ***************************************************************/
	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerLogoutEvent(PlayerQuitEvent event) {
		Player player = event.getPlayer();
		UUID uuid = event.getPlayer().getUniqueId();
		String playerUUID = player.getUniqueId().toString();
		
		/*********************************************************
		 * If Knapsacks death processing is enabled, the player is in the
		 * owners table and has the Keep On Death permission, check the
		 * players death state.
		 *********************************************************/
		if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName())) && //
			plugin.getConfig().getBoolean("Config.AllowKeepOnDeath") && //
			plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode()))
			SackMethods.instance.CheckPlayerOnDeath(player, playerUUID);
		
		// If the player does not have override permissions then the cleanup tasks
		// will run for the user/player.
		if(!plugin.hasPermission(player, Perms.CLEANUP_OVERRIDE.getNode())){
			// Logout cleanup needs both clean days above 0 and the logout setting on. If the
			// setting is off, only the kill tasks run. If it is on but clean days are 0, nothing
			// runs.
			if(plugin.playerCleanDays > 0 && NotificationServices.getEventExpiryAutoCleanAtLogout())
				SackMethods.instance.doSackCleanup(player, "LOGOUT");
			else if(!NotificationServices.getEventExpiryAutoCleanAtLogout()){
				plugin.doPlayerKillTasks(playerUUID, ChatColor.stripColor(player.getName()));
			}
		}
		// Remove from the Hash maps
		plugin.players.remove(uuid);
		plugin.guiKnapsackPlayers.remove(playerUUID);
		plugin.fillPlayerInfo.remove(playerUUID);
		plugin.fillSackFlags.remove(playerUUID);
		plugin.fillSackItems.remove(playerUUID);
	}
}

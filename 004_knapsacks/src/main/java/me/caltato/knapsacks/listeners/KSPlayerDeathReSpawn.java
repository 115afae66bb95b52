package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.tasks.Respawn;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

/**
 * These events take place when a players
 * dies for them then respawns.
 * 
 */
public class KSPlayerDeathReSpawn extends Utils implements Listener {
	/**
	 * The plugin reference passed in is handed to Utils, which supplies plugin and sendMsg to the
	 * handlers below.
	 */
	public KSPlayerDeathReSpawn(Knapsacks plugin) {
		super(plugin);
	}
	/******************************************************************
	 * Bukkit Event handler for player death.
	 * Fired when a player dies, and handling Knapsacks IAW plugin config values.
	 * If 'Config.AllowKeepOnDeath' is enabled and the player has the Keep On Death
	 * permission, the Knapsacks in the players inventory are saved in the users table.
	 * Otherwise the player is told that the Knapsacks were dropped where they died.
	 *
	 * @param PlayerDeathEvent event.
	 * @see PlayerDeathEvent
	 ******************************************************************/
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerDeath(PlayerDeathEvent event) throws Exception {
		Player player = event.getEntity();
		
		/*********************************************************
		 * If the specific user/player does not exist in the owners table then the user/player
		 * has no Knapsacks. If the option "Config.AllowKeepOnDeath" is disabled
		 * nothing is done here.
		 *********************************************************/
		if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))
				&& plugin.getConfig().getBoolean("Config.AllowKeepOnDeath")) {
			if (plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode())) {
				// Order matters: the inventory is saved from this death event first and then read
				// back, so the array written to the users table is the one from this death.
				InventoryManager.instance.saveInventory(player, event);
				ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
				/*********************************************************
				 * Save the Knapsacks of the players inventory in the users table
				 * so they can be restored upon player respawn.
				 *********************************************************/
				SackData.instance.saveDeathSacks(player.getUniqueId().toString(), invArray);
				// The player is told here only when the Knapsacks were saved; the else branch
				// covers players without the permission.
				sendMsg(player, ChatColor.BOLD + "" + ChatColor.GREEN + //
						ChatColor.stripColor(player.getName()) + ", You died, however " +
					    "your Knapsacks live on...");
			} else {
				// Without the Keep On Death permission nothing is saved and the event's drops are
				// left alone; the player is only told and warned.
				sendMsg(player, ChatColor.AQUA + "All Knapsacks in your inventory " //
						+ "were dropped where you died!!");
				sendMsg(player, ChatColor.GOLD + "You should work to get the " + 
				   "Knapsacks 'Keep On Death' permission!");
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, SoundEvents.EventName.CANTGIVE.getNodeName(), Sounds.instance.getVolume(),
							Sounds.instance.getPitch());
			}
		}
	}

	/******************************************************************
	 * Bukkit Event handler for player re-spawn.
	 * If the 'Config.AllowKeepOnDeath' plugin configuration value is enabled, 
	 * the player has the Keep On Death permission and a saved inventory exists,
	 * the saved Knapsacks are restored to the users' inventory.
	 *
	 * @param PlayerRespawnEvent event.
	 * @see PlayerRespawnEvent
	 ******************************************************************/
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerRespawn(PlayerRespawnEvent event) throws Exception {
		Player player = event.getPlayer();
		/*********************************************************
		 * If the specific user/player does not exist in the owners table then the user/player
		 * has no Knapsacks. If the option "Config.AllowKeepOnDeath" is disabled,
		 * or the player does not have the necessary Keep On Death permission
		 * nothing is restored.
		 *
		 *********************************************************/
		if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName()))
				&& plugin.getConfig().getBoolean("Config.AllowKeepOnDeath")) {
			if (plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode())) {
				// The restore is scheduled only when a saved inventory exists, so players who died
				// without the permission get no message and no task.
				if (InventoryManager.instance.hasSavedInventory(player)) {
					// The message goes out now, but the items come back later, from the scheduled
					// Respawn task on the main server thread, after the respawn event has
					// finished.
					sendMsg(player, ChatColor.GOLD + player.getName() + ", " + "restoring any saved Knapsacks to your inventory!!!");					
					// Restore the Knapsacks 20 ticks after the respawn.
					plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Respawn(plugin, player),
							20L);
				}
			}
		}
	}
}

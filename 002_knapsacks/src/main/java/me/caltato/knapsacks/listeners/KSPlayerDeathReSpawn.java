package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.managers.WorldManager;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.tasks.SpawnSacks;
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
 * Listener that stashes a sack owner's knapsacks on death and schedules their return after
 * respawn, only while death sacks are enabled in config.
 */
public class KSPlayerDeathReSpawn extends Utils implements Listener
{
	public KSPlayerDeathReSpawn(Knapsacks plugin)
	{
		super(plugin);
	}
	
	@EventHandler(priority=EventPriority.HIGH)
	public void onPlayerDeath(PlayerDeathEvent ev) throws Exception
	{
		// Variables
		Player player = ev.getEntity();
		// Check if player has previously had a knapsack
		if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName())) && plugin.getDeathSacksEnabled())
		{
			// With the keep permission, the inventory is saved first and then reloaded, so the
			// knapsacks stashed under the player's UUID come from that saved copy.
			if (plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode()))
			{
				// Save player's inventory
				InventoryManager.instance.saveInventory(player, ev);
				// Stash player's Knapsacks
				ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
				SackData.instance.savePlayersKnapsacks(player.getUniqueId().toString(), invArray);
				sendMsg(player, ChatColor.BOLD + "" + ChatColor.GREEN + "" + ChatColor.stripColor(player.getName()) + ", You died, however your Knapsacks live on...");
			}
			else
			{
				// Save the drop date to the player's Knapsacks
				InventoryManager.instance.saveKnapsacksWithDropDate(player, ev);
				// Without the keep permission only a drop date is recorded, and the knapsacks stay
				// with the death drops.
				if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTGIVE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				sendMsg(player, ChatColor.AQUA + "All Knapsacks fell off your back where your DEAD body lies!");
			}
		}
	}
	
	@EventHandler(priority=EventPriority.HIGH)
	public void onPlayerRespawn(PlayerRespawnEvent ev) throws Exception
	{
		// Variables
		Player player = ev.getPlayer();
		// Colour codes are stripped from the world name before the death sack world check and the
		// debug output.
		String pSpawnWorld = ChatColor.stripColor(ev.getRespawnLocation().getWorld().getName());
		if (SackData.instance.sackOwnerExist(ChatColor.stripColor(player.getName())))
		{
			if (Knapsacks.debug) System.out.println("RESPAWN-----PLAYER: " + ChatColor.stripColor(player.getName()) + ", WORLD: " + pSpawnWorld);
			if (plugin.getDeathSacksEnabled())
			{	// Death Sacks are enabled in config
				// check if the respawn world allows death sack spawning
				if (WorldManager.instance.allowDeathSackSpawnWorld(player, pSpawnWorld))
				{
					if (plugin.hasPermission(player, Perms.KEEP_ON_DEATH.getNode()))
					{	// Player has permissions to keep knapsacks on death, check if they have saved inventory await respawn
						// Nothing is scheduled when no saved inventory exists, so a respawn
						// without a prior save restores nothing.
						if (InventoryManager.instance.hasSavedInventory(player))
						{
							// The restore runs as a sync task 40 ticks later, about two seconds at
							// the usual 20 ticks per second.
							sendMsg(player, ChatColor.GOLD + "" + player.getName() + ", restoring your saved Knapsacks...");
							// Return players saved knapsacks and reequip them, with a 40 tick delay
							plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new SpawnSacks(plugin, player), 40L);
						}
					}
				}
			}
		}
	}

}

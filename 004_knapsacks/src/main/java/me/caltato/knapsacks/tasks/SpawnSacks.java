/*
 * Gives a player back their saved Knapsack items after respawn through a task scheduled on the
 * server thread. In an allowed world, the items are added to the inventory, a sound may play, and
 * the saved inventory and the death-sack entry are cleared.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.handlers.WorldManager;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Restore player inventory upon respawn after death
 *
 */
public class SpawnSacks implements Runnable {
	private static Knapsacks plugin;
	private Player player;
	

	public SpawnSacks(Knapsacks pl, final Player scheduledPlayer) {
		plugin = pl;
		player = scheduledPlayer;
		
	}

	@Override
	public void run() {
        // With no delay argument, Bukkit runs this task on a later server tick rather than inside
        // this call.
        Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                public void run(){		            	
                	Player pl = player;
	            	if(WorldManager.instance.allowDeathSackSpawnWorld(player,ChatColor.stripColor(player.getWorld().getName()))) {            		
				    	ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
				    	// addItem adds the items alongside what the player already holds, where
				    	// the login restore replaces the inventory.
				    	pl.getInventory().addItem(invArray);
				    	if(SoundEvents.areSoundsEnabled()) {
				    		Sounds.instance.playSound(pl, SoundEvents.EventName.ONRESPAWN.getNodeName(), Sounds.instance.getVolume(),Sounds.instance.getPitch());
				    	}
				    	InventoryManager.instance.clearSavedInventory(pl);
						SackData.instance.setPlayerDeathInv(pl.getUniqueId().toString(),null);
		    	} else {
		    		// disallowed
				    System.out.println("ReSpawnTask: No Re-spawning of Knapsacks in this World: "
				    		+ChatColor.stripColor(player.getWorld().getName()));		    			
		    	} 
                }
        });	
	}
}

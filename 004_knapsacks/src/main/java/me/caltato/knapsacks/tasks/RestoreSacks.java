/*
 * Restores a player's saved Knapsack items after login by scheduling a one-shot task on the server
 * thread 30 ticks later. run() first builds the chat and log texts from the restore reason. The
 * delayed task then checks the world and takes the items from the inventory manager's saved
 * inventory when one exists, or else from the death-sack store by UUID. It puts them into the
 * player's inventory and clears both stores.
 */
package me.caltato.knapsacks.tasks;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.InventoryManager;
import me.caltato.knapsacks.handlers.WorldManager;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Restore player inventory upon login
 * Variable [how] used to tell what this is for now..
 *
 */
public class RestoreSacks implements Runnable {
	/**
	 * Static, so each new instance overwrites the plugin reference that all instances share.
	 */
	private static Knapsacks plugin;
	private Player player;
	/**
	 * Compared case-insensitively with DEATH and INVCLEAR; any other value leaves just the yellow
	 * player name as the message and death as the log reason.
	 */
	private String how;
	
	public RestoreSacks(Knapsacks pl, final Player scheduledPlayer, final String restoreHow) {
		plugin = pl;
		player = scheduledPlayer;
		how = restoreHow;
	}

	@Override
	public void run() {
    	final String uuid = this.player.getPlayer().getUniqueId().toString();
    	String msg=ChatColor.YELLOW+player.getName();
    	String msg2="death";
    	if(how.equalsIgnoreCase("DEATH")) {
    		msg=msg+", You died & quit out; Restoring saved Knapsacks...";
    	}else if(how.equalsIgnoreCase("INVCLEAR")) {
    		msg=msg+", You quit out before &cretrieving your Knapsacks &efrom an inventory clear!  Retrieving now...";
    		msg2="an inventory clear";
    	}
    	// Final copies let the anonymous task below capture the texts chosen above.
    	final String restoreMsg=msg;
    	final String restoreMsg2=msg2;
    /*
     	DELAY SCHEDULED TASK
     	Restore the saved Knapsacks 30 ticks after login.
     */	        
	    try {
	    	
	        // Runs on the main thread after 30 ticks (1.5 seconds at 20 ticks per second); the try
	        // covers only this scheduling call, not exceptions thrown later inside the task.
	        Bukkit.getScheduler().scheduleSyncDelayedTask(plugin,  
				new Runnable() {
					public void run(){
					    
					   // In a world that does not allow death sacks, nothing is restored and both
					   // stores keep their data.
					   if(WorldManager.instance.allowDeathSackSpawnWorld(player,ChatColor.stripColor(player.getWorld().getName()))) {
							if(!InventoryManager.instance.hasSavedInventory(player)) {
								// Standard Retrieval!!
					    	    ItemStack[] invArray = SackData.instance.getDeathSacks(uuid);
					    	    if(invArray != null) {
							   		Utils.sendMsg(player,restoreMsg);		
							   		Knapsacks.logger.log(Level.INFO, String.format("%s %s has Knapsack(s) from %s.. loading...",
							   			"[Knapsacks]:",ChatColor.stripColor(player.getName()),restoreMsg2));
							   		// setContents replaces the whole inventory rather than adding
							   		// to it.
							   		player.getInventory().setContents(invArray);
							    	if(SoundEvents.areSoundsEnabled()) {
							    		Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(),Sounds.instance.getPitch());
							    	}							   
					    	    }
							} else {
								// Orphan entry retrieval!!
							    ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
							    if(invArray != null) {
							   		// The INVCLEAR text has no word Restoring, so for that reason
							   		// the message goes out unchanged.
							   		Utils.sendMsg(player,restoreMsg.replace("Restoring", "Rendering"));		
							   		Knapsacks.logger.log(Level.INFO, String.format("%s %s has Knapsacks(s) from %s.. rendering...",
							   			"[Knapsacks]:",ChatColor.stripColor(player.getName()),restoreMsg2));
							   		player.getInventory().setContents(invArray);							   		
							    }
							}
							// Both stores are cleared even when the loaded array was null.
							InventoryManager.instance.clearSavedInventory(player);
							// Remove player from being listed					   			   						
							SackData.instance.setPlayerDeathInv(player.getUniqueId().toString(),null);				   			   	
					   } else {
						   if(Knapsacks.debug) {
							   System.out.println(
								   	"deathSacksTask - player: "+ChatColor.stripColor(player.getName())+"-> spawn sacks not allowed in this world: "
								   	+ChatColor.stripColor(player.getWorld().getName())
								   	);
						   }
					   }
					}					   	
		        	}		
	    	
	    	,30L);	
	    	
    		
	    } catch (Exception ex) {
	    	System.out.println("SacskOnDeathTask-Error-Exception:"+ex);
			System.out.println("SacksOnDeathTask-Error-Messsage : "+ex.getMessage());   	
	    }		

	}

}

/*
 * Puts a player's saved knapsacks back into their inventory on the next server tick after run() is
 * called, with a chat message and an optional sound, provided the player's world allows sack
 * spawning. In that case, the saved inventory and the stored death inventory are cleared
 * afterwards, whether or not anything was added.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.managers.WorldManager;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class SpawnSacks implements Runnable {
    private static Knapsacks plugin;
    private Player player;
    
    public SpawnSacks(Knapsacks plugin, Player scheduledPlayer) {
        SpawnSacks.plugin = plugin;
        this.player=scheduledPlayer;
    }
    public void run() {
        // With no delay argument, the scheduler runs this task on the main thread at the next
        // tick; unlike the other tasks, no exception handler wraps the call.
        Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            public void run() {
                Player pl = player;
                if (WorldManager.instance.allowDeathSackSpawnWorld(player, ChatColor.stripColor(player.getWorld().getName()))) {
                    ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(pl);
                    // An empty array skips the message, sound and addItem, but still reaches the
                    // clearing below.
                    if (invArray.length > 0) {
                        Utils.sendMsg(pl, "&dPlacing Knapsacks on your back again...");
                        if (SoundEvents.areSoundsEnabled()){ Sounds.instance.playSound(pl, SoundEvents.EventName.ONRESPAWN.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());}
                        pl.getInventory().addItem(invArray);
                    }
                    InventoryManager.instance.clearSavedInventory(pl);
                    SackData.instance.setPlayerDeathInv(pl.getUniqueId().toString(), null);
                }else{
                    System.out.println("ReSpawnTask: No Re-spawning of Knapsacks in this World: "+ChatColor.stripColor(player.getWorld().getName()));
                }
            }
        });
    }
}

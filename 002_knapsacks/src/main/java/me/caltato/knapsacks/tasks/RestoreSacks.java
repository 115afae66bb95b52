/*
 * Gives a player back knapsacks saved from a previous session after they join. run() builds the
 * chat message and schedules a main-thread task 30 ticks later. If the world allows sack spawning,
 * the task adds items from the InventoryManager saved inventory when one exists, or otherwise from
 * the knapsacks stored in SackData. It then clears both the saved inventory and the stored death
 * inventory.
 */
package me.caltato.knapsacks.tasks;

import java.util.logging.Level;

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

public class RestoreSacks implements Runnable {
    /**
     * Static, so each construction replaces the plugin handle used by every instance.
     */
    private static Knapsacks plugin;
    private Player player;
    
    public RestoreSacks(Knapsacks plugin, Player scheduledPlayer) {
        RestoreSacks.plugin = plugin;
        this.player=scheduledPlayer;
    }
    public void run() {
        final String uuid = player.getPlayer().getUniqueId().toString();
        String msg = ChatColor.RED + player.getName();
        String logMsg = "quit-n-had-saved-sacks";
        msg += ", detected saved Knapsacks from last session...\nretrieving them now...";
        // Copied into a final local so the anonymous task can read it; the saved-inventory branch
        // swaps "retrieving" for "rendering" in this text.
        final String restoreMsg = msg;
        try {
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                public void run() {
                    Player pl = player;
                    if (WorldManager.instance.allowDeathSackSpawnWorld(player, ChatColor.stripColor(player.getWorld().getName()))) {
                        // The SackData copy is used only when InventoryManager holds no saved
                        // inventory, so items are never loaded from both sources in one run.
                        if (!InventoryManager.instance.hasSavedInventory(pl)) {
                            ItemStack[] invArray = SackData.instance.getPlayersKnapsacks(uuid);
                            // A null array means there are no stored knapsacks, and then nothing
                            // is sent or added.
                            if (invArray != null) {
                                Utils.sendMsg(pl, restoreMsg);
                                Knapsacks.logger.log(Level.INFO, String.format("%s %s has Knapsack(s) from %s.. loading...", "[Knapsacks]:", ChatColor.stripColor(pl.getName()), logMsg));
                                pl.getInventory().addItem(invArray);
                                if (SoundEvents.areSoundsEnabled()){ 
                                    Sounds.instance.playSound(pl, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                }
                            }
                        } else {
                            ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(pl);
                            if (invArray != null) {
                                Utils.sendMsg(pl, restoreMsg.replace("retrieving", "rendering"));
                                Knapsacks.logger.log(Level.INFO, String.format("%s %s has Knapsacks(s) from %s.. rendering...", "[Knapsacks]:", ChatColor.stripColor(pl.getName()), logMsg));
                                pl.getInventory().addItem(invArray);
                            }
                        }
                        // Runs after either branch, even when no items were found, so both stores
                        // are emptied whenever the world allows the restore.
                        InventoryManager.instance.clearSavedInventory(pl);
                        SackData.instance.setPlayerDeathInv(player.getUniqueId().toString(), null);
                    }else{
                        // In a world that disallows sack spawning, nothing is cleared, so the
                        // saved data is left in place.
                        if (Knapsacks.debug) System.out.println("RestoreSacksTask - player: "+ChatColor.stripColor(player.getName()) + "-> spawn sacks not allowed in this world: " + ChatColor.stripColor(player.getWorld().getName()));
                    }
                }
            },30L);
        } catch (Exception ex) {
            System.out.println("RestoreSacksTask-Error-Exception:" + ex);
            System.out.println("RestoreSacksTask-Error-Messsage : " + ex.getMessage());
        }    
    }
}

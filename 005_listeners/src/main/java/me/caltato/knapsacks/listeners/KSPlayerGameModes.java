/*
 * Moves a player's stored knapsacks between their back and storage when the player's game mode
 * changes, and only when the event is not cancelled at this handler's priority. On entering
 * creative, sack mode is turned off. If automatic save is configured and the player has knapsacks,
 * their inventory is saved together with those knapsacks and read back into knapsack storage. On
 * switching to survival or adventure, a restore is scheduled if automatic restore is on and a
 * saved inventory exists; if automatic restore is off, the player is told to use /ks getsacks
 * instead. A delayed auto-fill task follows in either direction.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.tasks.RestoreSacks;
import me.caltato.knapsacks.tasks.SetAutoFillStateGMC;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.ItemStack;

public class KSPlayerGameModes extends Utils implements Listener {


    public KSPlayerGameModes(Knapsacks plugin) {
        super(plugin);
    }

    
    
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerGameModeChange(PlayerGameModeChangeEvent event) {
        Player player = event.getPlayer();
        GameMode newGameMode = event.getNewGameMode();
        boolean hasKnapsackInventory = false;
        boolean knapsackAutoSave = false;
        boolean knapsackAutoRestore = false;
        int playerKnapsacks = 0;
        

        if (!event.isCancelled()) {
            knapsackAutoSave = plugin.getConfig().getBoolean("Config.CreativeGameMode.AutomaticSave");
            knapsackAutoRestore = plugin.getConfig().getBoolean("Config.CreativeGameMode.AutomaticRestore");
            hasKnapsackInventory = InventoryManager.instance.hasSavedInventory(player);
            // Number of knapsacks stored under the player's UUID; when it is zero, no restore,
            // save, reminder or auto-fill step runs.
            playerKnapsacks = SackData.instance.getPlayerKnapsacksTotalCount(player.getUniqueId().toString());
            

            
            // Only adventure and survival count as leaving creative here; a change to spectator
            // neither restores nor sends the reminder.
            if (playerKnapsacks > 0 && (newGameMode == GameMode.ADVENTURE || newGameMode == GameMode.SURVIVAL)) {
                if (knapsackAutoRestore) {
                    if (hasKnapsackInventory) {
                       // The restore runs 3 ticks later on the main thread, tagged "GMC", and only
                       // when a saved inventory existed before this change.
                       plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new RestoreSacks(plugin, player, "GMC"), 3L);
                    }
                } else {
                    sendMsg(player, "&dStored Knapsacks available! Use &f/ks getsacks &dto put them on your back!");
                }
            }
            
            if (newGameMode == GameMode.CREATIVE) {
                // sack mode is not allowed in creative
                if (Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode())) {
                    if (SoundEvents.areSoundsEnabled()) {
                        Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                    }
                    // A null block and the "GameModeChange" reason are passed because no block was
                    // clicked to trigger the swap.
                    SackLinkMethods.instance.preSackLinkSwap(player, null, "GameModeChange");
                    sendMsg(player, "&cSackMode turned Off... Not allowed in Creative!");
                }
                if (knapsackAutoSave && playerKnapsacks > 0) {
                    ItemStack[] storedSacks = SackData.instance.getPlayersKnapsacks(player.getUniqueId().toString());
                    // The inventory is saved together with the stored knapsacks, then read back;
                    // only a non-null, non-empty result is written into knapsack storage and
                    // reported to the player.
                    InventoryManager.instance.saveInventory(player, true, true, storedSacks);
                    
                    ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
                    if (invArray != null && invArray.length > 0) {
                        SackData.instance.savePlayersKnapsacks(player.getUniqueId().toString(), invArray);
                        if (SoundEvents.areSoundsEnabled()) {
                            Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                        }
                         sendMsg(player, "\n&dSaved all Knapsacks on your back!");
                    }
                }
            }
           
            
            // Scheduled 25 ticks out, which is later than the 3-tick restore above. It runs when
            // the player has knapsacks and either already had a saved inventory or is entering
            // creative.
            if (playerKnapsacks > 0 && (hasKnapsackInventory || newGameMode == GameMode.CREATIVE)) {
                plugin.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new SetAutoFillStateGMC(plugin, player, newGameMode), 25L);
            }
           
       }
   }
}

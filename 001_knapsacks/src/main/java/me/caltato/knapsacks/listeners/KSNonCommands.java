package me.caltato.knapsacks.listeners;


import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.managers.InventoryManager;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Listens for chat commands before they run, to block knapsack stacking and to save knapsacks
 * ahead of inventory clears.
 */
public class KSNonCommands extends Utils implements Listener
{
    public KSNonCommands(Knapsacks plugin) { super(plugin); }
    //BLOCK COMMAND if Knapsack is being clicked!
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event){
        //Block any new /more's if a player already has a Knapsack in hand or beind dragged
        String cmd = event.getMessage();
        Player player = event.getPlayer();
        
        // Only the bare command matches the whole message, so "/more 64" is not caught here.
        if (cmd.equalsIgnoreCase("/MORE")){
            if (SackMethods.instance.hasKnapsackLore(player, null)){
                sendMsg(player, ChatColor.DARK_RED + "NO WAY!  YOU CAN NOT STACK KNAPSACKS!");
                if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                event.setCancelled(true);
            }
        }

        // Save all knapsacks before the inventory gets cleared
        String[] parts = cmd.trim().split("\\s+");
        String base = parts[0];
        if (base.equalsIgnoreCase("/CI") || base.equalsIgnoreCase("/CLEARINVENTORY") || base.equalsIgnoreCase("/CLEAR")) {
            // Only the knapsacks of the player being cleared are saved: the named player if
            // online, otherwise the sender.
            Player target = parts.length > 1 ? plugin.getServer().getPlayerExact(parts[1]) : null;
            if (target != null) player = target;
            // The inventory is saved first, and the knapsacks are recorded from that saved copy
            // rather than the live inventory.
            InventoryManager.instance.saveInventory(player, false, true);
            ItemStack[] invArray = InventoryManager.instance.loadSavedInventory(player);
            SackData.instance.savePlayersKnapsacks(player.getUniqueId().toString(), invArray);
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOSEEKNAPSACK.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            sendMsg(player, "&9All Knapsacks saved! &aUse &c/ks getsacks &ato restore!");
        }
    }
}

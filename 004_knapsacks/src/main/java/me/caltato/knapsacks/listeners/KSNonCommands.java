/*
 * Listens for commands before they run and cancels /more when the player is holding a knapsack, so
 * knapsacks cannot be stacked that way. An item counts as a knapsack only if its material is a
 * knapsack material and it carries knapsack lore. The player then gets a message and, if sounds
 * are enabled, a sound.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class KSNonCommands extends Utils implements Listener {
  
  public KSNonCommands(Knapsacks plugin) {
    super(plugin);
  }


  /**
   * 
   * Restricts Knapsacks from being stacked with the /more command.
   * 
   * @param event
   */
  @EventHandler(priority = EventPriority.HIGH)
  public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {

    String cmd     =   event.getMessage();
    Player player  =   event.getPlayer();
    Material item  =   player.getItemInHand().getType();
     
     // getMessage returns the whole command line, so this catches only /more with no arguments, in
     // any letter case.
     if (cmd.equalsIgnoreCase("/MORE")) {

       if (SackItems.isItemOfMaterialKnapsack(item)) {
         
         if (SackMethods.instance.hasKnapsackLore(player)) {
           
           sendMsg(player, ChatColor.DARK_RED+"NO WAY MAN!  YOU CAN NOT STACK KNAPSACKS!");
       
           if (SoundEvents.areSoundsEnabled()) {
             Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTACK.getNodeName(),
                                       Sounds.instance.getVolume(), Sounds.instance.getPitch());
           }
           // Cancelling stops the command from running.
           event.setCancelled(true);
         }
       }
     }
  }
}

/*
 * Blocks taking another player's knapsack out of a chest while chest protection is on; true tells
 * the caller to cancel the click.
 */
package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Chests {

  private static Knapsacks plugin;
  
  public Chests(Knapsacks plugin) {
    Chests.plugin = plugin;
  }

  public static Boolean NoChestUse(Player player, String sackOwner) {
    
    if (Knapsacks.CHEST_PROTECTION) {
      // All four conditions must hold to deny: the player is not the owner, the sack is not an
      // unowned Crafted one, and the player has neither the touch-other permission nor op.
      if (!plugin.sameKnapsackOwners(sackOwner, player) && 
           !(sackOwner).equalsIgnoreCase("Crafted ")  && 
           !plugin.hasPermission(player, Perms.TOUCH_OTHER.getNode()) &&
           !player.isOp()) {
        
        Utils.sendMsg(player,ChatColor.RED+"No permission to steal that Knapsack");
 
        if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.CANTTAKEFROMCHESTS.getNodeName(),
                                  Sounds.instance.getVolume(), Sounds.instance.getPitch());
        }
        return true;
      }
    }
    
    return false;
  }
}

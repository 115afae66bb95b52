/*
 * Decides whether a player may craft a knapsack on a workbench, returning true when the caller
 * should cancel the click. It checks the craft permission, then permission for the crafted size,
 * then whether the player already holds the allowed maximum of crafted sacks. The first failure
 * plays its sound and returns.
 */
package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class Workbenches {
  
  private static Knapsacks plugin;
  
  public Workbenches(Knapsacks plugin) {
    Workbenches.plugin = plugin;
  }
  
  /**
   * 
   * NO PERMISSION TO USE WORKBENCH
   * @return Boolean
   */
  public static Boolean NoWorkbenchUse(Player player, String sackOwner, int craftSize,
                                                      String knapsack) {

    // Ops pass this check even without the craft node.
    if (!plugin.hasPermission(player, Perms.CRAFT.getNode()) && !player.isOp()) {
      Utils.sendMsg(player,ChatColor.RED+"No permission to Craft knapsacks");
      
      if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.NOWORKBENCH.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      
      return true;
    }
    
    // PLAYER DOES NOT HAVE KNAPSACK SIZE PERM
    if (!plugin.hasSizePermission(player, craftSize) && !plugin.hasPermission(player, "knapsacks.size.*")) {
      
      Utils.sendMsg(player, ChatColor.RED+"No permission to Craft knapsacks of that size ["+craftSize+"]");
      
      if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(),
                                  Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
      
    // PLAYER IS AT MAX ALLOWABLES FOR CRAFTED KNAPSACK
    } else if (SackMethods.instance.atMaxAllowables(player, knapsack, craftSize, true, true)) {
      
      // This branch plays only a sound. The caller also plays the no-workbench sound on every true
      // result, so the player may hear two sounds.
      if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      
      return true;
    } 
    
    // False means all three checks passed and the craft click may go ahead.
    return false;  
  }
}

/*
 * Gatekeeps renaming knapsack items in an anvil. NoAnvilUse runs the permission and ownership
 * checks. isBadAnvilSlotAction handles a click on the result slot by reading the sack's id and
 * owner from the lore and renaming it through SackData. Both return true when the caller should
 * cancel the click, and each denial sends a red message plus, when sounds are enabled, a sound.
 * The static plugin field is set by the constructor, which must run before either method.
 */
package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public class Anvils {

  private static Knapsacks plugin;
  
  public Anvils(Knapsacks plugin) {
    Anvils.plugin = plugin;
  }
  

  /**
   * Checks run in order and the first failure wins: rename permission or op, the unowned Crafted
   * owner, ownership rules, then size permission; false means every check passed.
   */
  public static Boolean NoAnvilUse(Player player,  String sackOwner, int size) {

    
    if (!plugin.hasPermission(player, Perms.ANVIL_RENAME.getNode()) && !player.isOp()) {
      Utils.sendMsg(player, ChatColor.RED+"No permission to rename knapsacks using Anvils");
      
      if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.NOANVIL.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    
    } else if (sackOwner.equalsIgnoreCase("Crafted ")) {
      // The owner value Crafted with its trailing space marks a sack nobody has opened yet, which
      // no player may rename, even an op.
      Utils.sendMsg(player, ChatColor.RED+"Not allowed to rename knapsacks until you "
                                      + "actually own it!\nOpen to take ownership first!");
      
      if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      return true;
    }
    
    // For another player's sack, the server setting must allow non-owner renaming and the player
    // must also hold the rename-other permission.
    if (!plugin.sameKnapsackOwners(sackOwner, player)) {
      if (!plugin.nonOwnerRenaming()) {
        Utils.sendMsg(player, ChatColor.RED+"Server Setting Forbids Renaming Other Players Knapsacks!");
        
        if (SoundEvents.areSoundsEnabled()) {
          Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
        }
        return true;
        
      } else if (!plugin.hasPermission(player,Perms.RENAME_OTHER.getNode())) {
        Utils.sendMsg(player, ChatColor.RED+"Your not allowed to do that to other players knapsacks!");
        
        if (SoundEvents.areSoundsEnabled()) {
          Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
        }
        return true;
      }
    } 
    
    // Either the size-specific permission or the wildcard knapsacks.size.* node is enough to pass.
    if (!plugin.hasSizePermission(player, size) && !plugin.hasPermission(player, "knapsacks.size.*")) {
      
      Utils.sendMsg(player,ChatColor.RED+"No permission to use Anvils for knapsacks of that size ["+size+"]");
      
      if (SoundEvents.areSoundsEnabled()) {
        Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(),
                                  Sounds.instance.getVolume(), Sounds.instance.getPitch());
      }
      
      return true;
    }
    
    return false;
  }

  @SuppressWarnings("deprecation")
  public static Boolean isBadAnvilSlotAction(Player player, InventoryClickEvent ev) {
        
  InventoryType.SlotType slot = ev.getSlotType();
    
  InventoryType.SlotType type = InventoryType.SlotType.CRAFTING;
  
  // Only a click on the anvil's result slot is handled; any other slot returns false and the click
  // proceeds.
  if (slot == InventoryType.SlotType.RESULT) {
  
      String knapsack  = ev.getCurrentItem().getItemMeta().getLore().get(0);
      String sackOwner = ChatColor.stripColor(ev.getCurrentItem().getItemMeta().getLore().get(1));
      String newName   = ev.getCurrentItem().getItemMeta().getDisplayName();
      // An empty display name is replaced with a placeholder so the rename still has a name to
      // store.
      if (newName.length() <=0) {
        newName = "* Unnamed *";
      }
        
      if (ev.getAction().name() != InventoryAction.NOTHING.toString()) {
   
        if (SackMethods.instance.isvalidName(player, knapsack, sackOwner, newName)) {
  
          // A successful rename only sends a message and falls through to false, so the click is
          // not cancelled.
          if (SackData.instance.renameSackName(knapsack, newName, sackOwner)) {
            Utils.sendMsg(player, ChatColor.GREEN+"Knapsack successfully renamed to : &6"+newName);
          } else {
            Utils.sendMsg(player, ChatColor.RED+"Error renaming knapsack to: "+newName);
            
            if (SoundEvents.areSoundsEnabled()) {
              Sounds.instance.playSound(player, SoundEvents.EventName.BADRENAME.getNodeName(),
                                        Sounds.instance.getVolume(),Sounds.instance.getPitch());
            }
            return true;
          }
          
        } else {
          
          return true;
        }
      }
    }  
    return false;
  }
}

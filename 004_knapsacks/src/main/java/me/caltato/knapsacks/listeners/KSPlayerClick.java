/*
 * Guards inventory clicks that involve a knapsack or an open knapsack GUI. It cancels the event
 * when a rule is broken and usually tells the player why with a message and sound. Per-player GUI
 * nodes for the open sack's id, owner and size are the shared state that links the clicked slot to
 * the sack being viewed. A left click first runs world checks. A clicked knapsack item then goes
 * through existence, touch permission, fill-chain, right-click and stashing checks, then anvil,
 * workbench or chest rules from Anvils, Workbenches and Chests. A non-knapsack item moved toward
 * an open sack is checked against the blacklists.
 */
package me.caltato.knapsacks.listeners;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.WorldManager;
import me.caltato.knapsacks.items.Anvils;
import me.caltato.knapsacks.items.Chests;
import me.caltato.knapsacks.items.Workbenches;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.GUInodes;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sacks.SackParser;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;

public class KSPlayerClick extends Utils implements Listener {
  
  public KSPlayerClick(Knapsacks plugin) {
    super(plugin);
  }
  

  @EventHandler(priority = EventPriority.HIGHEST)
  public void onPlayerClickEvent(InventoryClickEvent event) throws Exception {
    
    // The cast assumes the clicker is a Player.
    Player player    = (Player) event.getWhoClicked();
    int rawSlot      = 0;
    boolean rightClick    = event.getClick().isRightClick();
    boolean cItemHasMeta  = false;

    // Starts at 0 and is set to the open size on a left click, then to the stored size when the
    // clicked item names an owner.
    int size         = 0;   
    boolean cr       = false;
    
    // Nothing is checked when the clicked slot holds no item.
    if (event.getCurrentItem()!=null) {
      
      cItemHasMeta = event.getCurrentItem().hasItemMeta();
      rawSlot = event.getRawSlot();
    

      if (!rightClick) {
  
        String openSize = plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode());
        // A non-positive open size falls back to 5; for example 0 gives 5 and 27 stays 27.
        size = (Integer.valueOf(openSize) > 0) ? Integer.valueOf(openSize) : 5;
  
        // The global world rules are checked before the per-size sack rules, and either failure
        // cancels the click and returns.
        if (WorldManager.instance.failedWorldChecks(player, size, "GLOBAL")) {
          WorldManager.instance.cancelOutOfInv(player, size, "", event);
          event.setCancelled(true);
          return;
    
        } else if (WorldManager.instance.failedWorldChecks(player, size, "SACKS")) {
          WorldManager.instance.cancelOutOfInv(player, size, "size", event);
          event.setCancelled(true);
          return;
        } 
      }
      
      // An item is treated as a knapsack when its material is a knapsack material and it has meta
      // with lore.
      if (SackItems.isItemOfMaterialKnapsack(event.getCurrentItem().getType()) && cItemHasMeta
          && event.getCurrentItem().getItemMeta().hasLore()) {
          
        String dispName = event.getCurrentItem().getItemMeta().hasDisplayName()
            ? event.getCurrentItem().getItemMeta().getDisplayName() : "";
        String knapsack = event.getCurrentItem().getItemMeta().getLore().get(0);
    
        // The sack must exist under the clicking player's UUID; otherwise only a sound plays and
        // the handler returns without cancelling.
        if (!SackData.instance.knapsackExist(player.getUniqueId().toString(), knapsack)) {
          if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
          }
          return;
        }
      
        
        // The crafted size comes from the display name and is used only for the workbench checks.
        int craftSize    = SackParser.getCraftedSize(dispName);
        // With a single lore line the sack has no owner yet and keeps the Crafted value; a second
        // lore line names the owner, whose stored size replaces size.
        String sackOwner = "Crafted ";
        
        if (event.getCurrentItem().getItemMeta().getLore().size() > 1) {
          sackOwner = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getLore().get(1));
          size = SackData.instance.getKnapsackSize(SackData.instance.getSackOwnerUUID(sackOwner), knapsack);
        }
        
        // A display name containing Crafted marks a crafted sack, which skips the fill-chain and
        // right-click checks and follows the crafted stashing rules.
        cr = (dispName.contains("Crafted ")) ? true : false;
        
        
        //**** DETERMINE PERMISSIONS ****
        
        if (!plugin.hasPermission(player, Perms.TOUCH.getNode()) && 
            !sackOwner.equalsIgnoreCase(player.getName())) {
          // Without the touch permission, a player may still click sacks whose owner name matches
          // their own.
          event.setCancelled(true);
  
          sendMsg(player, ChatColor.RED+"Your not allowed to touch Knapsacks!");
          
          if (SoundEvents.areSoundsEnabled()) {
            Sounds.instance.playSound(player, SoundEvents.EventName.CANTMODIFY.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
          }
          return;
        } 
  
        // Fill-chain checks apply only to left clicks on uncrafted sacks when a container other
        // than the player's own crafting view is open.
        if (!rightClick && !cr && event.getInventory().getType() != InventoryType.CRAFTING) {
  
          if (FillMethods.instance.isPartOfFillChain(player,knapsack,sackOwner,rawSlot)) {
            event.setCancelled(true);
            return;
            
          }
        } 
    
        if (Knapsacks.ALLOW_OPEN_ON_RIGHT_CLICK && rightClick && !cr) {
          
          // When isRightClickable says no, the handler returns without cancelling the event.
          if (!SackMethods.instance.isRightClickable(player, event)) {
            return;
          }
        }
          
        // The stash rules below apply only while the player has a knapsack open, as recorded in
        // the GUI id and owner nodes.
        if (plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode()) != null 
            && plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode()) != null) {
          
          if (!event.isCancelled()) {
          // **** DETERMINE IF THEYVE CLICKED AN OPEN KNAPSACK ****
      
            if (rawSlot < Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode()))) {
        
              // Raw slots below the open size belong to the open sack itself; for example, with
              // size 27 a left click at slot 10 returns here and skips the stash rules.
              if (!rightClick) {
                // Slot is sack's Inventory & not a rightClick //
                return;
              } 
            } 
        
            // Crafted sacks are refused outright when crafted stashing is off.
            if (cr) {
              // IF SACK IS CRAFTED & DENIED FROM STASHING
              if (!plugin.allowCraftStashing()) {
                event.setCancelled(true);
                sendMsg(player, ChatColor.RED+"Server forbids Stashing Crafted Knapsacks!");
                
                if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTASH.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
                }
                return;
              } 
            }
        
          
          
            // Moving the sack that is currently open is refused.
            if (sackOwner.equalsIgnoreCase(plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode())) && 
                    knapsack.equalsIgnoreCase(plugin.getGuiNode(player, GUInodes.OPEN_ID.getNode()))) {
              // CLICKED KNAPSACK IS THE ONE CURRENTLY OPEN //
              event.setCancelled(true);
        
              sendMsg(player, ChatColor.RED+"Your using that Knapsack right now!!");
              
              if (SoundEvents.areSoundsEnabled()) {
                Sounds.instance.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
              }
              return;
            } 
          
            if (plugin.allowStashing()) {
              
              // With stashing on, the stash permission is required, and moving another owner's
              // uncrafted sack also needs the stash-other permission.
              if (!plugin.hasPermission(player, Perms.STASH_SACKS.getNode())) {
                event.setCancelled(true);
                sendMsg(player, ChatColor.RED+"No permission to Stash Knapsacks!");
                
                if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTASH.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
                }
                return;
            
                // **** PLAYER IS ATTEMPTING TO STORE OTHERS KNAPSACKS ****
                // **** NEEDS PERMISSION TO STASH OTHER PLAYERS KNAPSACKS ****
              } else if (!sackOwner.equalsIgnoreCase(plugin.getGuiNode(player,GUInodes.OPEN_OWNER.getNode())) && 
                       !plugin.hasPermission(player, Perms.STASH_SACKS_OTHER.getNode()) && !cr) {
                event.setCancelled(true);
                sendMsg(player, ChatColor.RED+"No permission to Stash other players Knapsacks!");
                
                if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTASH.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
                }
                return;
              }
            
            // **** NOT ALLOWED TO STASH SACKS AT ALL ****
            } else if (!plugin.allowStashing() && !cr) {
              // With stashing off, uncrafted sacks are refused here; crafted ones were already
              // judged by the crafted-stashing setting.
              event.setCancelled(true);   
              sendMsg(player, ChatColor.RED+"Server Forbids the Stashing of Knapsacks!");
           
              if (SoundEvents.areSoundsEnabled()) {
                Sounds.instance.playSound(player, SoundEvents.EventName.NOMOVE.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch()); 
              }
              return;
            }
          
            // Clicks on another player's sack are handed to clickIsOtherPlayerSack along with the
            // event.
            if (!plugin.sameKnapsackOwners(sackOwner,player)) {
              SackMethods.instance.clickIsOtherPlayerSack(player, sackOwner, event);
            }
          } 
        }
        
        // CRAFTED OR DEFAULT-ID KNAPSACKS ARE CHECKED AGAINST THE CONTAINER IN USE
        if (cr || knapsack.contains("Knapsack~")) {
          
          // Crafted sacks and sacks whose id contains Knapsack~ are checked against the open
          // container type, unless an earlier step already cancelled the click.
          if (!event.isCancelled() && (event.getCurrentItem().getItemMeta().hasDisplayName() || cItemHasMeta)) {
          
            if (event.getInventory().getType() == InventoryType.ANVIL) {
          
              // Permission checks run before the result-slot rename, so a denied player never
              // reaches the rename.
              if (Anvils.NoAnvilUse(player, sackOwner, size)){
                event.setCancelled(true);
                return;
          
              } else if (Anvils.isBadAnvilSlotAction(player, event)) {
                event.setCancelled(true);
                return;
              }
            
            } else if (event.getInventory().getType() == InventoryType.WORKBENCH) {
              if (Workbenches.NoWorkbenchUse(player,sackOwner,craftSize,knapsack)) {
                event.setCancelled(true);
                
                if (SoundEvents.areSoundsEnabled()) {
                  // Workbenches.NoWorkbenchUse may already have played its own sound before this
                  // one.
                  Sounds.instance.playSound(player, SoundEvents.EventName.NOWORKBENCH.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
                }
                return;
              }
            } else if (event.getInventory().getType() == InventoryType.CHEST ) {
              // Chest checks only take effect when chest protection is enabled in Chests.
              if (Chests.NoChestUse(player,sackOwner)) {
                event.setCancelled(true);
                return;
              }
            }
          } 
        }  
      
      // **** NOT A KNAPSACK IS BEING CLICKED ****
      } else if (plugin.getGuiNode(player,GUInodes.OPEN_ID.getNode()) != null && 
                  plugin.getGuiNode(player,GUInodes.OPEN_OWNER.getNode()) != null) {
          
          if (!event.isCancelled()) {
          
            // For a non-knapsack item, the open sack's owner is taken from the GUI node rather
            // than from lore.
            String sackOwner = plugin.getGuiNode(player, GUInodes.OPEN_OWNER.getNode());
        
            // Only non-air items in slots at or past the open size, that is outside the sack, are
            // checked; with size 27, raw slot 27 gives 28 > 27 and is checked.
            boolean bl = false;
            String msg = null;
    
            // Clicked slot lies outside the open knapsack's inventory
            if (rawSlot+1 > Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode())) && 
                event.getCurrentItem().getType() != Material.AIR){
                
              // BLACK LISTED ITEMS ARE DENIED STORAGE IN KNAPSACKS
              if (SackMethods.instance.isBlacklistedItem("GLOBAL", event.getCurrentItem(), 0)) {
                msg = ChatColor.RED+"Global Black Listed Item.";
                bl = true;
              } 
              
              // Runs after the global check, so its message replaces the global one when both
              // match.
              if (SackMethods.instance.isBlacklistedItem("KNAPSACKS", event.getCurrentItem(), Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode())))) {
                msg = ChatColor.RED+"Item is Black Listed from that size Knapsack";
                bl = true;
              } 
              
              // Any blacklist hit cancels the click, which stops the item from being moved.
              if (bl) {
                event.setCancelled(true);
                
                sendMsg(player,msg);
              
                if (SoundEvents.areSoundsEnabled()) {
                  Sounds.instance.playSound(player, SoundEvents.EventName.BLACKLISTED.getNodeName(),Sounds.instance.getVolume(), Sounds.instance.getPitch());
                }
                return;
              }
            }
            
            
            // Same hand-off as above, for non-knapsack items clicked while another player's sack
            // is open.
            if (!plugin.sameKnapsackOwners(sackOwner,player)) {
              SackMethods.instance.clickIsOtherPlayerSack(player, sackOwner, event);
            }
          }
        }
      }
    }
}

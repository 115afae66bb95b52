/*
 * Decides whether a right-clicked block is one the config lets players use while right-click
 * actions are on, reading one boolean per block type under a shared root key. The constructor
 * stores the plugin in a static field that isActionBlock reads, so an instance must be built
 * before the static method is called.
 */
package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;

import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public class ActionBlocks {
    
  private static Knapsacks plugin;
  
  /**
   * Each constant pairs a Material-style name with the config suffix that is appended to the root
   * key.
   */
  public static enum Block {
    
    CHEST (".Chest"),
    HOPPER  (".Hopper"),
    ENDER_CHEST  (".EnderChest"),
    BREWING_STAND  (".BrewingStand"),
    FURNACE  (".Furnace"),
    STONE_BUTTON (".StoneButton"),
    WOOD_BUTTON  (".WoodButton"),
    LEVER (".Lever"),
    WORKBENCH (".WorkBench"),
    ENCHANTMENT_TABLE (".EnchantmentTable"),
    ANVIL  (".Anvil"),
    DROPPER (".Dropper"),
    DISPENSER (".Dispenser"),
    TRAP_DOOR (".TrapDoor");
    
    private String node;
    
    private Block(String node) {
      this.node = node;
    }
    
    public String getNode() {
      return this.node;
    }
    
    public String getName() {
      return this.name();
    }
  } 
  
  public ActionBlocks(Knapsacks plugin) {
    ActionBlocks.plugin = plugin;
  }
  
  
  public static Boolean isActionBlock(PlayerInteractEvent ev) {
    Boolean isActionBlock = false;

    if (Knapsacks.RIGHT_CLICK_ACTIONS) {
      if (ev.getAction() == Action.RIGHT_CLICK_BLOCK) {
       
        Material matl = ev.getClickedBlock().getType();
   
        // For CHEST the key read is Config.RightClickActions.Block.Chest.
        String rootNode = "Config.RightClickActions.Block";
        
        if (matl != null) {
          for (Block b : Block.values()) {
            String blockNode = (rootNode+b.getNode());
            
            if (matl.name() == b.getName() && plugin.getConfig().getBoolean(blockNode)) {
     
              // A match forces the event back to uncancelled and stops the scan.
              ev.setCancelled(false);
              isActionBlock = true;
              break;
            }
          }
        }
      }
    }
    return isActionBlock;
  }
  
  

}

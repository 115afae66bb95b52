package me.caltato.knapsacks.items;

import java.util.List;
import java.util.Map;

import me.caltato.knapsacks.Knapsacks;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;

/**
 * Decides, from config, whether a clicked block counts as an action block.
 */
public class ActionBlocks {
    /**
     * Set by the constructor, which must run before any static method is used.
     */
    private static Knapsacks plugin;

    /**
     * Each constant name is compared with Material names (BED also matches the placed bed block),
     * and its node is appended to the config path. For example, CHEST is read from
     * "Config.RightClickActions.Block.Chest".
     */
    public enum Blocks {        // Do not change these as they are used in the config.yml
        ANVIL(".Anvil"),
        BED(".Bed"),
        BREWING_STAND(".BrewingStand"),
        CHEST(".Chest"),
        DROPPER(".Dropper"),
        DISPENSER(".Dispenser"),
        ENCHANTMENT_TABLE(".EnchantmentTable"),
        ENDER_CHEST(".EnderChest"),
        FURNACE(".Furnace"),
        HOPPER(".Hopper"),
        LEVER(".Lever"),
        STONE_BUTTON(".StoneButton"),
        WOOD_BUTTON(".WoodButton"),
        WORKBENCH(".WorkBench"),
        TRAP_DOOR(".TrapDoor");

        private String node;

        private Blocks(String node) { this.node = node; }

        public String getNode() { return node; }
        public String getName() { return name(); }
    }

    public ActionBlocks(Knapsacks plugin) {
        ActionBlocks.plugin = plugin;
    }

    /**
     * A null action is treated like a right click. When RIGHT_CLICK_ACTIONS is off, every block
     * returns false.
     */
    public static Boolean isActionBlock(Action act, Block blk) {
        // Only right clicks on a block (or no given action) are checked
        if (Knapsacks.RIGHT_CLICK_ACTIONS && (act == Action.RIGHT_CLICK_BLOCK || act == null)) {               
            Material matl = blk.getType();
            String rootNode = "Config.RightClickActions.Block";
            if (matl != null) {
                for (Blocks b : Blocks.values()) {
                    String blockNode = rootNode + b.getNode();
                    // Materials not listed in Blocks return false here. Custom blocks are looked
                    // up separately.
                    if (matl.name().equalsIgnoreCase(b.getName())
                            || (matl == Material.BED_BLOCK && b == Blocks.BED)) {
                        return plugin.getConfig().getBoolean(blockNode);
                    }
                }
            } 
        }
        return false;
    }

    /**
     * Each entry has the form "NAME,true". Spaces are removed first, so "Chest , true" gives key
     * "Chest". Boolean.valueOf gives false for anything but "true" in any case. A later entry with
     * the same name replaces an earlier one.
     */
    public static void setCustomActonBlocks() {
        List<String> blocks = null;

        blocks = plugin.getConfig().getStringList("Config.RightClickActions.CustomBlocks");
        for(String row:blocks){
            row = row.replaceAll(" ", "");
            String[] cb = row.split(",");
            plugin.customActionBlocks.put(cb[0], Boolean.valueOf(cb[1]));
        }   
    }

    /**
     * Stored keys are upper-cased before an exact comparison, so the argument must already be
     * upper case to match. No match gives false.
     */
    public static boolean getCustomActionBlockStatus(String block) {
        for(Map.Entry<String, Boolean> customBlocks : plugin.customActionBlocks.entrySet()){
            String b = customBlocks.getKey().toUpperCase();

            // Found an exact match
            if (b.equals(block)) return customBlocks.getValue();
        }
        return false;
    }
}

/*
 * Builds the craftable sack items and their shaped recipes from the "Knapsacks.<type>" config
 * sections, and recognises sack items in a player's inventory. The Items enum names the six sack
 * types, with default sizes from 9 to 54. buildItem, getRecipe and createRecipes read each type's
 * Material, Durability, Name and Recipe keys. buildSackMaterials caches each type's material in
 * the plugin's SackMaterial map, which isItemOfMaterialKnapsack and isHolding consult, so those
 * checks find nothing until it has run.
 */
package me.caltato.knapsacks.sacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

public class SackItems {
	
	/**
	 * Constant names double as config section keys, so sack3 reads "Knapsacks.sack3.*".
	 */
	public enum Items {
		sack1(9),
		sack2(18),
		sack3(27),
		sack4(36),
		sack5(45),
		sack6(54);
		
		private int defaultSize;
		
		Items(int defSize) {
			this.defaultSize = defSize;
		}
		
		public int getDefaultSize() {
			return defaultSize;
		}
	}
	
	private static Knapsacks plugin;
	
	//Class Constructor
	public SackItems(Knapsacks plugin) {
		SackItems.plugin = plugin;
	}
	
	/**
	 * Finds the type whose default size equals the given number, for example "27" gives "sack3".
	 * Returns null when no type matches, and a non-numeric string throws NumberFormatException.
	 */
	public static String getEnumSackName(String enumSize) {
		for(Items item : Items.values()) {
			if(item.getDefaultSize() == Integer.valueOf(enumSize))
				return item.name();
		}
		return null;
	}
	
	/**
	 * The lookup matches on the item's own default size, so it returns that size, for example
	 * sack2 gives 18.
	 */
	public static int getDefaultSize(Items item) {
		for(Items i : Items.values()) {
			if(i.getDefaultSize() == item.defaultSize)
				return i.defaultSize;
		}
		return 0;
	}
	
    //Build the item specified by the item param
    public static ItemStack buildItem(String sack) throws Exception
    {
        ArrayList<String> lore = new ArrayList<String>();
        Material matl = null;
        short dura = 0;
        String sackName = null;

        //Check if we can init material, if not then the material is not recognized.
        try {
            // A missing Material entry makes getString return null, so replaceAll throws the
            // NullPointerException caught below and matl stays null; Material.getMaterial also
            // returns null for an unknown name.
            matl = Material.getMaterial(plugin.getConfig().getString("Knapsacks." + sack + ".Material").replaceAll(" ", ""));
            dura = (short) plugin.getConfig().getInt("Knapsacks." + sack + ".Durability");
            String configName = plugin.getConfig().getString("Knapsacks." + sack + ".Name");
            // A configured name is cut to 32 characters; with no usable name the lore falls back
            // to "-=Knapsack=-".
            sackName = Utils.truncate(configName, 32);
            if(sackName == null)
            	sackName = "-=Knapsack=-";
	    } catch (NullPointerException ex) {
	    	if(NotificationServices.getNsGeneralConsoleEnabled())
	    		Knapsacks.logger.log(Level.WARNING, String.format("%s %s had issues building. <-- Check ur config! Other erros will cont until fixed!", "[Knapsacks]:", sack));
	    }
  
        int sackSize = SackSizes.getSackSize(sack);
        ItemStack itemStack = new ItemStack(matl, 1);
       
        // A durability of 0 leaves the item's default data unchanged.
        if((dura != 0))
        	itemStack.setDurability(dura);     
        
        ItemMeta itemMeta = itemStack.getItemMeta();
        
        // A size-27 sack gets the display name "Crafted Knapsack<27>". SackParser.getCraftedSize
        // reads the number back, and isHolding uses this prefix to tell uncrafted sacks apart.
        itemMeta.setDisplayName("Crafted Knapsack<" + sackSize + ">");
        
        lore.add("New " + sackName);
        itemMeta.setLore(lore);
       
        itemStack.setItemMeta(itemMeta);
       
        return itemStack;
    }

    public static void createRecipes() throws Exception {
    	for(Items item : Items.values()) {    		
    		//Register the recipe of each enabled sack
    		try {
    			// A failure in one sack's settings is caught per iteration, so the other types
    			// still get their recipes registered.
    			if(plugin.getConfig().getBoolean("Knapsacks." + item.toString() + ".Enabled")) {
    				ShapedRecipe recipe = getRecipe(item);
    				Bukkit.addRecipe(recipe);   				
    			}
			} catch (NullPointerException ex) {
				if(NotificationServices.getNsGeneralConsoleEnabled())
					Knapsacks.logger.log(Level.WARNING, String.format("%s %s's settings could not be initialized. <-- Check your config!", "[Knapsacks]:", item));
	   		}
    	}
    }
   
    public static ShapedRecipe getRecipe(Items item) throws Exception
    {
        ItemStack itemStack = buildItem(item.toString());
        List<String> matls = null;

        ShapedRecipe recipe = new ShapedRecipe(itemStack);
        // Nine letters cover the 3x3 grid row by row, and shapes lists them in the same order so
        // slot indexes them directly.
        recipe.shape("ABC", "DEF", "GHI");
        char[] shapes = {'A','B','C','D','E','F','G','H','I'};
        
        try {
        	matls = plugin.getConfig().getStringList("Knapsacks." + item.toString() + ".Recipe");
		} catch (NullPointerException ex) {
			if(NotificationServices.getNsGeneralConsoleEnabled())
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s's Recipe could not be initialized. <-- Check your config!", "[Knapsacks]:", item));
   		}
        
        int slot = 0;
        for(String row : matls) {
        	String[] ingredients = row.split(",");
        	
        	for(String ingredient : ingredients) {
        		//If material has a Data value
        		if(ingredient.contains(":")) {        			
                    String[] ingre = ingredient.split(":");
                    ItemStack ingredientStack = new ItemStack(Material.getMaterial(ingre[0]));
                    ingredientStack.setDurability(Short.parseShort(ingre[1]));                  
                    recipe.setIngredient(shapes[slot], ingredientStack.getData());
        		} else if(!(ingredient.equalsIgnoreCase("NONE"))) {
        				recipe.setIngredient(shapes[slot], Material.getMaterial(ingredient));
        		}
        		
        		if(Knapsacks.debug)
        			System.out.println("ingredient-" + item + ": " + ingredient + ", recipe: " + recipe.getIngredientMap());
        		
    			++slot;
        	}
        }
        return recipe;
    }
    
    public static String getRecipeChunk(String item) {
        List<String> matls = null;

        try {
        	matls = plugin.getConfig().getStringList("Knapsacks." + item.toString() + ".Recipe");
		} catch (NullPointerException ex) {
			if(NotificationServices.getNsGeneralConsoleEnabled())
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s's Recipe could not be initialized. <-- Check your config!", "[Knapsacks]:", item));
   		}
      
        //Build a readable text of the recipe rows
        int r = 0;
        String cText = ChatColor.DARK_AQUA + "Craft Row ";
        String bl = ChatColor.WHITE + "[" + ChatColor.GOLD;
        String br = ChatColor.WHITE + "]" + ChatColor.GREEN;
        String recipe = "";        
        String[] tmp = null;
        
        // Each row must have at least three comma-separated entries, because the first three are
        // read by index.
        for(String row : matls) {
        	tmp = row.split(",");
        	recipe += cText + r + ": " + bl + tmp[0] + br + " " + bl + tmp[1] + br + " " + bl + tmp[2] + br;
        	
        	// A newline follows rows 0 and 1 only, so a three-row recipe gives three lines such as
        	// "Craft Row 0: [A] [B] [C]" with no trailing newline.
        	if(r <= 1)
        		recipe +="\n";
        	
    		++r;
        }
        return recipe;
    }
    
    public static void buildSackMaterials() {
    	Material material = null; 
    	
    	for(Items item : Items.values()) {
    		// Reset for each type so that a failed lookup stores null rather than the previous
    		// type's material.
    		material = null;
    		try {
    			material = Material.getMaterial(plugin.getConfig().getString("Knapsacks." + item.toString() + ".Material").replaceAll(" ", ""));
    		} catch (NullPointerException ex) {
				if(NotificationServices.getNsGeneralConsoleEnabled())
					Knapsacks.logger.log(Level.WARNING, String.format("%s %s's Material could not be initialized. <-- Check your config!", "[Knapsacks]:", item));
	   		}
    		plugin.SackMaterial.put(item.name(), material);
    	}
    }
    
    /**
     * Returns true when any sack type's cached material has the same name, ignoring case. Types
     * stored with a null material are skipped.
     */
    public static Boolean isItemOfMaterialKnapsack(Material itm) {
    	HashMap<String, Material> materials = plugin.SackMaterial;
    	Set<Map.Entry<String, Material>> keys = materials.entrySet();
    	boolean hit = false;
    	
    	for(Map.Entry<String, Material> key : keys) {
    		if((key.getValue() != null) && key.getValue().toString().equalsIgnoreCase(itm.toString())) {
    			hit = true;
    			break;
    		}
    	}
    	return hit;
    }
    
    public static ItemStack isHolding(String knapsack, Player player, String whoseKnapsack) {
    	ItemStack hasItem = null;
    	
		// Returns the first inventory stack that matches, or null when none does.
		for(ItemStack item : player.getInventory().getContents()) {			
			//Knapsack Check via Material
			if((item != null) && (item.hasItemMeta())) {
				if((SackItems.isItemOfMaterialKnapsack(item.getType()))) {	
					//This check is to see if a sack has not been crafted.
					if(!item.getItemMeta().hasDisplayName() || !(ChatColor.stripColor(item.getItemMeta().getDisplayName()).contains("Crafted Knapsack<"))) {
						if(item.getItemMeta().hasLore()) {
							//First Lore line is the Sack Name, second the owner.
							if((ChatColor.stripColor(item.getItemMeta().getLore().get(0)).equalsIgnoreCase(knapsack)) &&
							((ChatColor.stripColor(item.getItemMeta().getLore().get(1)).equalsIgnoreCase(whoseKnapsack)) ||
								(whoseKnapsack == null))) {
								hasItem = item;
								break;
							}
						}
					}
				}
			}
		}
		return hasItem;
    }
    
}

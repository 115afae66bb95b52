/*
 * Turns each "Knapsacks.<sack>" config section into a Bukkit crafting result and shaped recipe,
 * and finds a named knapsack in a player's inventory. buildSackMaterials fills plugin.SackMaterial
 * with each sack's resolved material, or AIR. getRecipeChunk and isItemOfMaterialKnapsack read
 * that map, so it must be filled first. getRecipe builds its result through buildItem, and
 * createRecipes registers it for each enabled sack. Material names Bukkit does not know fall back
 * to Vault's item lookup.
 */
package me.caltato.knapsacks.supportmethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;

public class SackItems {
	
    /**
     * Every static method uses this field, and it stays null until an instance is constructed, so
     * construct one before calling any of them.
     */
    private static Knapsacks plugin;
    
	/**
	 * There is one constant per sack tier, and each default size is a whole number of nine-slot
	 * rows, from one row (9) to six (54).
	 */
	public static enum Sacks {
		sack1(9), sack2(18), sack3(27), sack4(36), sack5(45), sack6(54);
		
		private int defaultSize;
		private Sacks(int defSize) {
			this.defaultSize = defSize;
		}
		public int getDefaultSize() {
			return this.defaultSize;
		}
	}
	
	public SackItems(Knapsacks pl) {
		plugin = pl;
	}
	
	/**
	 * Maps a size given as text to a constant's name, so "27" gives "sack3". A size matching no
	 * constant gives null, and non-numeric text throws NumberFormatException.
	 */
	public static String getEnumSackName(String enumSize) {

        for (Sacks sack : Sacks.values()) {
            if (sack.getDefaultSize() == Integer.valueOf(enumSize)) {
                return sack.name();
            }
        }

        return null;
    }

	/**
	 * Returns the given sack's own size, because values() includes it and no two constants share a
	 * size.
	 */
	public static int getDefaultSize(Sacks sack) {
		for (Sacks s : Sacks.values()) {
			if (s.getDefaultSize() == sack.defaultSize) {
				return s.defaultSize;
			}
		}
		
		return 0;
	}
	
	/**
	 * Builds the one-item result for a sack key such as "sack3", with the size taken from
	 * SackSizes. With Size 27 and Name "Red", the display name is "Crafted Knapsack<27>" and the
	 * lore is "New Red". SackParser.getCraftedSize reads that display name back as 27.
	 */
	@SuppressWarnings("deprecation")
	public static ItemStack buildItem(String item) throws Exception {
		List<String> lore = new ArrayList<String>();
		ItemStack itemStack = null;
		Material material = null;
		String sackName = null;
		short dropAmount = 0;
		try {
			material = Material.getMaterial(plugin.getConfig().getString("Knapsacks." + item + ".Material").replaceAll(" ", ""));
			dropAmount = (short)plugin.getConfig().getInt("Knapsacks." + item + ".Durability");
			sackName = Utils.truncate(plugin.getConfig().getString("Knapsacks." + item + ".Name"), 32);
			if (sackName == null) {
				sackName = "-=Knapsack=-";
			}
		} catch(NullPointerException e) {
    		if (NotificationServices.getNsGeneralConsoleEnabled()) {
    			Knapsacks.logger.log(Level.WARNING, String.format("%s %s had issues building. <-- Check ur config! Errors will con't until fixed!", "[Knapsacks]:", item));
    		}
    	}
		
		int sackSize = SackSizes.getSackSize(item);
		if (material == null) {
			ItemInfo tmp = Items.itemByString(plugin.getConfig().getString("Knapsacks." + item + ".Material").replaceAll(" ", ""));
			if (Knapsacks.debug) {
			System.out.println("SACK MATERIAL WAS NULL.  Converting to proper item/itemstack...: " + tmp);
			}
			if (tmp != null) {
				itemStack = new ItemStack(tmp.toStack());
				itemStack.setAmount(1);
				if (Knapsacks.debug) {
				System.out.println("AFTER CONVERSION <--> " + itemStack);
				}
			}
		} else {
			itemStack = new ItemStack(material, 1);
			// Zero means no data value is configured, so the default durability is kept.
			if (dropAmount != 0) {
				itemStack.setDurability(dropAmount);
			}
			
		}
		String kSize = "Crafted Knapsack<" + sackSize + ">";
		
		ItemMeta meta = itemStack.getItemMeta();
		meta.setDisplayName(kSize);
		String sName = "New " + sackName;
		lore.add(sName);
		meta.setLore(lore);
		itemStack.setItemMeta(meta);
		
		return itemStack;
	}
	
	/**
	 * Registers the recipe of each sack whose Enabled flag is true. A NullPointerException for one
	 * sack is logged and the loop moves to the next sack, while other exceptions propagate.
	 */
	@SuppressWarnings("deprecation")
	public static void createRecipes() throws Exception {
		for (Sacks item : Sacks.values()) {
			try {
				if (plugin.getConfig().getBoolean("Knapsacks." + item.toString() + ".Enabled")) {
					ShapedRecipe recipe = SackItems.getRecipe(item);
					Bukkit.addRecipe(recipe);
				}
			}   
			catch(NullPointerException e) {
				if (NotificationServices.getNsGeneralConsoleEnabled()) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s's settings could not be initialized. <-- Check your config!", "[Knapsacks]:", item));
				}
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public static ShapedRecipe getRecipe(Sacks sack) throws Exception {
		ItemStack itemStack = SackItems.buildItem(sack.toString());
		List<String> matls = null;
		ShapedRecipe recipe = new ShapedRecipe(itemStack);
		recipe.shape("ABC", "DEF", "GHI");
		String[] ingredients;
		int slot = 0;
		char sh[] = {'A','B','C','D','E','F','G','H','I'};
		char s;
		try {
			matls = plugin.getConfig().getStringList("Knapsacks." + sack.toString() + ".Recipe");
		}
		catch(NullPointerException e) {
			if (NotificationServices.getNsGeneralConsoleEnabled()) {
			Knapsacks.logger.log (Level.WARNING, String.format("%s %s's Recipe could not be initialized. <-- Check your config!", "[Knapsacks]:", sack));
			}
		}
		// slot counts across all rows, so the list may give at most nine cells in total to stay
		// inside sh.
		for (String str:matls) {
    		ingredients = str.split(",");
    		for (String ins: ingredients) {
    			if (ins.contains(":")) {
    				String[] subM = ins.split(":");
    				ItemStack tmpSt = new ItemStack(Material.getMaterial(subM[0]));
    				tmpSt.setDurability(Short.parseShort(subM[1]));
    				s = sh[slot];
    				recipe.setIngredient(s, tmpSt.getData());
    			} else if (!ins.equalsIgnoreCase("NONE")){
    				s = sh[slot];
    				recipe.setIngredient(s, Material.getMaterial(ins));
    			}
				if (Knapsacks.debug) {
    			System.out.println("ingredient-" + sack + ": " + ins + ", recipe: " + recipe.getIngredientMap());
				}
    			slot++;
    		}
    	}
		
		
		return recipe;
	}
	
	/**
	 * Formats a sack's recipe as coloured "Craft Row n: [a] [b] [c]" lines. When
	 * plugin.SackMaterial has no material or AIR for the sack, it returns a notice instead.
	 */
	public static String getRecipeChunk(String sack, boolean console) {
		Material requiredMaterial = null;
		List<String> matls = null;
		try {
			requiredMaterial = plugin.SackMaterial.get(sack);
			if (requiredMaterial == null || requiredMaterial == Material.AIR) {
				return "&b--> &6Crafting is disabled or specialized for this Knapsack!";
			}
			matls = plugin.getConfig().getStringList("Knapsacks." + sack.toString() + ".Recipe");
		}
		catch(NullPointerException e) {
			if (NotificationServices.getNsGeneralConsoleEnabled()) {
			Knapsacks.logger.log (Level.WARNING, String.format("%s %s's Recipe could not be initialized. <-- Check your config!", "[Knapsacks]:", sack));
			}
		}
		
		// Here slot counts rows, not cells, and each row must hold at least three comma-separated
		// entries.
		int slot = 1;
		String craftRowText = ChatColor.DARK_AQUA + "Craft Row ";
    	String openBracket = ChatColor.GRAY + "[" + ChatColor.GOLD;
		String closeBracket = ChatColor.GRAY + "]" + ChatColor.GREEN;
		String rowOne = "";
		String rowTwo = "";
		String rowThree = "";
		String print = "";
		String[] slots = null;
		for (String str:matls) {
			slots = str.split(",");
			// In console mode, rows are stored and emitted only when the third row is reached, so
			// fewer than three rows yields an empty string.
			if (console) {
				switch(slot) {
					case 1:
						rowOne = craftRowText + slot + ": " + openBracket + slots[0] + closeBracket + " " + openBracket + slots[1] + closeBracket + " " + openBracket + slots[2] + closeBracket;
						break;
					case 2:
						rowTwo = craftRowText + slot + ": " + openBracket + slots[0] + closeBracket + " " + openBracket + slots[1] + closeBracket + " " + openBracket + slots[2] + closeBracket;
						break;
					case 3:
						rowThree = craftRowText + slot + ": " + openBracket + slots[0] + closeBracket + " " + openBracket + slots[1] + closeBracket + " " + openBracket + slots[2] + closeBracket;
						break;
				}
				// console output lists the rows bottom-up
				if (slot == 3){
					print = print + rowThree + "\n" + rowTwo + "\n" + rowOne;
				}
			} else {
				print = print + craftRowText + slot + ": " + openBracket + slots[0] + closeBracket + " " + openBracket + slots[1] + closeBracket + " " + openBracket + slots[2] + closeBracket;
			}
			// Chat mode appends rows top-down, with newlines only after rows 1 and 2, so no
			// newline trails the last row.
			if (slot <= 2 && !console) {
			print = print + "\n";
			}
			slot++;
    	}
		
		return print;
    }
	
	/**
	 * Resolves each sack's material by Bukkit name first and Vault lookup second, storing it under
	 * the constant's name. An unresolved sack is stored as AIR, which getRecipeChunk treats as not
	 * craftable, and it always logs a warning.
	 */
	public static void buildSackMaterials() {
		Material mat = null;
		for (Sacks sack : Sacks.values()) {
			try {
				mat = Material.getMaterial(plugin.getConfig().getString("Knapsacks." + sack.toString() + ".Material"));
				if (Knapsacks.debug) {
				System.out.println("mat: " + mat + ", sack: " + sack);
				}
				
			} catch(NullPointerException e) {
				if (NotificationServices.getNsGeneralConsoleEnabled()) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s's Material could not be initialized. <-- Check your config!", "[Knapsacks]:", sack));
				}
			}
			String matName = plugin.getConfig().getString("Knapsacks." + sack + ".Material");
			if (mat == null && matName != null) {
				ItemInfo tmp = Items.itemByString(matName.replaceAll(" ", ""));
				mat = tmp == null ? null : tmp.material;
				if (Knapsacks.debug) {
				System.out.println("SACK" + sack + "_MATERIAL_CONVERSION: material: " + mat + " converted --> " + tmp);
				}
			}
			plugin.SackMaterial.put(sack.name(), (mat == null ? Material.AIR : mat));
			if (mat == null) {
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s's Material is not valid for players. Knapsack CAN NOT be Crafted! <-- Check your config!", "[Knapsacks]:", sack));
			}
		}
		
	}
	
	/**
	 * Returns true when the material's name matches any stored sack material, ignoring case. On a
	 * miss, it also compares the Vault item name for the material against every entry. A null
	 * material gives false.
	 */
	public static Boolean isItemOfMaterialKnapsack(Material itm) {
		if (itm == null) { return false; }
		HashMap<String, Material> allMaterials = plugin.SackMaterial;
		Set<Map.Entry<String, Material>> allNames = allMaterials.entrySet();
		boolean found = false;
		for (Map.Entry<String, Material> item: allNames) {
			if (Knapsacks.debug) {
			System.out.println("key: " + item + " <--> " + item.getValue() + ", itm: " + itm);
			}
			if (item == null) { continue; }
			if (item.getValue().toString().equalsIgnoreCase(itm.toString())) {
				found = true;
				break;	
			} else {
				// no direct match: retry against the Vault item name of the material
				ItemInfo tmp = Items.itemByType(itm);
				if (tmp != null) {
					if (Knapsacks.debug) {
				System.out.println("tmp: " + tmp);
					}
				for (Map.Entry<String, Material> it: allNames) {
					if (Knapsacks.debug) {
				System.out.println("retestKey: " + it + " <--> " + it.getValue() + ", itm: " + itm + ", converted: " + tmp);
					}
				if (it == null) { continue; }
				if (it.getValue().toString().equalsIgnoreCase(tmp.toString())) {
				found = true;
				break;
				}
				}
				}
			}
		}
		return found;
	}

	/**
	 * Returns the first inventory item of a sack material whose display name lacks "Crafted
	 * Knapsack<", whose first lore line equals knapsack and whose second lore line equals
	 * knapsackOwner. Colour and case are ignored, a null owner matches any owner, and null means
	 * no match was found.
	 */
	public static ItemStack isHolding(String knapsack, Player p, String knapsackOwner) {
		ItemStack holding = null;
		ItemStack[] inventory = p.getInventory().getContents();
		String find = "Crafted Knapsack<";
		for (ItemStack i:inventory) {
			if (i == null) { continue; }
			
			if (isItemOfMaterialKnapsack(i.getType()) && i.hasItemMeta() && i.getItemMeta().hasDisplayName() && !ChatColor.stripColor(i.getItemMeta().getDisplayName()).contains(find)) {
				if (i.getItemMeta().hasLore()) {
				String color = ChatColor.stripColor(i.getItemMeta().getLore().get(0));
				if (color.equalsIgnoreCase(knapsack)) {
					color = ChatColor.stripColor(i.getItemMeta().getLore().get(1));
					 if (color.equalsIgnoreCase(knapsackOwner) || knapsackOwner == null) {
		    				holding = i;
		    				break;
		    			}
				}
			}
		}
		}
		
		return holding;
		
	}
	
}

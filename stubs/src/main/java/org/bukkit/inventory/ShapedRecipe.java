package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.material.MaterialData;

/** Stand-in for the Bukkit API: a 3x3 crafting shape of ingredient letters. */
public class ShapedRecipe implements Recipe {
	private final ItemStack result;
	private String[] rows = new String[0];
	private final Map<Character, ItemStack> ingredients = new HashMap<Character, ItemStack>();

	public ShapedRecipe(ItemStack result) {
		this.result = result.clone();
	}

	/**
	 * Unlike Bukkit, there is no check of the row count or the row lengths here.
	 */
	public ShapedRecipe shape(String... shape) {
		this.rows = shape.clone();
		return this;
	}

	public ShapedRecipe setIngredient(char key, Material ingredient) {
		return setIngredient(key, ingredient, 0);
	}

	public ShapedRecipe setIngredient(char key, MaterialData ingredient) {
		return setIngredient(key, ingredient.getItemType(), ingredient.getData());
	}

	public ShapedRecipe setIngredient(char key, Material ingredient, int raw) {
		ingredients.put(key, new ItemStack(ingredient, 1, (short) raw));
		return this;
	}

	public Map<Character, ItemStack> getIngredientMap() {
		return new HashMap<Character, ItemStack>(ingredients);
	}

	public ItemStack getResult() {
		return result.clone();
	}

	/** True when a 3x3 grid (slots 0-8, row by row) holds exactly this shape. */
	public boolean matches(ItemStack[] grid) {
		// Not a Bukkit method; the shape stays in the top-left corner, so the same shape placed
		// elsewhere does not match.
		for (int i = 0; i < 9; i++) {
			int r = i / 3, c = i % 3;
			char key = (r < rows.length && c < rows[r].length()) ? rows[r].charAt(c) : ' ';
			ItemStack want = ingredients.get(key);
			ItemStack have = grid[i];
			boolean empty = have == null || have.getType() == Material.AIR;
			if (want == null || want.getType() == Material.AIR) {
				if (!empty) return false;
			} else if (empty || have.getType() != want.getType() || have.getDurability() != want.getDurability()) {
				return false;
			}
		}
		return true;
	}
}

package org.bukkit.inventory;

/** Stand-in for the Bukkit API: a crafting recipe and what it makes. */
public interface Recipe {
	ItemStack getResult();
}

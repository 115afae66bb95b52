package org.bukkit;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for the Bukkit API: a world of blocks, players and item entities. */
public interface World {
	String getName();

	Block getBlockAt(int x, int y, int z);

	Block getBlockAt(Location location);

	Item dropItem(Location location, ItemStack item);

	Item dropItemNaturally(Location location, ItemStack item);

	List<Entity> getEntities();

	List<Player> getPlayers();

	Location getSpawnLocation();

	void playSound(Location location, Sound sound, float volume, float pitch);
}

package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/** Stand-in for the Bukkit API: one block of a world. */
public interface Block {
	Material getType();

	void setType(Material type);

	int getTypeId();

	World getWorld();

	int getX();

	int getY();

	int getZ();

	Location getLocation();

	Block getRelative(BlockFace face);

	BlockState getState();
}

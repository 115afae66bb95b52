package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** Stand-in for the Bukkit API: a snapshot of a block; a chest's is also a Chest. */
public interface BlockState {
	Material getType();

	Location getLocation();

	Block getBlock();
}

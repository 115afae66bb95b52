package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

/** Stand-in for the Bukkit API: a player on the server. */
public interface Player extends HumanEntity, OfflinePlayer {
	String getDisplayName();

	void updateInventory();

	boolean isFlying();

	boolean isSprinting();

	boolean isSneaking();

	void playSound(Location location, Sound sound, float volume, float pitch);

	void chat(String message);
}

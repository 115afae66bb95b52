package org.bukkit;

/** Stand-in for the Bukkit API: the game modes. */
public enum GameMode {
	SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}

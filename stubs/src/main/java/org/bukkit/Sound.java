package org.bukkit;

/** Stand-in for the Bukkit API: the sounds the plugin names (any other name is not found). */
public enum Sound {
	BURP, CHEST_OPEN, CHEST_CLOSE, CLICK, DOOR_OPEN, DOOR_CLOSE, ITEM_PICKUP, ITEM_BREAK, LEVEL_UP, NOTE_PLING,
	NOTE_BASS, ORB_PICKUP, VILLAGER_NO, VILLAGER_YES, ANVIL_LAND, ANVIL_USE, FIZZ, HORSE_SADDLE, SUCCESSFUL_HIT, WOOD_CLICK
}

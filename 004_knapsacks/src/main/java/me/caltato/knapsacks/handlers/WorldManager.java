/*
 * Decides whether a player may use a knapsack in their current world. Global exclusions come from
 * the plugin's WorldExclusions list, and per-size exclusions come from the config key
 * Knapsacks.<sack name>.NotInWorlds. failedWorldChecks combines either list with the worlds
 * override permission and the per-size override permissions. cancelOutOfInv tells the player,
 * plays a sound and closes the inventory when a check fails.
 */
package me.caltato.knapsacks.handlers;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class WorldManager {

	private static Knapsacks plugin;

	public WorldManager(Knapsacks plugin) {
		WorldManager.plugin = plugin;
	}
	public static WorldManager instance = new WorldManager(WorldManager.plugin);

	public boolean isPlayerInGlobalWorldExclusion(Player player) {
		// World names are compared without regard to case after trimming. Scanning stops at the
		// first empty entry, so a list like [""] matches nothing.
		String[] xWorlds = plugin.WorldExclusions;		
		String pWorld = player.getWorld().getName().toLowerCase();
		boolean isInWorld = false;
		if (xWorlds.length > 0) {
			for (String x: xWorlds) {
				if (x.isEmpty()) break;
				if (Knapsacks.debug) {System.out.println("gWorld: " + x);}
				if (x.toLowerCase().trim().equalsIgnoreCase(pWorld)) {
					isInWorld = true;
					break;
				}
			}
		}
		return isInWorld;
	}

	public boolean isPlayerInSackWorldExclusion(Player player, int size) {
		// Size 5 is never treated as excluded, and the config lookup is skipped for it.
		if (size == 5) return false;
		String[] sackWorlds = this.sackWorldExclusions(size);	
		String pWorld = player.getWorld().getName().toLowerCase();
		boolean isInWorld = false;
		if (sackWorlds.length > 0) {
			for (String x: sackWorlds) {
				if (x.isEmpty()) break;
				if (Knapsacks.debug) {System.out.println("sWorld: " + x);} 
				if (x.toLowerCase().trim().equalsIgnoreCase(pWorld)) {
					isInWorld = true;
					break;
				}
			}
		}
		return isInWorld;
	}

	public String[] sackWorldExclusions(int size) {
		String sack = SackItems.getEnumSackName(String.valueOf(size));
		// The value is lower-cased and stripped of spaces before splitting, so "World, Nether"
		// gives ["world","nether"] and an empty value gives [""].
		String[] sackWorlds = plugin.getConfig().
				getString("Knapsacks." + sack.toString() + ".NotInWorlds").toLowerCase()
				.replaceAll(" ", "").split(",");
		return sackWorlds;
	}

	public void cancelOutOfInv(Player player, int size, String extra, InventoryClickEvent event) {
		String msg = ChatColor.GREEN + "Not allowed to use Knapsacks "; 
		if (extra == "size")
			msg += ChatColor.GREEN + "of that size [&6" + size + ChatColor.GREEN
					+ "] ";
		msg += ChatColor.GREEN + "in this world!";
		Utils.sendMsg(player, msg);
		if (SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(player, 
					SoundEvents.EventName.NOWORLDUSE.getNodeName(),
					Sounds.instance.getVolume(), Sounds.instance.getPitch());
		// Cancelling the click and closing the inventory stops the clicked item from being moved
		// after the refusal.
		event.setCancelled(true);
		player.closeInventory();
	}

	// checks the player's world override permission for the given sack size
	public Boolean hasWorldSizePermission(Player player, int size) {
		// Only the sizes 9, 18, 27, 36, 45 and 54 have an override node to check, and any other
		// size returns true.
		if (size == 9) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_9.getNode()))
				return false;
	    } else if (size == 18) {
	    	if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_18.getNode()))
	    		return false;
	    } else if (size == 27) {
	    	if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_27.getNode()))
	    		return false;
	    } else if (size == 36) {
	    	if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_36.getNode()))
	    		return false;
	    } else if (size == 45) {
	    	if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_45.getNode()))
	    		return false;
	    } else if (size == 54) {
	    	if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_54.getNode()))
	    		return false;
	    }
		return true;
	}

	public boolean failedWorldChecks(Player player, int size, String chkFlag) {
		// With chkFlag "GLOBAL" in any case, the global list is checked, and the player fails only
		// when lacking both the worlds override and the size override. Any other flag checks the
		// per-size list, where the worlds override alone is not enough. For example, a size-27
		// sack in an excluded world fails without WORLD_OVERRIDE_27.
		if (chkFlag.equalsIgnoreCase("GLOBAL")) {
    		if (this.isPlayerInGlobalWorldExclusion(player)) {
				if (!plugin.hasPermission(player, Perms.WORLDS_OVERRIDE.getNode()))
					if (!this.hasWorldSizePermission(player, size))	
						return true;
			}
    	} else if ((this.isPlayerInSackWorldExclusion(player, size))) {
	    		if (plugin.hasPermission(player, Perms.WORLDS_OVERRIDE.getNode()))
	    			if (!this.hasWorldSizePermission(player, size))	return true; 
	    		if (!this.hasWorldSizePermission(player, size))	return true;
	    }
		return false;
	}

}

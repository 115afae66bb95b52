/*
 * Decides whether a player's current world excludes knapsack use, by size, or knapsack recovery.
 * It also decides whether a death sack is given on respawn in a world. Exclusion lists come from
 * comma-separated config strings that are lowercased, stripped of spaces and split. Each list is
 * scanned by case-insensitive comparison with the world name. failedWorldChecks combines these
 * scans with the general and per-size override permissions, and cancelOutOfInv is the matching
 * rejection for an inventory click.
 */
package me.caltato.knapsacks.managers;

import java.util.List;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public class WorldManager {
    /**
     * Static and shared by every instance; the constructor overwrites it with the given plugin.
     */
    private static Knapsacks plugin;
     
    public WorldManager(Knapsacks plugin) {
        WorldManager.plugin = plugin;
    }
 
    public static WorldManager instance = new WorldManager(plugin);
	
	/**
	 * checks global exclusions vs player
	 * 
	 * @param player
	 * @return Boolean(true/false)
	 */
	public boolean isPlayerInGlobalWorldExclusion(Player player) {
		String[] xWorlds = plugin.WorldExclusions;
		String pWorld = player.getWorld().getName().toLowerCase();
		boolean isInWorld = false;
        
        if (xWorlds.length > 0) {
	        for (String x : xWorlds) {
	        	// An empty entry ends the scan; for example, an empty config value splits into a
	        	// single "" entry, so nothing matches.
	        	if (x.isEmpty()) break;
	        	
	        	if (Knapsacks.debug) System.out.println("gWorld: " + x);
	        	
	        	if (x.toLowerCase().trim().equalsIgnoreCase(pWorld)) {
	        		isInWorld = true;
	        		break;
	        	}
	        }
        }
        
        return isInWorld;
	}

	/**
	 * checks sack world exclusion vs player
	 * 
	 * @param player
	 * @return Boolean(true/false)
	 */
	public boolean isPlayerInSackWorldExclusion(Player player, int size) {
		// Size 5 is never world-excluded.
		if (size == 5) return false;
		
		String[] sackWorlds = sackWorldExclusions(size);
		String pWorld = player.getWorld().getName().toLowerCase();
		boolean isInWorld = false;
        
        if (sackWorlds.length > 0) {
	        for (String x : sackWorlds) {
	        	if (x.isEmpty()) break;
	        	
	        	if (Knapsacks.debug) System.out.println("sWorld: " + x);
	        	
	        	if (x.toLowerCase().trim().equalsIgnoreCase(pWorld)) {
	        		isInWorld = true;
	        		break;
	        	}
	        }
        }

        return isInWorld;
	}
	
	/**
	 * checks sack recovery exclusion worlds
	 * 
	 * @param player
	 * @param size
	 * @return Boolean(true or false)
	 */
	public boolean isPlayerInSackRecoveryWorldExclusion(Player player, int size) {
		// Apart from the size-5 shortcut, size plays no part here: one recovery list covers all
		// sizes.
		if (size == 5) return false;
		
		String[] sackRecoverWorlds = sackRecoveryWorldExclusions();
		String pWorld = player.getWorld().getName().toLowerCase();
		boolean isInWorld = false;
        
        if (sackRecoverWorlds.length > 0) {
	        for (String x : sackRecoverWorlds) {
	        	if (x.isEmpty()) break;
	        	
	        	if (Knapsacks.debug) System.out.println("sWorld: " + x);
	        	
	        	if (x.toLowerCase().trim().equalsIgnoreCase(pWorld)) {
	        		isInWorld = true;
	        		break;
	        	}
	        }
        }

        return isInWorld;
	}

	public String[] sackRecoveryWorldExclusions() {
		// For example "World, Nether_1" becomes ["world", "nether_1"].
		String sackRecoverWorlds[] = plugin.getConfig().getString("Config.KnapsackRecovery.NotInWorlds")
                .toLowerCase().replaceAll(" ", "").split(",");
		
		if (Knapsacks.debug)
        	for (String x : sackRecoverWorlds) System.out.println("sackrecoverworld: " + x);

		return sackRecoverWorlds;
	}

	/**
	 * gets the sack exclusion worlds array for the given size
	 * @param size
	 * @return String[]
	 */
	public String[] sackWorldExclusions(int size) {
		// The sack name for the size forms the config path, e.g. "Knapsacks.<name>.NotInWorlds".
		String sack =  SackItems.getEnumSackName(String.valueOf(size));
		String sackWorlds[] = plugin.getConfig().getString("Knapsacks."+sack.toString()+".NotInWorlds")
                .toLowerCase().replaceAll(" ", "").split(",");
					
		if (Knapsacks.debug) {
        	System.out.println("sack: " + sack);
        	
        	for (String x : sackWorlds) System.out.println("sackworld: " + x);
		}
		
		return sackWorlds;
	}

	public void cancelOutOfInv(Player player, int size, String extra, InventoryClickEvent event) {
		String msg = ChatColor.GREEN + "Not allowed to use Knapsacks ";
		// Only the exact value "size" adds the size segment to the message; any other value,
		// including null, leaves it out.
		if ("size".equals(extra)) msg += ChatColor.GREEN + "of that size [&6" + size + ChatColor.GREEN + "] ";
		msg += ChatColor.GREEN + "in this world!";

		Utils.sendMsg(player, msg);
		
		if (SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(player, SoundEvents.EventName.NOWORLDUSE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		
		// close player's inventory...
		event.setCancelled(true);
		player.closeInventory();
	}
	
	public Boolean hasWorldSizePermission(Player player, int size) {		
		// Only sizes 9, 18, 27, 36, 45 and 54 have an override node. Any other size returns true,
		// as does a listed size whose node the player holds.
		if (size == 9) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_9.getNode())) return false;
		} else if (size == 18) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_18.getNode())) return false;
		} else if (size == 27) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_27.getNode())) return false;
		} else if (size == 36) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_36.getNode())) return false;
		} else if (size == 45) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_45.getNode())) return false;
		} else if (size == 54) {
			if (!plugin.hasPermission(player, Perms.WORLD_OVERRIDE_54.getNode())) return false;
		}
		
		return true;
	}

	/**
	 * filters world checks with size/override perm and passes a boolean
	 * back to the calling function, so the respective event can either
	 * cancel them or allow them to proceed...
	 * 
	 * @param player, size, chkFlag
	 * @return boolean(true/false)
	 */
	public boolean failedWorldChecks(Player player, int size, String chkFlag) {
		// GLOBAL, SACKS and RECOVER fail only when the player lacks both the general and the size
		// override. Any other flag returns false.
		if (chkFlag.equalsIgnoreCase("GLOBAL")) {
			// Unlike the branches below, this tests the exclusion and both permissions in one
			// expression; the result is the same.
			if (isPlayerInGlobalWorldExclusion(player) && !plugin.hasPermission(player, Perms.WORLDS_OVERRIDE.getNode())
					&& !hasWorldSizePermission(player, size)) return true;
		} else if (chkFlag.equalsIgnoreCase("SACKS")) {
			if (isPlayerInSackWorldExclusion(player, size)) {
				if (!plugin.hasPermission(player, Perms.WORLDS_OVERRIDE.getNode())
					&& !hasWorldSizePermission(player, size)) return true;
			}
		} else if (chkFlag.equalsIgnoreCase("RECOVER")) {
			if (isPlayerInSackRecoveryWorldExclusion(player, size)) {
				if (!plugin.hasPermission(player, Perms.WORLDS_OVERRIDE.getNode())
						&& !hasWorldSizePermission(player, size)) return true;
			}
		}
        return false;
	}
	
	/**
	 * checks if player should get a sack when respawning in this world, or not...
	 * 
	 * @param player
	 * @return Boolean(true/false)
	 */
	public boolean allowDeathSackSpawnWorld(Player player, String worldName) {
		// Returns false when the world is listed in Config.KeepOnDeath.NoRespawnIn, else true; an
		// empty list allows every world.
		List<String> dssw = plugin.getConfig().getStringList("Config.KeepOnDeath.NoRespawnIn");
	    for (String world : dssw) {
			// Spaces are removed from the configured names only, so " my world" becomes "myworld"
			// and matches a world named "MyWorld" but not "My World".
			world = world.replaceAll(" ", "");
			
			if (world.equalsIgnoreCase(worldName))
				return false;
	    }

		return true;
	}
}

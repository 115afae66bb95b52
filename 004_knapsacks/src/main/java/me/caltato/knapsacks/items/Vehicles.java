package me.caltato.knapsacks.items;

import me.caltato.knapsacks.Knapsacks;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class Vehicles {
	private static Knapsacks plugin;
	public Vehicles(Knapsacks plugin) {
		Vehicles.plugin=plugin;
	}
	 
	 
	 /**
	  * whether riding the given vehicle is restricted by the
	  * minecart or animal realism settings.
	  * @param player
	  * @param vehicle
	  * @return Boolean
	  */
	 public static Boolean isRidingVehcile(Player player,Entity vehicle) { 
		 // Matching is by substring, so every entity type whose name contains MINECART or HORSE
		 // counts.
		 String name = vehicle.getType().name();
		 if(name.contains("MINECART")){
			 if(plugin.REALISM_MINECARTS) return true;
		 } else if(name.contains("HORSE")){
			 if(plugin.REALISM_ANIMALS) return true;
		 }
		 return false; 
	 }
	 
	 
	
}

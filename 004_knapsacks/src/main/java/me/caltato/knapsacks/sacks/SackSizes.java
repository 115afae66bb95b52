/*
 * Validates and reads configured sack sizes; a valid size is a multiple of 9 from 9 to 54, one to
 * six chest rows.
 */
package me.caltato.knapsacks.sacks;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;

public class SackSizes {

	private static Knapsacks plugin;
		
	//Class Constructor
	public SackSizes(Knapsacks plugin) {
		SackSizes.plugin = plugin;
	}
	
	public enum Sizes {
		MIN_SIZE(9),
		MAX_SIZE(54);
		
		private int size;
		
		Sizes(int size) {
			this.size = size;
		}
		
		public int getMinMaxSize() {
			return size;
		}
	}
	
	public static boolean isValidSackSize(String sackSize) {
		// A non-numeric string throws NumberFormatException rather than returning false.
		if((Integer.valueOf(sackSize) >= Sizes.MIN_SIZE.getMinMaxSize()) &&
			Integer.valueOf(sackSize) <= Sizes.MAX_SIZE.getMinMaxSize() &&
				Integer.valueOf(sackSize) % 9 == 0)
			return true;
		return false;
	}
	
	public static int getSackSize(String sackItem) {
		int size = 0;
		
		try {
			// Bukkit's getInt returns 0 for a missing key, which fails validation and logs a
			// warning, yet the size is still returned.
			size = plugin.getConfig().getInt("Knapsacks." + sackItem + ".Size");
			if(!isValidSackSize(String.valueOf(size)))
				Knapsacks.logger.log(Level.WARNING, String.format("%s %s is misconfigured <-- Check your config!", "[Knapsacks]:", sackItem));
			
		} catch (NullPointerException ex) {
			Knapsacks.logger.log(Level.WARNING, String.format("%s %s Size could not be initialized. <-- Check your config!", "[Knapsacks]:", sackItem));
		}
		return Integer.valueOf(size);
	}
}

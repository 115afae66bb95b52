/*
 * Reads and validates sack sizes, which must be whole nine-slot rows from 9 to 54.
 */
package me.caltato.knapsacks.supportmethods;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;

public class SackSizes {
    
    private static Knapsacks plugin;
    
    public SackSizes(Knapsacks pl) {
        plugin = pl;
    }
    
    public static enum Sizes {
        MIN_SIZE(9), MAX_SIZE(54), ROW_SLOTS(9);
        private int size;
        private Sizes(int num) {
            this.size = num;
        }
        public int getENumSize() {
            return this.size;
        }
    }
    
    /**
     * Accepts only 9, 18, 27, 36, 45 or 54, and non-numeric text throws NumberFormatException.
     */
    public static boolean isValidSackSize(String amount) {
        if (Integer.valueOf(amount) < Sizes.MIN_SIZE.getENumSize() || Integer.valueOf(amount) > Sizes.MAX_SIZE.getENumSize() || Integer.valueOf(amount) % 9 != 0) { return false; }
        return true;
    }
    
    /**
     * Returns the configured Size even when it is invalid, only logging a warning. A missing key
     * reads as 0, so it warns as well.
     */
    public static int getSackSize(String sack) {
	    int size = 0;
	    try {
	    size = plugin.getConfig().getInt("Knapsacks." + sack + ".Size");
	    if (!isValidSackSize(String.valueOf(size))) {
	    	Knapsacks.logger.log(Level.WARNING, String.format("%s %s is misconfigured <-- Check your config!", "[Knapsacks]:", sack));
	   	}
	    } catch(NullPointerException e) {
	        Knapsacks.logger.log(Level.WARNING, String.format("%s %s Size could not be initialized. <-- Check your config!", "[Knapsacks]:", sack));
	    }

	    return Integer.valueOf(size);
    }
    
}

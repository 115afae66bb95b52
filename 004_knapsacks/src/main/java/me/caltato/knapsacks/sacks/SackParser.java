/*
 * Extracts sack name, owner, id and crafted size from GUI titles, knapsack keys and item names.
 * All state lives in static fields shared by every caller. Each getter first runs a parse that
 * overwrites a field and then returns it, so when the input doesn't match, the value from an
 * earlier parse is returned.
 */
package me.caltato.knapsacks.sacks;

import me.caltato.knapsacks.Knapsacks;

//This Class is only for parsing names and ids etc...
public abstract class SackParser {
	private static Knapsacks plugin;
    private static String knapsack;
    private static String knapsackOwner;
    private static int knapsackId;
    private static int craftedSize;
    	
	public SackParser(Knapsacks plugin, String name, String owner, int id, int size) {
		setPlugin(plugin);
	    knapsack = name;
	    knapsackOwner = owner;
	    knapsackId = id;
	    craftedSize = size;
	}
	
	public static void setKnapsack(String name) {
		knapsack = name;
	}
	
	public static void setKnapsackOwner(String owner) {
		knapsackOwner = owner;
	}

	public static void setKnapsackId(int id) {
		knapsackId = id;
	}
	
	public static void setCraftedSize(int size) {
		craftedSize = size;
	}
	
	public static String getKnapsack(String title) {
		parserOther(title);
		return knapsack;
	}
	
	public static String getKnapsackOwner(String title) {
		parserOther(title);
		return knapsackOwner;
	}

	public static int getKnapsackId(String knapsack) {
		parseKnapsackSelf(knapsack);
		return knapsackId;
	}
	
	public static Knapsacks getPlugin() {
		return plugin;
	}

	public static void setPlugin(Knapsacks plugin) {
		SackParser.plugin = plugin;
	}
	
	public static int getCraftedSize(String name) {
		try {
			// "New ".trim() is "New", so both "New ..." and "Crafted ..." names pass. For "Crafted
			// Knapsack<27>" the text between '<' and '>' gives 27. A missing prefix or a malformed
			// number returns 0.
			if((name.startsWith("New " .trim())) || (name.startsWith("Crafted " .trim()))) {
		    	String[] tmp = name.split("<");
		    	int size = tmp[1].indexOf(">");
		    	setCraftedSize(Integer.valueOf(tmp[1].substring(0, size)));
		    	return craftedSize;
		    } else {
		    	return 0;
		    }
		} catch (IndexOutOfBoundsException | NumberFormatException ex) {
			return 0;
		}
	}
	
	//Parses a GUI title of the form "Knapsack~id:owner"
	public static void parserOther(String title) {
		// For "Knapsack~3:owner" this sets the knapsack to "Knapsack~3" and the owner to "owner".
		// A title with nothing after ':' leaves the previous owner in place.
		String[] gui = title.split(":");
		int titty = gui[0].indexOf("~");
		setKnapsack("Knapsack" + gui[0].substring(titty, gui[0].length()));
		
		if(gui.length > 1)
			setKnapsackOwner(gui[1]);
	}
	
	//Parses the id from a Knapsack name of the form "Knapsack~id"
	public static void parseKnapsackSelf(String knapsack) {
		// "Knapsack~5" sets the id to 5; a name without '~' leaves the id unchanged.
		String[] tmp = knapsack.split("~");
		if(tmp.length > 1)
			setKnapsackId(Integer.valueOf(tmp[1]));
	}
	
}

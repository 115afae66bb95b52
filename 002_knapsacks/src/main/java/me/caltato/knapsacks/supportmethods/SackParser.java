/*
 * Parses knapsack identifiers and crafted-item names into the shared static fields. Each getter
 * parses its argument and then returns the field, so every caller sees the values from the latest
 * parse.
 */
package me.caltato.knapsacks.supportmethods;

import me.caltato.knapsacks.Knapsacks;

public class SackParser {
    
    private static Knapsacks plugin;
    private static String knapsack;
    private static String knapsackOwner;
    private static int knapsackId;
    private static int craftedSize;
    
    public SackParser(Knapsacks pl) {
        setPlugin(pl);
    }

    public static void setKnapsack(String k) {
        knapsack = k;
    }
    public static void setKnapsackOwner(String o) {
        knapsackOwner = o;
    }
    public static void setKnapsackId(int id) {
        knapsackId = id;
    }
    public static void setCraftedSize(int size) {
        craftedSize = size;
    }
    public static String getKnapsack(String ksack) {
        parserOther(ksack);
        return knapsack;
    }
    public static String getKnapsackOwner(String ksack) {
        parserOther(ksack);
        return knapsackOwner;
    }
    public static int getKnapsackId(String ksack) {
        parseKnapsackSelf(ksack);
        return knapsackId;
    }
    /**
     * Accepts text starting with "New" or "Crafted" and reads the number between the first '<' and
     * the next '>', so "Crafted Knapsack<27>" gives 27. Malformed text gives 0.
     */
    public static int getCraftedSize(String sack) {
        int endingIndex = 0;
        try {
        if (!sack.startsWith("New ".trim()) && !sack.startsWith("Crafted ".trim())) { return 0; }
        String[] tmp = sack.split("<");
        endingIndex = tmp[1].indexOf(">");
        setCraftedSize(Integer.valueOf(tmp[1].substring(0, endingIndex)));
        } catch(IndexOutOfBoundsException | NumberFormatException aioobe) {
            return 0;
        }
        return craftedSize;
    }
    /**
     * Needs a '~' before any ':'. For example, "Knapsack~3:owner1" sets knapsack to "Knapsack~3"
     * and owner to "owner1".
     */
    public static void parserOther(String str) {
        String[] tmp = str.split(":");
        int startingIndex = tmp[0].indexOf("~");
        setKnapsack("Knapsack" + tmp[0].substring(startingIndex, tmp[0].length()));
        if (tmp.length > 1) { 
            setKnapsackOwner(tmp[1]); 
        }
    }
    /**
     * Takes the text after '~' as the id, so "Knapsack~3" gives 3. Non-numeric text throws
     * NumberFormatException.
     */
    public static void parseKnapsackSelf(String str) {
        String[] tmp = str.split("~");
        if (tmp.length > 1) {
            setKnapsackId(Integer.valueOf(tmp[1]));
        }
    }
    public static Knapsacks getPlugin() {
        return plugin;
    }
    public static void setPlugin(Knapsacks pl) {
        plugin = pl;
    }
    
}

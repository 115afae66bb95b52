/*
 * Converts sack contents between ItemStack arrays and bytes with Bukkit object streams, and stores
 * them through the inherited SQL methods, both for named knapsacks and for a player's death
 * inventory. openKnapsack ties these together. It checks that the sack exists and that the player
 * may open it, loads its contents, and builds a titled inventory of the stored sack size. It then
 * records the open sack's id, owner and size as GUI nodes on the plugin. oldPlayerSacks walks a
 * player's sack map, compares each sack's stored date against the configured expiry, and can
 * remove the expired ones.
 */
package me.caltato.knapsacks.sacks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.sql.SQLMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class SackData extends SQLMethods {

	private static Knapsacks plugin;
	
	public SackData(Knapsacks plugin) {
		SackData.plugin = plugin;
	}
	
	/**
	 * Shared instance through which this class and SackMethods call the SQL lookups such as
	 * getKnapsackSize and getSackName.
	 */
	public static SackData instance = new SackData(plugin);
	
	//Used for Death Sacks
    public void saveDeathSacks(String uuid, ItemStack[] invArray) {
        // If writing fails, the trace is printed and whatever bytes are already in the buffer are
        // still passed to setPlayerDeathInv.
        ByteArrayOutputStream inv = new ByteArrayOutputStream();
        try {
            BukkitObjectOutputStream invObjOS = new BukkitObjectOutputStream(inv);
            invObjOS.writeObject(invArray);
            invObjOS.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        setPlayerDeathInv(uuid, inv.toByteArray());
    }
    
    
	/**
	 * Returns null when no death inventory is stored for the uuid, or when reading the bytes
	 * fails.
	 */
	public ItemStack[] getDeathSacks(String uuid) {
        byte[] byteInv = getPlayerDeathInv(uuid);
        Object inv = null;
        if (byteInv != null) {
            ByteArrayInputStream ByteArIS = new ByteArrayInputStream(byteInv);
            try {
                BukkitObjectInputStream invObjIS = new BukkitObjectInputStream(ByteArIS);
                inv = invObjIS.readObject();
                invObjIS.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (ClassNotFoundException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }
        }
        // The stored object must have been written as an ItemStack array by saveDeathSacks for
        // this cast to succeed.
        return (ItemStack[]) inv;
    }
	
	
	/*
	 * Used for saving the Knapsacks contents in the database.
	 */
	public void saveKnapsack(String uuid, String knapsack, int size, ItemStack[] invArray) {
        ByteArrayOutputStream inv = new ByteArrayOutputStream();
        try {
            BukkitObjectOutputStream invObjOS = new BukkitObjectOutputStream(inv);
            invObjOS.writeObject(invArray);
            invObjOS.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        
        // The blob is keyed by owner uuid and knapsack key, the same pair getKnapsackInventory
        // reads back.
        setKnapsackInv(uuid, knapsack, inv.toByteArray());
	}
	
	
	/*
	 * Used for loading the contents of the previously saved Knapsack.
	 */
	public ItemStack[] getKnapsackInventory(String uuid, String knapsack) {
        byte[] byteInv = getKnapsackInv(uuid, knapsack);
        Object inv = null;
        if (byteInv != null) {
            ByteArrayInputStream ByteArIS = new ByteArrayInputStream(byteInv);
            try {
                BukkitObjectInputStream invObjIS = new BukkitObjectInputStream(ByteArIS);
                inv = invObjIS.readObject();
                invObjIS.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            } catch (ClassNotFoundException classNotFoundException) {
                classNotFoundException.printStackTrace();
            }
    	} else {
    		// A sack with nothing saved yet gets an empty array of its recorded size, so a size-27
    		// sack opens with 27 empty slots.
    		int size = instance.getKnapsackSize(uuid, knapsack);
    		inv = new ItemStack[size];
    	}
        return (ItemStack[]) inv;
	}
	
	
	public void openKnapsack(Player player, String sackOwnerUUID, int sackId, String knapsack, boolean cmd) {
		boolean hasShares = false;
		//See if Knapsack exist
		if(instance.knapsackExist(sackOwnerUUID, knapsack)) {
			//Has shares 1 = ERROR, 0 = NONE, -1 = Yes
			int hs = SackMethods.instance.doesHaveShareAccess(player, sackOwnerUUID, sackId);
			// An error from the share lookup ends the open silently, with no message to the
			// player.
			if(hs == 1)
				return;
			
			// Only a negative result counts as share access; 0 means no shares.
			hasShares = hs < 0  ? true : false;
			
			//Check if the player is opening their sack or other's
			if(!sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString())) {
				//Check if player has permission to do so, return if not
				if(!player.hasPermission(Perms.OPEN_OTHER.getNode()) && ((!player.isOp()) && (!hasShares))) {
					// The owner check above is case-insensitive, so an owner opening their own
					// sack never reaches this permission test.
					Utils.sendMsg(player, ChatColor.DARK_RED + "No Permission to open others Knapsacks!");
					if(SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player, SoundEvents.EventName.CANTOPENOTHER.getNodeName(), 10, 1);
					return;
				}
			}
			
			ItemStack[] inv = instance.getKnapsackInventory(sackOwnerUUID, knapsack);
	    	// With cmd false the title is "Knapsack:"; with cmd true and sackId 3 it is
	    	// "Knapsack~3:". SackParser.parserOther reads the "Knapsack~id:owner" form back.
	    	String title = ((!cmd)) ? "Knapsack:" : "Knapsack~" + sackId + ":";    	
	    	int size = getKnapsackSize(sackOwnerUUID, knapsack);
	    	
	    	// A sack's name is stored under its owner, whether shared or not.
	    	String sackName = instance.getSackName(sackOwnerUUID, sackId);
	    	
	    	// A stored custom name is cut to 22 characters. When truncate yields null, the
	    	// sack-type name from config is used instead, cut to 32. The type is found by size, so
	    	// size 27 reads "Knapsacks.sack3.Name".
	    	String shortSackName1 = Utils.truncate(sackName, 22);
	    	if(shortSackName1 == null) {
	    		String configName = plugin.getConfig().getString("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Name");
	    		String shortSackName = Utils.truncate(configName, 32);
	    		shortSackName1 = shortSackName;
	    	}
	    		
	    	title = SackMethods.instance.parsePreOpenSackTitle(player, title, cmd, sackOwnerUUID, shortSackName1);
	    	
	    	//Only fire the open event when no sack GUI is currently open
	    	if(Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode())) <= 0) {
	    		SackMethods.instance.doSackOpenEvent(player, sackOwnerUUID, knapsack, shortSackName1);
	    	}
	    	
	    	// The current view is closed first. The GUI nodes are written only after the new
	    	// inventory opens, so the size check above saw the value from before this call.
	    	player.closeInventory();    	
	    	// Bukkit requires a chest inventory size that is a multiple of 9, which
	    	// SackSizes.isValidSackSize also enforces for configured sizes.
	    	Inventory openKnapsack = plugin.getServer().createInventory(player, size, title);	    	
	    	openKnapsack.setContents(inv);    	   	
	    	player.openInventory(openKnapsack);
	    	
	    	// Colour codes are stripped so the stored nodes hold plain text.
	    	plugin.setGuiNode(player, GUInodes.OPEN_ID.getNode(), ChatColor.stripColor(knapsack));
	    	plugin.setGuiNode(player, GUInodes.OPEN_OWNER.getNode(), ChatColor.stripColor(instance.getSackOwnerName(sackOwnerUUID)));
	    	plugin.setGuiNode(player, GUInodes.OPEN_SIZE.getNode(), String.valueOf(size));
    	} else {
    		Utils.sendMsg(player, ChatColor.DARK_RED + "Hmm.. Can't find it! Did it expire? Was it Removed?");
    	}
	}
	
	//****************************************************************
	//CLEANING
	//****************************************************************
	
	//Will get a list of old sacks within a players sack list.
	public HashMap<Integer, String> oldPlayerSacks(Map<Integer, String> knapsacks, Player player, String uuid, String method, Boolean doCleanUp) {
		//Save id and knapsack
		HashMap<Integer, String> oldSacks = new HashMap<>();
		int sackId = 0;
		// For the "PLAYER" method the online player's name is used; otherwise the name is looked
		// up by uuid.
		String plName = (method.equalsIgnoreCase("PLAYER")) ? ChatColor.stripColor(player.getName()) : plugin.getPlayerName(uuid);
		// The expiry length depends on the method; 0 means expiry is off, and an empty map is
		// returned.
		long days = SackMethods.instance.sackExpiryDays(method);
			
		if(days == 0)
			return oldSacks;
		
		for(Map.Entry<Integer, String> q : knapsacks.entrySet()) {
			sackId = q.getKey();	
			String knapsack = q.getValue();
			// The sack name is read before any removal so that the cleanup log line can still show
			// it.
			String sackName = instance.getSackName(uuid, sackId);
			String knapsackDate = instance.getKnapsackDate(uuid, knapsack);
			
			// A sack is selected when daysLeft returns at least days; for example, days 30 and
			// daysLeft 30 give 0 and the sack is selected.
			if(days - SackMethods.instance.daysLeft(days, knapsackDate) <= 0) {
				oldSacks.put(sackId, knapsack);

				// Without doCleanUp the expired sacks are only reported in the returned map and
				// nothing is deleted.
				if(doCleanUp) {
					SackMethods.instance.doKnapsackRemoval(uuid, knapsack);
					Knapsacks.logger.info(String.format("%s Cleaning...(%s: %s - %s)", "[Knapsacks]:", plName, knapsack, sackName));
				}
			}
		}
		// Maps sack id to knapsack key for every expired sack found.
		return oldSacks;
	}
	
}

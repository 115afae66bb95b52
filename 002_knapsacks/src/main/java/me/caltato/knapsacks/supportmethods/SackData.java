/*
 * Converts item arrays to and from bytes with Bukkit object streams and stores them through the
 * inherited SQL methods, in the slots written by setPlayerDeathInv, setKnapsackInv and
 * setPlayerSwapInv. Readers return null when decoding fails. For knapsack and swap reads with
 * nothing stored, they fall back to an empty array sized from the stored sack size or from
 * PLAYER_INV_SIZE. openKnapsack ties these together: it checks existence and access, loads
 * contents, builds a title, records GUI nodes and opens a chest inventory. oldPlayerSacks picks
 * out expired sacks and can remove them.
 */
package me.caltato.knapsacks.supportmethods;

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
import me.caltato.knapsacks.system.GUInodes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class SackData extends SQLMethods
{
    private static Knapsacks plugin;

    public SackData(Knapsacks plugin)
    {
        SackData.plugin = plugin;
    }
    public static SackData instance = new SackData(plugin);

    public void savePlayersKnapsacks(String uuid, ItemStack[] invArray)
    {
        // On an IOException the trace is printed, and the bytes written so far, possibly none, are
        // still stored.
        ByteArrayOutputStream inv = new ByteArrayOutputStream();
        try
        {
            BukkitObjectOutputStream invObjOS = new BukkitObjectOutputStream(inv);
            invObjOS.writeObject(invArray);
            invObjOS.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        setPlayerDeathInv(uuid, inv.toByteArray());
    }

    /**
     * Returns null both when no bytes are stored and when decoding fails; there is no empty-array
     * fallback here.
     */
    public ItemStack[] getPlayersKnapsacks(String uuid)
    {
        byte[] byteInv = getPlayerDeathInv(uuid);
        ItemStack[] inv = null;

        if(byteInv != null)
        {
            ByteArrayInputStream ByteArIS = new ByteArrayInputStream(byteInv);
            try
            {
                BukkitObjectInputStream invObjIS = new BukkitObjectInputStream(ByteArIS);
                // The cast expects an ItemStack array, as the save methods write; any other stored
                // object type would throw a ClassCastException, which is not caught here.
                inv = (ItemStack[])invObjIS.readObject();
                invObjIS.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            catch(ClassNotFoundException classNotFoundException)
            {
                classNotFoundException.printStackTrace();
            }
        }

        return inv;
    }

    public void saveKnapsack(String uuid, String knapsack, int size, ItemStack[] invArray)
    {
        ByteArrayOutputStream inv = new ByteArrayOutputStream();
        try
        {
            BukkitObjectOutputStream invObjOS = new BukkitObjectOutputStream(inv);
            invObjOS.writeObject(invArray);
            invObjOS.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        setKnapsackInv(uuid, knapsack, inv.toByteArray());
    }

    /**
     * With no stored bytes, returns an empty array of the recorded sack size, so size 27 yields 27
     * null slots; a failed decode still returns null.
     */
    public ItemStack[] getKnapsackInventory(String uuid, String knapsack)
    {
        byte[] byteInv = getKnapsackInv(uuid, knapsack);
        ItemStack[] inv = null;

        if(byteInv != null)
        {
            ByteArrayInputStream ByteArIS = new ByteArrayInputStream(byteInv);
            try
            {
                BukkitObjectInputStream invObjIS = new BukkitObjectInputStream(ByteArIS);
                inv = (ItemStack[])invObjIS.readObject();
                invObjIS.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            catch(ClassNotFoundException classNotFoundException)
            {
                classNotFoundException.printStackTrace();
            }
        }
        else
        {
            int size = instance.getKnapsackSize(uuid, knapsack);
            inv = new ItemStack[size];
        }

        return inv;
    }

    /**
     * Serializes the same way as the save methods, but returns the bytes instead of storing them.
     */
    public byte[] buildPlayerInvForSwap(String uuid, ItemStack[] invArray)
    {
        ByteArrayOutputStream inv = new ByteArrayOutputStream();
        try
        {
            BukkitObjectOutputStream invObjOS = new BukkitObjectOutputStream(inv);
            invObjOS.writeObject(invArray);
            invObjOS.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        return inv.toByteArray();
    }

    public void savePlayerSwap(String uuid, ItemStack[] invArray)
    {
        ByteArrayOutputStream inv = new ByteArrayOutputStream();
        try
        {
            BukkitObjectOutputStream invObjOS = new BukkitObjectOutputStream(inv);
            invObjOS.writeObject(invArray);
            invObjOS.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        setPlayerSwapInv(uuid, inv.toByteArray());
    }

    public ItemStack[] getPlayerSwapInventory(String uuid)
    {
        byte[] byteInv = getPlayerSwapInv(uuid);
        ItemStack[] inv = null;

        if(byteInv != null)
        {
            ByteArrayInputStream ByteArIS = new ByteArrayInputStream(byteInv);
            try
            {
                BukkitObjectInputStream invObjIS = new BukkitObjectInputStream(ByteArIS);
                inv = (ItemStack[])invObjIS.readObject();
                invObjIS.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            catch(ClassNotFoundException classNotFoundException)
            {
                classNotFoundException.printStackTrace();
            }
        }
        else
        {
            // With no stored swap bytes, returns an empty array of length PLAYER_INV_SIZE.
            inv = new ItemStack[plugin.PLAYER_INV_SIZE];
        }

        return inv;
    }

    /**
     * Decodes bytes supplied by the caller, with the same fallback as getKnapsackInventory: null
     * bytes give an empty array of the stored sack size.
     */
    public ItemStack[] buildSwappedSackInv(String uuid, String knapsack, byte[] byteInv)
    {
        ItemStack[] inv = null;

        if(byteInv != null)
        {
            ByteArrayInputStream ByteArIS = new ByteArrayInputStream(byteInv);
            try
            {
                BukkitObjectInputStream invObjIS = new BukkitObjectInputStream(ByteArIS);
                inv = (ItemStack[])invObjIS.readObject();
                invObjIS.close();
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            catch(ClassNotFoundException classNotFoundException)
            {
                classNotFoundException.printStackTrace();
            }
        }
        else
        {
            int size = instance.getKnapsackSize(uuid, knapsack);
            inv = new ItemStack[size];
        }

        return inv;
    }

    public void openKnapsack(Player player, String sackOwnerUUID, int sackId, String knapsack, boolean cmd)
    {
        boolean hasShares = false;
        // Stops with a message when the owner has no stored sack with this id.
        if(!instance.knapsackExist(sackOwnerUUID, knapsack))
        {
            Utils.sendMsg(player, ChatColor.DARK_RED + "Hmm.. Can't find it! Did it expire? Was it Removed?");
            return;
        }
        else
        {
            // A result of 1 ends the open here with no further message; a negative result counts
            // as share access for the permission check below.
            int hs = SackMethods.instance.doesHaveShareAccess(player, sackOwnerUUID, sackId);
            if(hs == 1) return;
            hasShares = hs < 0 ? true : false;

            // Opening is allowed for the owner, a holder of the open-other permission, an
            // operator, or a player with share access; anyone else gets a message and, if sounds
            // are enabled, the CANTOPENOTHER sound.
            if(!sackOwnerUUID.equalsIgnoreCase(player.getUniqueId().toString()) && !player.hasPermission(Perms.OPEN_OTHER.getNode()) &&
               !player.isOp() &&
                !hasShares)
            {
                Utils.sendMsg(player, ChatColor.DARK_RED + "No Permission to open others Knapsacks!");
                if(SoundEvents.areSoundsEnabled())
                    Sounds.instance.playSound(player, SoundEvents.EventName.CANTOPENOTHER.getNode(), 10, 1);
                return;
            }

            ItemStack[] inv = instance.getKnapsackInventory(sackOwnerUUID, knapsack);
            // Missing data already falls back to an empty array, so null here means the stored
            // bytes failed to decode.
            if(inv == null)
            {
                Utils.sendMsg(player, ChatColor.DARK_RED + "Hmm.. Can't read this Knapsack's contents!");
                return;
            }
            // When cmd is true the id goes into the title, so sackId 3 gives Knapsack~3:;
            // otherwise the title is Knapsack:.
            String title = (!cmd ? "Knapsack:" : "Knapsack~" + sackId + ":");
            int size = getKnapsackSize(sackOwnerUUID, knapsack);
            // The name is stored under the owner's uuid.
            String sackName = instance.getSackName(sackOwnerUUID, sackId);
            String truncatedName = Utils.truncate(sackName, plugin.SACKNAME_GUI_MAX);

            if(Knapsacks.debug)
                System.out.println("OPEN_KNAPSACK: player: " + ChatColor.stripColor(player.getName()) + ", knapsack: " + knapsack + ", sackId: " + sackId + ", uuid: " + sackOwnerUUID + ", sackName: " + truncatedName);
            // With no custom name, falls back to the configured name for this size's sack type,
            // truncated to GUI_MAX instead of SACKNAME_GUI_MAX.
            if(truncatedName == null)
            {
                String configName = plugin.getConfig().
                            getString("Knapsacks." + SackItems.getEnumSackName(String.valueOf(size)) + ".Name");
                truncatedName = Utils.truncate(configName, plugin.GUI_MAX);
            }
            title = SackMethods.instance.parsePreOpenSackTitle(player, title, cmd, sackOwnerUUID, truncatedName);

            // The open event fires only when the player's recorded OPEN_SIZE parses to zero or
            // less; Integer.valueOf throws a NumberFormatException on a non-numeric value.
            if(Integer.valueOf(plugin.getGuiNode(player, GUInodes.OPEN_SIZE.getNode())) <= 0)
                SackMethods.instance.doSackOpenEvent(player, sackOwnerUUID, knapsack, truncatedName);

            // Closing first fires the current inventory's close handling before the GUI nodes
            // below are overwritten with the new sack's id, owner and size.
            player.closeInventory();
            Inventory openKnapsack = plugin.getServer().createInventory(player, size, title);
            openKnapsack.setContents(inv);
            // Color codes are stripped, so the stored id and owner name are plain text.
            plugin.setGuiNode(player, GUInodes.OPEN_ID.getNode(), ChatColor.stripColor(knapsack));
            plugin.setGuiNode(player, GUInodes.OPEN_OWNER.getNode(), ChatColor.stripColor(instance.getSackOwnerName(sackOwnerUUID)));
            plugin.setGuiNode(player, GUInodes.OPEN_SIZE.getNode(), String.valueOf(size));
            player.openInventory(openKnapsack);
        }
    }

    /**
     * Collects, keyed by sack id, the sacks whose age has reached the expiry for method, and
     * removes each one from storage when doCleanUp is set; the returned map lists them either way.
     */
    public HashMap<Integer, String> oldPlayerSacks(Map<Integer, String> knapsacks, Player player,
                                                   String uuid, String method, boolean doCleanUp)
    {
        HashMap<Integer, String> oldSacks = new HashMap<>();
        String plName = "";

        // plName is used only in the cleanup log line. An online player gives their own name for
        // PLAYER or plugin.getPlayerName otherwise; an offline one gives the stored owner name for
        // PLAYER or UNKNOWN otherwise.
        if(player != null && player.isOnline())
            plName = (method.equalsIgnoreCase("PLAYER") ? ChatColor.stripColor(player.getName()) : plugin.getPlayerName(uuid));
        else
            plName = (method.equalsIgnoreCase("PLAYER") ?
                    ChatColor.stripColor(instance.getSackOwnerName(uuid)) : "UNKNOWN");

        long days = SackMethods.instance.sackExpiryDays(method);
        // An expiry of 0 days skips the check entirely and returns an empty map.
        if(days != 0)
        {
            int sackId = 0;
            for(Map.Entry<Integer, String> entry : knapsacks.entrySet())
            {
                sackId = entry.getKey();
                String knapsack = entry.getValue();
                // The name is read before any removal and is used only in the log line.
                String sackName = instance.getSackName(uuid, sackId);
                String knapsackDate = instance.getKnapsackDate(uuid, knapsack);
                // A sack is old when days minus daysLeft is zero or less: with 30 days, a daysLeft
                // result of 30 gives 0 and counts as old, while 29 gives 1 and keeps the sack.
                if(days - SackMethods.instance.daysLeft(knapsackDate) <= 0)
                {
                    oldSacks.put(sackId, knapsack);
                    if(doCleanUp)
                    {
                        SackMethods.instance.doKnapsackRemoval(uuid, knapsack);
                        Knapsacks.logger.info(String.format("%s Cleaning...(%s: %s - %s)", "[Knapsacks]:", plName, knapsack, sackName));
                    }
                }
            }
        }

        return oldSacks;
    }
}

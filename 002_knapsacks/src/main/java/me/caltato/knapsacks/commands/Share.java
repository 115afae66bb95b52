/*
 * Handles the share subcommand, which adds names to, removes names from, clears or lists the
 * player names allowed to use one of the sender's Knapsacks. OnCommand validates the permission,
 * the AllowSharing config flag and the arguments, then loads the sack's stored comma-separated
 * shares into the static shares list and its owner, name, size and share limit into fields.
 * Requested names are collected into the static players list and merged into shares by
 * buildShares. doShares then writes the joined result back through SackData and rewrites the lore
 * of the Knapsack item the player is holding. Both lists and the uuid and sackId fields are
 * static, so every instance and hasSharedAccess share one copy, and each path clears the lists
 * with doClears.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackItems;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 *  Command Handler for SHARE command
 * Controls/Creates/Manages Knapsack shares
 */

public class Share extends CommandHandler
{
    /**
     *  fields for SHARE commands
     */
    private static String uuid;
    /**
     * Filled in by the setters once the sack is known to exist; knapsack holds the "Knapsack~<id>"
     * key used for both SackData lookups and the item lore.
     */
    private String knapsack, sackowner, sackname;
    /**
     * Raw comma-separated share string as stored for the sack; it is static because the static
     * buildExistingShares and hasSharedAccess read it too.
     */
    private static String existingShares;
    private Player actPlayer;
    /**
     * Static, so a hasSharedAccess call replaces the id that a running share command set.
     */
    private static int sackId;
    /**
     * maxShares comes from SackMethods for this sack size, and a value of 0 turns off every
     * share-limit check and remaining-count message.
     */
    private int sackSize, maxShares;
    /**
     * Set for REMOVE and REMOVEALL only; it picks the "removed from" wording in resultMsg and in
     * the log line.
     */
    private boolean remove;

    public Share(Knapsacks plugin)
    {
        super(plugin);
    }

    /**
     * share ArrayList to hold the complete shares for the Sack
     */
    static ArrayList<String> shares = new ArrayList<>();

    /**
     * players ArrayList to hold each interation of players from command
     */
    static ArrayList<String> players = new ArrayList<>();

    /**
     * Expects args as [?, id, action, names?]: for "/ks share 3 add bob,amy", args[1] is "3",
     * args[2] is "add" and args[3] is "bob,amy". It returns true on every path and tells the
     * player about failures with chat messages and sounds.
     */
    @Override
    protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception
    {
        this.sender = sender;
        // Both casts assume the sender is a player, and actPlayer must be set before isInvalid
        // runs, because that method plays its sound to actPlayer.
        player = (Player) sender;
        actPlayer = (Player) sender;
        String cmd = null;
        remove = false;
        // Empties the static lists first so names left over from an earlier call or a
        // hasSharedAccess check cannot leak into this command.
        doClears();

        if (isInvalid(sender, Perms.SHARE.getNode()))
        {
            return true;
        }

        if (!(plugin.getConfig().getBoolean("Config.AllowSharing")))
        {
            sendMsg(actPlayer, ChatColor.RED + "Server forbids the sharing of Knapsacks!!");

            if (SoundEvents.areSoundsEnabled())
            {
                Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTSHARE.getNodeName(),
                        Sounds.instance.getVolume(),
                        Sounds.instance.getPitch());
            }
            return true;
        }
        // Accepts only three or four arguments with a numeric id; a shorter or longer command, or
        // a non-numeric id, falls through to the help text.
        if (args.length > 2 && args.length <= 4 && Utils.isNumeric(args[1]))
        {
            cmd = args[2].toUpperCase();
            setStrUUID((actPlayer.getUniqueId()).toString());

            if (!SackData.instance.sackOwnerUUIDExist(getStrUUID()))
            {
                this.sendMsg(actPlayer, ChatColor.RED + ChatColor.stripColor(actPlayer.getName()) + ", you don't have any Knapsacks to share! C'mon!");
                return true;
            }
            setSackId(Integer.valueOf(args[1]));

            // The sack must exist under the sender's own UUID, so this path only changes the
            // sender's own Knapsacks.
            if (SackData.instance.knapsackExist(uuid, "Knapsack~" + getSackId()))
            {
                setExistingShares();
                buildExistingShares();
                setKnapsack(sackId);
                setSackSize(uuid, knapsack);
                setSackowner();
                setSackname();
                // The lookup and setter order matters: setKnapsack has to run before setSackSize,
                // which reads the knapsack key.
                maxShares = SackMethods.instance.maxSackShares(String.valueOf(getSackSize()));

                // A substring test, so "REMOVEALL" also goes this way and sets remove; on an empty
                // stored share string the command stops after hasExistingShares reports it.
                if (cmd.contains("REMOVE"))
                {
                    if (!hasExistingShares())
                    {
                        return true;
                    }
                    else
                    {
                        remove = true;
                    }
                }
                else if (cmd.contains("LIST"))
                {
                    this.sendMsg(actPlayer, this.getSharesList());
                    doClears();
                    return true;
                }
                else if (!cmd.contains("ADD"))
                {
                    showShareExtendedHelp();
                    return true;
                }

                // Every action except REMOVEALL needs a fourth argument that holds the names.
                if (args.length < 4 && !cmd.equalsIgnoreCase("REMOVEALL"))
                {
                    showShareExtendedHelp();
                    return true;
                }
                if (!remove)
                {
                    if (args[3].contains(" "))
                    {
                        if (!args[3].contains(","))
                        {
                            showShareExtendedHelp();
                            return true;
                        }
                    }
                }
                if (!(cmd.equalsIgnoreCase("REMOVEALL")))
                {
                    // Spaces are stripped before splitting, so "bob, amy" gives ["bob", "amy"].
                    String[] tmp = (args[3].replaceAll(" ", "")).split(",");

                    for (String ns : tmp)
                    {
                        // For ADD, names already in the loaded shares are skipped with a notice.
                        // For REMOVE, existing names are what it needs, so they go through.
                        if (doesShareExist(ns) && !remove)
                        {
                            sendMsg(ChatColor.GOLD + "Share exists ignoring" + " &9[&7" + ns + "&9]");
                            continue;
                        }

                        // The self-share test ignores case, while doesShareExist matches case
                        // exactly.
                        if (ns.equalsIgnoreCase(ChatColor.stripColor(actPlayer.getName())))
                        {
                            sendMsg(actPlayer, ChatColor.GOLD + "C'mon, can't share with yourself!! Ignoring" + " &9[&7" + ns + "&9]");

                            if (SoundEvents.areSoundsEnabled())
                            {
                                Sounds.instance.playSound(actPlayer, SoundEvents.EventName.BADRENAME.getNodeName(), 5, 1);
                            }
                            continue;
                        }
                        players.add(ns);
                    }
                    // Only adds are checked against the limit. With maxShares 3, two stored shares
                    // and two new names, 2 + 2 = 4 > 3, so nothing is saved and the player is told
                    // they can add 1 more.
                    if (maxShares != 0 && !cmd.equalsIgnoreCase("REMOVE") && (shares.size() + players.size()) > maxShares)
                    {
                        sendMsg(actPlayer, ChatColor.GOLD + "You have &5" + shares.size() + "&6 share" + ((shares.size() > 1) ? "s" : "") + " on this Knapsack.");
                        sendMsg(actPlayer, ChatColor.GOLD + "You can add&5 " + (maxShares - shares.size()) + "&6 more share" + ((maxShares - shares.size() > 1) ? "s" : ""));

                        if (SoundEvents.areSoundsEnabled())
                        {
                            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTSHARE.getNodeName(),
                                    Sounds.instance.getVolume(), Sounds.instance.getPitch());
                        }
                        doClears();
                        return true;
                    }
                }
                else
                {
                    if (cmd.equalsIgnoreCase("REMOVEALL"))
                    {
                        // Dropping the shares loaded from storage leaves the list empty, and
                        // doShares then stores an empty string for this sack.
                        doClears();
                    }
                }
                // Merges players into shares in memory only; nothing is written until doShares
                // runs.
                buildShares(cmd);

                // An ADD whose names were all skipped leaves players empty and stops without
                // saving or sending a message.
                if (!cmd.contains("REMOVE"))
                {
                    if (0 >= players.size())
                    {
                        return true;
                    }
                    else if (0 >= shares.size())
                    {
                        return true;
                    }
                }
                // Clears the lists afterwards even if doShares saved nothing because the sack was
                // not held.
                doShares(cmd);
                doClears();
            }
            else
            {
                sendMsg(actPlayer, ChatColor.RED + "Not a valid Knapsack!");

                if (SoundEvents.areSoundsEnabled())
                {
                    Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(),
                            Sounds.instance.getVolume(),
                            Sounds.instance.getPitch());
                }
                return true;
            }
        }
        else
        {
            sendMsg(actPlayer, ChatColor.RED + "\nNot valid for the [SHARE] command!");
            showShareExtendedHelp();
            return true;
        }
        return true;
    }

    /**
     * Clears down all the Share arraylists
     */
    private static void doClears()
    {
        // Empties only the two lists; uuid, sackId and existingShares keep their values until they
        // are set again.
        shares.clear();
        players.clear();
    }

    /**
     * checks to see if the share name exists or not
     * @param name the player name to look for
     * @return true/false whether player is present on that sack
     */
    public static boolean doesShareExist(String name)
    {
        // ArrayList.contains uses String.equals, so "Bob" and "bob" count as different shares.
        if (shares.contains(name))
        {
            return true;
        }
        return false;
    }

    /**
     * Builds all the current players shared on the sack from db value
     */
    public static void buildExistingShares()
    {
        // Splits the stored value on commas into the static shares list, which callers must have
        // cleared first or names are appended twice.
        String[] existing = getExistingShares().split(",");

        if (existing.length >= 1)
        {
            for (String e : existing)
            {
                // Empty pieces, such as the single "" produced by an empty stored string, are
                // dropped, so a sack with no shares yields an empty list.
                if (!e.isEmpty())
                {
                    shares.add(e);
                }
            }
        }
    }
    /**
     * checks for existing shares on this Sack
     * or we cannot remove what is not there

     * @return boolean result
     */
    private boolean hasExistingShares()
    {
        // Tests the raw stored string rather than the parsed list, and reports to the player when
        // there is nothing to remove.
        if (existingShares.isEmpty())
        {
            this.sendMsg(actPlayer, ChatColor.RED + "No Shares are present on this Knapsack!?!");
            if (SoundEvents.areSoundsEnabled())
            {
                Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTSHARE.getNodeName(),
                        Sounds.instance.getVolume(), Sounds.instance.getPitch());
            }
            return false;
        }
        return true;
    }

    /**
     * Builds all the collected players from Share command
     */
    private void buildShares(String cmd)
    {
        // Exact matches on "REMOVE" and "ADD" only, so REMOVEALL, whose lists are already cleared,
        // changes nothing here.
        if (cmd.equalsIgnoreCase("REMOVE"))
        {
            for (String n : players)
            {
                if (NotificationServices.getNsGeneralConsoleEnabled())
                {
                    Knapsacks.logger.log(Level.INFO,
                            String.format("%s %s is being removed from a shared Sack...", "[Knapsacks]:", n));
                }
                // Removing a name that is not present leaves the list unchanged, with no message
                // to the player.
                shares.remove(n);
            }
        }
        else if (cmd.equalsIgnoreCase("ADD"))
        {
            for (String n : players)
            {
                // Names already shared are not added twice.
                if (!doesShareExist(n))
                {
                    if (NotificationServices.getNsGeneralConsoleEnabled())
                    {
                        Knapsacks.logger.log(Level.INFO,
                                String.format("%s %s is being added to a shared Sack...", "[Knapsacks]:", n));
                    }
                    shares.add(n);
                }
            }
        }
    }

    /**
     * Show/Display to user all you need to know about the command
     */
    private void showShareExtendedHelp()
    {
        this.sendMsg(actPlayer, ChatColor.YELLOW + "/ks share [id] add [player,player,player...]");
        this.sendMsg(actPlayer, ChatColor.YELLOW + "/ks share [id] remove [player,player,player...]");
        this.sendMsg(actPlayer, ChatColor.YELLOW + "/ks share [id] removeall");
        this.sendMsg(actPlayer, ChatColor.YELLOW + "/ks share [id] list to list shares for Knapsack [id]");
        this.sendMsg(actPlayer, ChatColor.GREEN + "place a comma between each player");
        this.sendMsg(actPlayer, ChatColor.YELLOW + " or try " + cmdsHelp);

        if (SoundEvents.areSoundsEnabled())
        {
            Sounds.instance.playSound(actPlayer, SoundEvents.EventName.INVALIDCMD.getNodeName(),
                    Sounds.instance.getVolume(), Sounds.instance.getPitch());
        }
    }

    /**
     * Finalize all shares for the Knapsack
     */
    private void doShares(String cmd) throws Exception
    {
        // Changes are saved only while the player holds this Knapsack item; otherwise the player
        // gets a message and nothing is stored.
        ItemStack isHolding = SackItems.isHolding(knapsack, actPlayer, null);

        if (isHolding != null)
        {
            if ((ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1))).equalsIgnoreCase(getSackowner()))
            {
                ItemMeta meta = isHolding.getItemMeta();
                ArrayList<String> lore = new ArrayList<>();
                meta.setDisplayName(getSackname());
                // Saves the share list before the item is rebuilt, so the stored data and the lore
                // both reflect the same list.
                SackData.instance.setKnapsackShares(uuid, sackId, (cmd.equalsIgnoreCase("REMOVEALL")) ? "" : getCompiledShares(shares));

                // The lore is built again from scratch: key, owner, then optional SHARED and
                // AUTO-FILL markers in that order.
                lore.clear();
                lore.add(getKnapsack());
                lore.add(ChatColor.YELLOW + getSackowner());

                if (shares.size() > 0)
                {
                    lore.add(ChatColor.DARK_PURPLE + "            -SHARED-");
                }
                String fills = SackData.instance.getPlayerAutoFills(uuid);
                // The player's auto-fill setting is a comma list of sack ids; for "2,5" and sackId
                // 5 the AUTO-FILL marker is kept.
                if (Arrays.asList(fills.split(",")).contains(String.valueOf(sackId)))
                {
                    lore.add(ChatColor.DARK_PURPLE + "         -AUTO-FILL-");
                }
                meta.setLore(lore);
                isHolding.setItemMeta(meta);

                this.sendMsg(actPlayer, resultMsg(cmd));

                if (SoundEvents.areSoundsEnabled())
                {
                    Sounds.instance.playSound(actPlayer, SoundEvents.EventName.OPENOTHER.getNodeName(),
                            Sounds.instance.getVolume(), Sounds.instance.getPitch());
                }
                Knapsacks.logger.log(Level.INFO,
                        String.format("%s %s " + ((remove) ? "removed (%s) from" : "added (%s) to") + " Knapsack~%s (%s).  Shares: %s", "[Knapsacks]:",
                                ChatColor.stripColor(actPlayer.getName()), ((cmd.equalsIgnoreCase("REMOVEALL")) ? "all" : getCompiledShares(players)),
                                sackId, sackname, ((cmd.equalsIgnoreCase("REMOVEALL")) ? "REMOVED ALL SHARES" : getCompiledShares(shares))));
            }
        }
        else
        {
            sendMsg(actPlayer, ChatColor.RED + "Knapsack not on ur back;- MUST be carrying to use share commands!!");

            if (SoundEvents.areSoundsEnabled())
            {
                Sounds.instance.playSound(actPlayer, SoundEvents.EventName.CANTSHARE.getNodeName(),
                        Sounds.instance.getVolume(), Sounds.instance.getPitch());
            }
        }
    }

    /**
     * result messages from share command
     * @param cmd, cmd - the command used
     */
    private String resultMsg(String cmd)
    {
        StringBuilder msg = new StringBuilder();

        msg.append(ChatColor.GREEN);
        // For REMOVEALL the count reads "all" in place of a number, since players was cleared.
        msg.append("&7(" + ((cmd.equalsIgnoreCase("REMOVEALL")) ? "all" : players.size()) + ")&2 Share");
        msg.append((cmd.equalsIgnoreCase("REMOVEALL")) ? "s " : ((players.size() > 1) ? "s " : " "));
        msg.append(((remove) ? "removed from " : "added to ") + "Knapsack~" + sackId + "&9 (&7" + sackname + "&9)");

        if (maxShares != 0)
        {
            // Remaining room is maxShares minus the updated share count, for example 5 - 3 = 2.
            // After REMOVEALL the whole limit is shown.
            msg.append(ChatColor.GOLD + "\nYou can add" + "&5 " + ((cmd.equalsIgnoreCase("REMOVEALL")) ? maxShares : (maxShares - shares.size())) + "&6 more share");
            msg.append(((cmd.equalsIgnoreCase("REMOVEALL")) ? "s" : (maxShares - shares.size()) > 1 ? "s" : " ") + " to this Knapsack.");
        }
        return msg.toString();
    }

    /**
     * Compiles arraylist into 1 string
     */
    private static String getCompiledShares(ArrayList<String> ary)
    {
        String names = "";
        int position = 1;

        // Joins non-empty, trimmed entries with commas: ["bob","amy","kit"] gives "bob,amy,kit".
        // The comma depends on the entry's position in the whole list, not on whether later
        // entries are empty.
        for (Object n : ary.toArray())
        {
            if (!((String) n).isEmpty())
            {
                names += (((String) n).trim());

                if (position < ary.size())
                {
                    names += ",";
                }
            }
            position += 1;
        }
        return names;
    }

    /**
     * returns a simple list of shares for Sack
     */
    public String getSharesList()
    {
        StringBuilder list = new StringBuilder();

        if (shares.size() > 0)
        {
            // Shows the count against the limit, for example "(2/5)". The commas in the joined
            // names are then replaced with colored separators.
            list.append("&2Sharing &9(&7" + getKnapsack() + " &2-&7 " + getSackname() + "&9)&2 with &7(" + shares.size() + "/" + maxShares + ")&2: \n");
            list.append("&2==>&6" + (getCompiledShares(shares)).replace(",", "&2, &6") + "\n");
        }
        else
        {
            list.append("&5Your not sharing this Knapsack with anyone!");
        }
        return list.toString();
    }

    /*
	 * Setting methods for all fields
	 */
    private void setStrUUID(String playerUUID)
    {
        // Writes the static field, which the static setExistingShares reads.
        uuid = playerUUID;
    }

    private void setSackId(int id)
    {
        sackId = id;
    }

    private void setSackSize(String uuid, String knapsack)
    {
        sackSize = SackData.instance.getKnapsackSize(uuid, knapsack);
    }

    private void setKnapsack(int id)
    {
        knapsack = "Knapsack~" + id;
    }

    private void setSackowner()
    {
        sackowner = SackData.instance.getSackOwnerName(uuid);
    }

    private void setSackname()
    {
        sackname = SackData.instance.getSackName(uuid, sackId);
    }

    private static void setExistingShares()
    {
        existingShares = SackData.instance.getKnapsackShares(uuid, sackId);
    }

    /*
     * getter methods for all fields
     */
    private String getStrUUID()
    {
        return uuid;
    }

    private Integer getSackId()
    {
        return sackId;
    }

    private Integer getSackSize()
    {
        return sackSize;
    }

    private String getKnapsack()
    {
        return knapsack;
    }

    private String getSackowner()
    {
        return sackowner;
    }

    private String getSackname()
    {
        return sackname;
    }

    private static String getExistingShares()
    {
        return existingShares;
    }

    @Override
    protected Boolean isInvalid(CommandSender sender, String node)
    {
        // Casts the sender to Player, so it needs a player sender, as OnCommand already assumes.
        if (!plugin.hasPermission((Player) sender, node))
        {
            this.sendMsg("&4You don't have permission to Share Knapsacks!");
            this.sendMsg("&2Use /ks ? or /ks command for help on that command");

            if (SoundEvents.areSoundsEnabled())
            {
                Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(),
                        Sounds.instance.getVolume(), Sounds.instance.getPitch());
            }
            return true;
        }
        return false;
    }

    /**
     * Check whether or not shared player is present on this Knapsack
     * used by other class modules
     * @return true/false
     */
    public static boolean hasSharedAccess(Player player, String ownerUUID, int id)
    {
        // Points the static uuid and sackId at the given sack, loads its stored shares, checks the
        // player's name without color codes and clears the list again.
        Boolean exists = false;
        sackId = id;
        uuid = ownerUUID;

        setExistingShares();
        buildExistingShares();

        exists = doesShareExist(ChatColor.stripColor(player.getName()));
        // The shared uuid and sackId keep the values given here, and a later share command sets
        // them again.
        doClears();
        return exists;
    }
}

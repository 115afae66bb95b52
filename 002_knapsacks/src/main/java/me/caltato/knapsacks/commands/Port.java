/*
 * Handles the knapsack port subcommand: it lists a player's stashed knapsacks with distance and
 * stasher details, reports a stash's coordinates with -loc, or teleports the caller or another
 * online player to a stash. OnCommand resets a set of instance fields, parses the arguments into
 * an owner UUID, a sack id and flags, and then either calls showStashedList or looks up the sack's
 * stash id and passes it to doPortPreprocess. doPortPreprocess splits that comma-separated id:
 * short ids port to the player named in the first part, while longer ids hold a world and x, y, z
 * and go to doPortToKnapsack, which looks for an unobstructed spot near them. Every helper reads
 * the fields that OnCommand sets, so they only make sense inside one OnCommand call.
 */
package me.caltato.knapsacks.commands;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.PortMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Keeps all parsed command state in instance fields instead of locals, so OnCommand resets them at
 * its start before any of them is read.
 */
public class Port extends CommandHandler {

    // Fields
    private boolean console;
    /**
     * Set when exactly two arguments are given and the second is a player name, so only that
     * player's stash list is shown.
     */
    private boolean otherList;
    /**
     * True when a -loc flag asks for stash coordinates instead of a teleport; it also turns the
     * self-port denial into a silent return.
     */
    private boolean getLoc;
    /**
     * True only when a named other player is online and is the one to be teleported.
     */
    private boolean portOther;
    private boolean safeMsg;
    private boolean toPlayerMsg;
    /**
     * True when the knapsacks' owner name equals the caller's name, compared case-insensitively
     * with colour codes stripped; always false for the console.
     */
    private boolean samePlayer;
    /**
     * The console counts as having self-port permission; for players it gates every port or -loc
     * lookup of a numbered sack.
     */
    private boolean hasSelfPortPerm;

    private String sackId;
    private String consolePortMsg;
    private String uuid;
    /**
     * Comma-separated stash record: one part names the player carrying the sack, two parts give a
     * player name and a value shown as a knapsack id, and longer records hold the stasher name,
     * world name and x, y, z at indexes 0 to 4.
     */
    private String stashId;
    private String sackOwner;

    /**
     * Assigned in doPortPreprocess from the record's world name and read by doPortToKnapsack, so
     * the first must run before the second.
     */
    private World stashWorld;

    /**
     * The owner's knapsack ids from SackData; the keys drive the list and stash lookups.
     */
    private Map<Integer, String> knapsacks = new HashMap<Integer, String>();

    /**
     * The online player named in args[1] when someone else is being ported; otherwise null.
     */
    private Player otherPlayer;
    /**
     * The calling player, or null when the sender is the console.
     */
    private Player actPlayer;

    // Constructor
    public Port(Knapsacks plugin) {
        super(plugin);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Boolean OnCommand(CommandSender sender, String[] args)
            throws Exception {

        this.sender = sender;

        // These fields keep their values on this instance between calls, so each one is cleared
        // here to stop a previous command's state from leaking into this one.
        console = false;
        samePlayer = false;
        getLoc = false;
        safeMsg = plugin.getConfig().getBoolean("Config.KnapsackStashing.PortSafeMessages");
        toPlayerMsg = plugin.getConfig().getBoolean("Config.KnapsackStashing.PortToPlayerMessage");
        // Passed to the obstruction scan in doPortToKnapsack as the text for a player ported by
        // the console.
        consolePortMsg = "&3Console ported you to a nearby stashed Knapsack";

        otherList = false;
        portOther = false;

        otherPlayer = null;
        actPlayer = null;

        uuid = null;
        stashId = "";
        sackId = "";
        sackOwner = "";

        // Any sender that is not a player is handled as the console; players are cast to Player.
        if (!(sender instanceof Player)) {
            console = true;
        } else {
            player = (Player) sender;
            actPlayer = (Player) sender;
        }

        // has .stash.port perm?
        if (!console) {
            // Players need the base port permission; isInvalid sends the denial and plays its
            // sound to actPlayer, which is already set above.
            if (isInvalid(sender, Perms.STASH_SACKS_PORT.getNode()))
                return true;
        }

        // Computed once here and checked later, just before any sack is looked up.
        hasSelfPortPerm = !console ? plugin.hasPermission(actPlayer, Perms.STASH_SACKS_PORT_SELF.getNode()): true;

        // too many arguments for a player
        if (!console && args.length > 4) {
            showHelpMsg();
            return true;
        }

        // args length
        if (args.length >= 2 && !Utils.isNumeric(args[1])) {
            // Null when no knapsack owner is recorded under that name, which ends the command at
            // the null check below.
            uuid = SackData.instance.getSackOwnerUUID(args[1]);
            if (args.length >= 3) {
                if (uuid != null) {
                    // Permission to send other players?
                    if (console || plugin.hasPermission(actPlayer, Perms.STASH_SACK_PORT_OTHER.getNode())
                            || plugin.hasPermission(actPlayer, "knapsacks.stash.port.*")) {
                        otherPlayer = plugin.getServer().getPlayer(plugin.getUUID2(args[1]));
                        // With -loc the named player does not have to be online, since only
                        // coordinates are reported.
                        if (args.length > 3 && args[3].equalsIgnoreCase("-loc"))
                            getLoc = true;
                        if (otherPlayer != null && !getLoc)
                            portOther = true;
                        if (otherPlayer == null && !getLoc) {
                            sendMsg((!console ? "&c" : "") + "Player is not online...");
                            return true;
                        }
                    } else {
                        sendMsg("&cNo permission to port other players to stashed knapsacks!");
                        return true;
                    }
                }
            }

            // Exactly /ks port Name lists that player's stashes and does not port anyone.
            if (args.length == 2) {
                otherList = true;
            }
        } else {
            if (args.length >= 1) {
                // A numeric or missing second argument targets the caller's own knapsacks; the
                // console has none, so its uuid stays null and it gets the usage text.
                if (!console)
                    uuid = actPlayer.getUniqueId().toString();
            }
        }

        if (uuid == null) {
            sendMsg((!console ? "&c" : "")
                    + "There was a problem with the arguments, or the player has no Knapsacks!");
            if (console) {
                showUsageMsg(false);
            }
            return true;
        }

        // Get all knapsacks for this player
        sackOwner = SackData.instance.getSackOwnerName(uuid);
        // An empty map ends in the no-knapsacks message at the bottom of this method.
        knapsacks = SackData.instance.getKnapsackList(uuid,0);
        if (knapsacks.size() > 0) {
            samePlayer = console ? false : ChatColor.stripColor(sackOwner).equalsIgnoreCase(
                    ChatColor.stripColor(actPlayer.getName()));
            // One argument shows the caller's own list, and a lone player name shows that player's
            // list.
            if (args.length == 1 || otherList) {
                showStashedList();
                if (!console)
                    showUsageMsg(false);
                return true;
            } else {
                // Get sack id
                if (args.length >= 2) {
                    // Determine which arg depending on other player or not perm
                    if (args.length == 2 && Utils.isNumeric(args[1])) {
                        sackId = args[1];
                    } else if (args.length >= 3) {
                        if (!Utils.isNumeric(args[1]) || getLoc) {
                            sackId = args[2];
                        } else {
                            if (Utils.isNumeric(args[1])) {
                                sackId = args[1];
                                if (args[2].equalsIgnoreCase("-loc"))
                                    getLoc = true;
                            }
                        }
                    }
                    // permission to retrieve location msg?
                    if (!console && getLoc) {
                        if (!plugin.hasPermission(actPlayer, Perms.STASH_SACKS_PORT_LOC.getNode())
                                && !plugin.hasPermission(actPlayer, "knapsacks.stash.port.*")) {
                            sendMsg("&cNo permission to retrieve stashed Knapsack locations!");
                            return true;
                        }
                    }

                    // Without a sack id or self-port permission the command ends here. Only a
                    // player acting on their own knapsacks without -loc gets a denial; every other
                    // case returns with no message.
                    if (sackId.isEmpty() || !hasSelfPortPerm)
                        if (console || getLoc || !samePlayer) {
                            return true;
                        } else {
                            sendMsg("&cNo permission to port to a stashed Knapsack!");
                            return true;
                        }

                    // prepare sack 2 be summoned
                    int sackNum;
                    // sackId can come from args[2], which is never passed to isNumeric, so a
                    // non-integer there is caught here and shows help.
                    try {
                        sackNum = Integer.valueOf(sackId);
                    } catch (NumberFormatException e) {
                        showHelpMsg();
                        return true;
                    }
                    // An empty stash id means this sack is not stashed.
                    stashId = SackData.instance.getKnapsackStashId(uuid, sackNum);

                    // do portation
                    if (!stashId.isEmpty()) {
                        doPortPreprocess();
                    }

                    // sackId cannot be empty here because of the earlier return, so this only
                    // reports an unstashed sack, with extra wording when another player is being
                    // ported.
                    if (sackId.isEmpty() || stashId.isEmpty()) {
                        sendMsg((!console ? "&c" : "") + "Knapsack is not stashed"
                                + (portOther ? " or is not valid for that player" : ""));
                    }

                } else {
                    // Usage Msg
                    showHelpMsg();
                }
            }

        } else {

            // Reached when the owner has no knapsacks at all.
            sendMsg(console ? "That player does not have any Knapsacks!" : "&cYou don't have any Knapsacks...");
            return true;
        }

        return true;
    }

    // ========== Support Methods ==========

    private void showHelpMsg() {
        if (!console)
            sendMsg("&cInvalid for the [PORT] command");

        if (!console)
            sendMsg("&6/ks port with no arguments shows your stash list");

        showUsageMsg(false);
    }

    /**
     * strip swaps the green Usage: prefix for a plain gold colour; every call in this file passes
     * false.
     */
    private void showUsageMsg(boolean strip) {
        if (!console)
            sendMsg((strip ? "&6" : "&aUsage: ") + "&5/ks port (player) [id] -loc");
        else
            sendMsg("Usage: ks port [player] [id] - No [id] Shows players stash list");
    }

    /**
     * Builds one message that has a row for each stashed knapsack and sends it once at the end;
     * unstashed sacks add no row.
     */
    private void showStashedList() {
        boolean hasStashes = false;
        // When the Uom setting is METRIC, the unit comes from PortMethods.getUom and players also
        // get a legend footer.
        boolean uomMetric = plugin.getConfig()
                .getString("Config.KnapsackStashing.Uom").equalsIgnoreCase("METRIC");

        // get player location
        Location playerLoc = !console ? actPlayer.getLocation() : null;

        // Colors
        String close = "&2";
        String rowColor = "";

        String listFmt = "%s - %s\n";
        String stashChest = "in a Chest" + close;
        String stashPlayer = "on " + close;
        String stashSack = "in " + close;
        String noStashes = "&cNo stashed knapsacks!";
        StringBuilder portList = new StringBuilder();

        // special message
        String title = close + (otherList ? sackOwner + "'s ": console ?
                ChatColor.stripColor(sackOwner) + "'s" : "Your")
                + " Stashed Knapsacks:" + "\n";
        String footer = "&6" + "1 block = meter, 10+ = deca, 100+ = hecto, 1000+ = kilo"
                + "\n";

        // Stashed List
        if (!console) {
            portList.append("&6")
                    .append("-----------------------------------------------------")
                    .append("\n").append(title).append("\n")
                    .append("-----------------------------------------------------")
                    .append("\n");
        }

        // row counts only the rows that are printed, so printed rows alternate gold on odd and
        // grey on even numbers even when unstashed sacks are skipped.
        int row = 1;
        Iterator<Map.Entry<Integer, String>> it = knapsacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, String> pairs = it.next();
            rowColor = (row % 2 == 0) ? "&7" : "&6";
            if (Knapsacks.debug) {
                System.out.println("id: " + pairs.getKey() + ", sack: "
                        + pairs.getValue());
            }

            String stash = "";
            int sackId = pairs.getKey();
            // For the console these stay 0; console rows show raw coordinates instead of a
            // distance.
            int px = 0, py = 0, pz = 0;
            int x = 0, y = 0, z = 0;

            // player to sack location
            if (!console) {
                // The int cast truncates toward zero, so -3.7 becomes -3.
                px = (int) playerLoc.getX();
                py = (int) playerLoc.getY();
                pz = (int) playerLoc.getZ();
            }

            // stash location
            String stId = SackData.instance.getKnapsackStashId(uuid, sackId);
            String[] stashData = stId.split(",");

            // all knapsacks thats stashed
            if (stId != null && !stId.isEmpty())
                hasStashes = true;

            // location
            if (stashData.length > 2) {
                String uom = "";
                String meter = "";
                String whom = "";
                String dist = "";

                stash = rowColor + stashChest;

                // Get sack distance
                x = Integer.valueOf(stashData[2]) - px;
                y = Integer.valueOf(stashData[3]) - py;
                z = Integer.valueOf(stashData[4]) - pz;

                // calcStashLoc turns the x, y, z offsets from the player into the whole-number
                // distance shown.
                int mtr = SackMethods.instance.calcStashLoc(x, y, z);
                uom = "block";
                if (uomMetric)
                    uom = PortMethods.instance.getUom(mtr);
                // The s is added after the unit unless mtr is 1 or negative: 1 gives 1 block, 0
                // gives 0 blocks and 12 gives 12 blocks.
                meter = String.format(" %d %s%s", mtr, rowColor, uom)
                        + (mtr <= 1 && mtr != 0 ? "" : "s");

                if (!console) {
                    // Players with the distance node or the wildcard see the exact distance; the
                    // others get the text from getDistance.
                    if (plugin.hasPermission(actPlayer,Perms.STASH_SACKS_PORT_DISTANCE.getNode())
                            || plugin.hasPermission(actPlayer,"knapsacks.stash.port.*"))
                        dist = !console ? meter + " away" + "" : "";
                    else
                        dist = PortMethods.instance.getDistance(mtr);
                } else {
                    // The console sees the world name and the raw stash coordinates.
                    dist = "@(" + stashData[1] + "- x:" + stashData[2] + ",y:"
                            + stashData[3] + ",z:" + stashData[4] + ")";
                }
                stash += dist;

                // Who Stashed It?
                if (!console) {
                    // With the player node, the stasher is named only when the list belongs to
                    // someone else; without it the stasher stays anonymous.
                    if (plugin.hasPermission(actPlayer,Perms.STASH_SACK_PORT_PLAYER.getNode())
                            || plugin.hasPermission(actPlayer,"knapsacks.stash.port.*")) {
                        if (!samePlayer)
                            whom = rowColor + ", by &2" + stashData[0];
                    } else {
                        whom = rowColor + ", by a player";
                    }
                } else {
                    whom = "stashed by: " + stashData[0];
                }
                stash += whom;
            } else if (stId != null && !stId.isEmpty()) {
                // location
                if (stashData.length == 1) {
                    // ran into different stashing method.. ignores location
                    stash = stashPlayer + stashData[0] + "'s back";
                } else if (stashData.length == 2) {
                    // ran into the area a sack was stashed at..stashid is not the
                    // instance
                    // of the sack but the area a sack was stashed at.. ignores
                    // location
                    stash = stashSack + (samePlayer ? "your " : stashData[0] + "'s ")
                            + "Knapsack(" + "~" + stashData[1] + ")";
                }
            }

            // put it together
            if (!stash.isEmpty()) {
                portList.append(String.format(rowColor + listFmt, SackData
                        .instance.getSackName(uuid, sackId)
                        + "(&7~" + sackId + rowColor + ")", stash + rowColor));
                row++;
            }
        }

        if (hasStashes) {
            // Selector footer
            if (uomMetric && !console) {
                portList.append("-----------------------------------------------------")
                        .append("\n").append(footer)
                        .append("-----------------------------------------------------")
                        .append("\n");
            }

            // The console gets the title after the rows instead of before them.
            if (console) {
                portList.append(
                        "-----------------------------------------------------")
                        .append("\n").append(title)
                        .append("-----------------------------------------------------")
                        .append("\n");
            }
            // list all stashs
            sendMsg(console ? Utils.parseColor(portList.toString()) : portList
                    .toString());
        } else {
            // no stashed knapsacks...
            sendMsg(console ? Utils.parseColor(noStashes) : noStashes);
        }
    }

    /**
     * Only called after OnCommand has found a non-empty stashId; it also sets stashWorld for
     * doPortToKnapsack.
     */
    @SuppressWarnings("deprecation")
    private void doPortPreprocess() {

        // One- and two-part ids port the caller, or the named other player, to the player named in
        // the first part. Coordinate ids and -loc go to the second branch.
        Player stashPlayer = null;
        // The named other player is moved when portOther is set; otherwise the caller is.
        Player porter = portOther ? otherPlayer : actPlayer;

        if (stashId != null && !stashId.isEmpty()) {
            String[] stash = stashId.split(",");
            // Short records name the carrying player in stash[0], so the port goes to that player
            // and not to a place.
            if (stash.length <= 2 && !getLoc) {
                // get the stashing player
                stashPlayer = plugin.getServer().getPlayer(plugin.getUUID2(stash[0]));
                if (stashPlayer == null) {
                    sendMsg("&cStashing Player is not online...");
                } else if (stashPlayer != null) {
                    // info
                    if (porter.isOnline() && stashPlayer.isOnline() && porter != stashPlayer) {
                        // Let stashing player know another
                        // player is looking for a knapsack thats not theirs
                        if (toPlayerMsg)
                            sendMsg(stashPlayer,
                                    "&3" + ChatColor.stripColor(porter.getName())
                                    + " is here looking for a Knapsack thats NOT yours!");
                        if (SoundEvents.areSoundsEnabled())
                            Sounds.instance.playSound(
                                    stashPlayer,
                                    SoundEvents.EventName.PORT_2PLAYER.getNodeName(),
                                    Sounds.instance.getVolume(),
                                    Sounds.instance.getPitch());
                        // do the port
                        Location stashPlayerLoc = stashPlayer.getLocation();
                        // The one ported lands 2 blocks toward negative Z from the stashing player,
                        // not on top of them.
                        stashPlayerLoc.setZ(stashPlayerLoc.getZ() - 2);
                        porter.teleport(stashPlayerLoc, PlayerTeleportEvent.TeleportCause.COMMAND);
                    } else {
                        if (porter == stashPlayer) {
                            sendMsg("&cYour carrying that stashed Knapsack!!");
                        }
                    }
                }
            } else if (stash.length > 2 || portOther) {
                stashWorld = plugin.getServer().getWorld(stash[1]);
                if (getLoc) {
                    String msg = "";
                    // Reports the world and x, y, z; the owner's name and sack id go before it
                    // unless the sack is the caller's own.
                    String loc = "@(&7" + stash[1] + ") " + stash[2] + ", " + stash[3] + ", "
                            + stash[4] + "&a)";
                    if (samePlayer)
                        msg = "&aKnapsack ";
                    if (!samePlayer)
                        msg = sackOwner + "'s knapsack(&7" + sackId + "&3 ";
                    msg += loc;

                    // The console gets the text after parseColor has processed the colour codes.
                    if (console)
                        msg = Utils.parseColor(msg);

                    sendMsg(msg);
                } else {
                    // declare stash
                    if (portOther && otherPlayer.isOnline()) {
                        // get place nearby the non-obstructed knapsack
                        // stash data
                        // knapsackowner, world name, x,y,z, distance
                        doPortToKnapsack(otherPlayer, stash);
                    } else {
                        if (actPlayer != null && actPlayer.isOnline()) {
                            // get place nearby the non-obstructed knapsack
                            // stash data
                            // knapsackowner, world name, x,y,z, distance
                            doPortToKnapsack(actPlayer, stash);
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries the immediate area around the stash first, then the block one step toward negative Z,
     * and runs a wider scan when that block is inside something or has a non-air block above it.
     */
    private void doPortToKnapsack(Player target, String[] stash) {

        int cX = Integer.valueOf(stash[2]);
        int cY = Integer.valueOf(stash[3]);
        int cZ = Integer.valueOf(stash[4]);

        // get knapsack location
        Location stashLoc = new Location(stashWorld, cX, cY, cZ, 2, 11);

        // clear heavy duty short obstructions
        stashLoc = PortMethods.instance.scanForImmeadiateArea(stashLoc);

        // A non-null result from the immediate-area scan is used as it is and ends the method.
        if (stashLoc != null) {
            target.teleport(stashLoc, PlayerTeleportEvent.TeleportCause.COMMAND);
            return;
        }

        // get unadstructed bolcks
        stashLoc = new Location(stashWorld, cX, cY, cZ - 1, 2, 11);
        if (PortMethods.instance.isInBlock(stashLoc)
                || stashLoc.getBlock().getRelative(BlockFace.UP).getType() != Material.AIR) {
            // Auto scan for non-obstructed areas
            // & place the player near stashed knapsack
            stashLoc = PortMethods.instance.scanForNonObstructedArea(target, otherPlayer,
                    portOther, stashLoc, consolePortMsg, safeMsg, console);
        } else {
            if (portOther && otherPlayer.isOnline())
                sendMsg(otherPlayer, "&2You were ported to a nearby area");
        }

        if (stashLoc != null)
            target.teleport(stashLoc, PlayerTeleportEvent.TeleportCause.COMMAND);

        // The console gets no failure text when no spot is found.
        if (stashLoc == null && !console)
            sendMsg("&cThere was not a safe area to get you there!");
    }

    /**
     * Only called for player senders, so the cast holds; the denial sound goes to actPlayer, which
     * OnCommand sets before calling this.
     */
    @Override
    protected Boolean isInvalid(CommandSender sender, String node) {
        if (!plugin.hasPermission((Player) sender, node)) {
            sendMsg("&cYou don't have permission for that!");
            if (SoundEvents.areSoundsEnabled())
                Sounds.instance.playSound(actPlayer,
                        SoundEvents.EventName.NOPERMS.getNodeName(),
                        Sounds.instance.getVolume(),
                        Sounds.instance.getPitch());
            return true;
        }

        return false;
    }

}

/*
 * Manages the scheduler tasks that the plugin tracks per player in its houseKeepingTask and
 * sackListingTask maps, which are keyed by UUID string and hold task ids, and checks a player's
 * auto-fill permission state. The kill methods cancel those tasks through the Bukkit scheduler,
 * one player at a time or all at once. The regen methods kill the tasks first and then call
 * SackMethods.BuildPlayerAgedSacks. All task work runs only when plugin.playerCleanDays is above
 * zero, and regeneration also needs the expiry event setting enabled. hasFillPerms compares the
 * live permission with the stored HAS_PERM flag and, when they differ, rewrites the stored
 * preferences and flags and messages the player.
 */
package me.caltato.knapsacks.system;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class SystemMethods {

    private static Knapsacks plugin;

    /**
     * The plugin field is static, so each construction overwrites it for every instance.
     */
    public SystemMethods(Knapsacks plugin) {
        SystemMethods.plugin = plugin;
    }
    public static SystemMethods instance = new SystemMethods(plugin);

    /**
     * Handles the housekeeping task and then the sack listing task the same way: it does nothing
     * when the id is 0 or less, defers the cancel by one tick when the task is queued or running,
     * and otherwise cancels at once and drops the map entry.
     */
    public boolean doPlayerKillTasks(String uuid, String playerName) {

        if (plugin.playerCleanDays > 0) {
            int houseTaskId = 0;
            int sackTaskId = 0;
            boolean cleaned = false;
            boolean doLater = false;
            boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();

            houseTaskId = plugin.getPlayerHouseKeepingTask(uuid);
                if (houseTaskId > 0) {
                    // A task still queued or running is not cancelled here; it is cancelled by the
                    // delayed runnable below.
                    if (Bukkit.getScheduler().isQueued(houseTaskId) || Bukkit.getScheduler().isCurrentlyRunning(houseTaskId)) {
                        doLater = true;
                    }
                    else {
                        Bukkit.getScheduler().cancelTask(houseTaskId);

                        if (taskConsole) {
                            Knapsacks.logger.log(Level.INFO, String.format("%s Killing housekeeping task (%s : %s)",
                                    "[Knapsacks]:", ChatColor.stripColor(playerName),
                                    houseTaskId));
                        }
                        cleaned = true;
                        // Only this immediate path removes the UUID from the map; the delayed path
                        // cancels the task but leaves the entry.
                        plugin.houseKeepingTask.remove(uuid);
                    }
                    if (doLater) {
                        // houseTaskId is assigned twice, so it is not effectively final and cannot
                        // be captured by the anonymous Runnable; this final copy can.
                        final int id = houseTaskId;
                        // A delay of 1L schedules the cancel for the next server tick.
                        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                            public void run() {
                                Bukkit.getScheduler().cancelTask(id);
                                if (taskConsole) {
                                    Knapsacks.logger.log(Level.INFO, String.format("%s Killing(dld) housekeeping task (%s : %s)",
                                            "[Knapsacks]:", ChatColor.stripColor(playerName),
                                            id));
                                }
                            }
                        }, 1L);
                    }
                }

                sackTaskId = plugin.getPlayerSackListingTask(uuid);
                // The flag is reset so that deferring the housekeeping task does not also force
                // the sack listing task to be deferred.
                doLater = false;
                if (sackTaskId > 0) {
                    if (Bukkit.getScheduler().isQueued(sackTaskId) || Bukkit.getScheduler().isCurrentlyRunning(sackTaskId)) {
                        doLater = true;
                    }
                    else {
                        Bukkit.getScheduler().cancelTask(sackTaskId);

                        if (taskConsole) {
                            Knapsacks.logger.log(Level.INFO, String.format("%s Killing expiry listing task (%s : %s)",
                                    "[Knapsacks]:", ChatColor.stripColor(playerName),
                                    sackTaskId));
                        }
                        cleaned = true;
                        plugin.sackListingTask.remove(uuid);
                    }
                    if (doLater) {
                        final int id = sackTaskId;
                        Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {
                            public void run() {
                                Bukkit.getScheduler().cancelTask(id);
                                if (taskConsole) {
                                    Knapsacks.logger.log(Level.INFO, String.format("%s Killing(dld) expiry listing task (%s : %s)",
                                            "[Knapsacks]:", ChatColor.stripColor(playerName),
                                            id));
                                }
                            }
                        }, 1L);
                    }                    
                }
                else if (!cleaned) {
                    cleaned = false;
                }
        }
        
        return false;
    }

    /**
     * Cancels every tracked housekeeping task but leaves the map filled; doKillAllTasks clears it
     * afterwards.
     */
    public void cancelAllHouseKeepingTasks() {
        boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
        Set<Map.Entry<String, Integer>> tasks = plugin.houseKeepingTask.entrySet();

        for (Map.Entry<String, Integer> entry : tasks) {
            int id = entry.getValue();
            Bukkit.getScheduler().cancelTask(id);
            
            if (taskConsole) {
                Knapsacks.logger.log(Level.INFO, String.format("%s Killing housekeeping task (%s : %s)",
                        "[Knapsacks]:", "clean-all", id));
            }
        }        
    }

    /**
     * Same as cancelAllHouseKeepingTasks, but for the sack listing task map, which is also left
     * filled.
     */
    public void cancelAllSackListingTasks() {
        boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
        Set<Map.Entry<String, Integer>> tasks = plugin.sackListingTask.entrySet();

        for (Map.Entry<String, Integer> entry : tasks) {
            int id = entry.getValue();
            Bukkit.getScheduler().cancelTask(id);
            
            if (taskConsole) {
                Knapsacks.logger.log(Level.INFO, String.format("%s Killing expiry listing task (%s : %s)",
                        "[Knapsacks]:", "clean-all", id));
            }
        }        
    }

    /**
     * The kill step runs for any player, but sacks are rebuilt only when the player is online.
     */
    public void doPlayerTasksRegen(Player player, String uuid) {

        /*
         * This will regenerate all correct sacks of a player.
         */
        if (plugin.playerCleanDays > 0 && NotificationServices.getEventExpiryEnabled()) {
            /*
             * We'll remove all old tasks and start over.
             */
            doPlayerKillTasks(uuid, ChatColor.stripColor(player.getName()));

            if (player.isOnline()) {
                SackMethods.instance.BuildPlayerAgedSacks(player, uuid, 0, true);
            }
        }       
    }
    
    public void doKillAllTasks() {
        boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();

        if (plugin.playerCleanDays > 0) {
            // The cancel methods read the maps, so they must run before the clears; clearing first
            // would lose the ids and leave the tasks scheduled.
            cancelAllHouseKeepingTasks();
            cancelAllSackListingTasks();
            plugin.houseKeepingTask.clear();
            plugin.sackListingTask.clear();
            
            // The banner lines print whenever task console logging is on, while the task listing
            // prints only in debug mode.
            if (taskConsole) {
                System.out.println("-----------------------------------------------------");
                if (Knapsacks.debug) {
                    System.out.println("All Associated Knapsack Tasks have been killed. Others:");
                }
                // getPendingTasks returns every pending scheduler task, not only this plugin's, so
                // the listing includes other plugins' tasks with their owners.
                for (BukkitTask task : Bukkit.getScheduler().getPendingTasks()) {
                    if (Knapsacks.debug) {
                        System.out.println("[Non Knapsack Pending Task]-" + task.getTaskId() + ", owner: " +
                                task.getOwner());
                    }
                }
                System.out.println("-----------------------------------------------------");
            }
        }
    }
    
    public void doAllTaskRegen() {
        /*
         * This will regenerate all correct sacks of all players.
         */
        if (plugin.playerCleanDays > 0 && NotificationServices.getEventExpiryEnabled()) {            
            // Both grab calls run before plugin.players is read, so the loop sees the refreshed
            // map.
            plugin.grabOnlinePlayers();
            plugin.grabServerPlayers();

            if (plugin.players.size() > 0) {
                Set<Map.Entry<UUID, String>> onlinePlayers = plugin.players.entrySet();
                
                for (Map.Entry<UUID, String> entry : onlinePlayers) {
                    // Each map key is resolved to a Player through the server, and that player's
                    // UUID string is passed on to the sack rebuild.
                    Player regenPlayer = plugin.getServer().getPlayer(entry.getKey());
                    SackMethods.instance.BuildPlayerAgedSacks(regenPlayer, regenPlayer.getUniqueId().toString(), 0, true);
                }
            }
        }
    }
    
    /**
     * Returns true when the player currently holds the auto-fill permission. Stored preferences
     * and flags are rewritten only when that permission differs from the stored HAS_PERM flag.
     */
    public boolean hasFillPerms(Player player) {
        String uuid = player.getUniqueId().toString();
        String fills = SackData.instance.getPlayerAutoFills(uuid);
        String prefs = SackData.instance.getPlayerAutoFillPreferences(uuid);
        String changed = "";
        boolean canFill = false;
        boolean noChange = false;

        // The stored flag records the permission state from the last change, while the next line
        // reads the live permission.
        boolean hasFillsPerm = FillMethods.instance.getFillPlayerNode(player, FillNodes.HAS_PERM.getNode());
        boolean hasFillsPermission = plugin.hasPermission(player, Perms.AUTO_FILL.getNode());

        if (Knapsacks.debug) {
            System.out.println("----------------- P E R M S - I N ----------------------");
        }
        if (Knapsacks.debug) {
            System.out.println("top_FILL-PERMS (" + (changed.isEmpty() ? "---" : changed) + ") - player: " +
                    ChatColor.stripColor(player.getName()) + " - Can Fill: " + (hasFillsPermission ? "YES" : "NO") +
                    " - Is Filling? " + (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()) ? "YES" : "NO") +
                    " - Fill Chain: " + (!fills.isEmpty() ? fills : "NONE") + " - prefs: " + prefs);
        }
        // Permission gained: for example, prefs "-off" become "-on", and empty prefs become "-on";
        // replace changes every occurrence of "-off".
        if (hasFillsPermission && hasFillsPerm == false) {
            if (prefs.isEmpty()) {
                prefs = "-on";
            }
            else {
                if (prefs.contains("-off")) {
                    prefs = prefs.replace("-off", "-on");
                }
            }
            
            changed = "has/did not";
            canFill = true;
        }
        // Permission lost: prefs "-on" become "-off". A value already containing "-off" is left
        // unchanged, because "-off" does not contain "-on".
        if (hasFillsPermission == false && hasFillsPerm) {
            if (prefs.isEmpty()) {
                prefs = "-off";
            }
            else {
                if (prefs.contains("-on")) {
                    prefs = prefs.replace("-on", "-off");
                }
            }
            
            changed = "does not/did";
            canFill = false;
        }
        
        // With the permission held and the stored flag already true, the player can fill and
        // nothing is written. Without the permission and with the flag false, changed stays empty
        // and false is returned.
        if (hasFillsPermission) {
            if (changed.isEmpty()) {
                canFill = true;
                changed = "HAS-fill perms; changes-None";
                noChange = true;
            }
        }
        
        // Runs only when one of the two mismatch branches set changed, so the stored data is
        // rewritten only when the permission state has flipped.
        if (noChange == false && !changed.isEmpty()) {
            SackData.instance.setPlayerAutoFillPreferences(uuid, prefs);
            FillMethods.instance.checkSetPlayerSystemFillNodes(player);
            FillMethods.instance.setFillPlayerNode(player, FillNodes.HAS_PERM.getNode(), hasFillsPermission);
            // The filling flag follows the rewritten prefs, so a gain turns filling on and a loss
            // turns it off.
            FillMethods.instance.setFillPlayerNode(player, FillNodes.FILLING_ON.getNode(), prefs.contains("-on"));
            
            // Both messages use canFill, which matches the new permission state in this branch.
            Utils.sendMsg(player, "&aYou have " + (canFill ? "&cbeen given " : "&clost your ") +
                "permission &ato use Knapsack Auto-Filling!!");
            Utils.sendMsg(player, "&aYour Auto-Fills have been turned " + (canFill ? "&cOn " : "&cOff "));
        }
        
        if (Knapsacks.debug) {
            System.out.println("----------------- ----------------- ---------------------");
        }
        if (Knapsacks.debug) {
            System.out.println("bot_FILL-PERMS (" + (changed.isEmpty() ? "---" : changed) + ") - player: " +
                    ChatColor.stripColor(player.getName()) + " - Can Fill: " + (hasFillsPermission ? "YES" : "NO") +
                    " - Is Filling? " + (FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()) ? "YES" : "NO") +
                    " - Fill Chain: " + (!fills.isEmpty() ? fills : "NONE") + " - prefs: " + prefs);
        }
        if (Knapsacks.debug) {
            System.out.println("----------------- P E R M S - O U T ---------------------");
        }
        
        return canFill;
    }
}

/*
 * Runs log-in checks on a player's knapsack expiry. When event expiry is disabled, the player's
 * aged knapsacks are counted. If any exist, the player is told how to list, open or clean them,
 * and run() returns without further work. Otherwise a main-thread task is scheduled two ticks
 * later to call BuildPlayerAgedSacks, and its count is stored in sacks for getSacks.
 */
package me.caltato.knapsacks.tasks;

import java.util.Map;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class PlayerLogIn implements Runnable {
    private static Knapsacks plugin;
    /**
     * Set to 0 by the constructor, then holds the scheduler id, which the delayed task prints in
     * its console line.
     */
    private int taskId;
    private int sacks;
    private Player player;

    public PlayerLogIn(Knapsacks plugin, Player scheduledPlayer) {
        PlayerLogIn.plugin = plugin;
        this.player = scheduledPlayer;
        this.setTaskId(0);
    }

    public void run() {
        final String uuid = player.getPlayer().getUniqueId().toString();
        // Read once here and captured as final, so the delayed task uses the console setting as it
        // was when run() executed.
        final boolean genConsole = NotificationServices.getNsGeneralConsoleEnabled();

        if (!NotificationServices.getEventExpiryEnabled()) {
            boolean taskConsole = NotificationServices.getNsTasksConsoleEnabled();
            boolean cleanOnConfirm = NotificationServices.getEventExpiryCleanOnConfirm();
            String tag = NotificationServices.getNsTag();
            // Only the size of the returned map is used; for example, 3 entries give the message
            // "[3] Expired Knapsacks", while 1 entry drops the trailing s.
            Map<Integer, String> oldSacks = SackMethods.instance.getAgedSacks(player, uuid, 0);
            if (oldSacks.size() > 0) {
                Utils.sendMsg(this.player, tag + " &aYou have [&6" + oldSacks.size() + "&a] Expired Knapsack" + (oldSacks.size() > 1 ? "s" : ""));
                Utils.sendMsg(this.player, " &5You can view your expired Knapsacks with &7/ks list -e");
                Utils.sendMsg(this.player, " &5If you want to unexpire them, Open them or Clean them (&a/ks " + NotificationServices.getEventExpiryCleanCmd() + "&5)");
                // cleanOnConfirm decides which effect of the cleanup command the player is warned
                // about: removal with contents, or unexpiring only.
                String msg = (cleanOnConfirm ? "will remove Expired Knapsacks and their contents" : "will unexpire Knapsacks only");
                Utils.sendMsg(this.player, " &4Using the cleanup command " + msg);
                if (SoundEvents.areSoundsEnabled()){ 
                    // Plays with a fixed volume of 10 and pitch of 1 rather than the configured
                    // Sounds values.
                    Sounds.instance.playSound(this.player, SoundEvents.EventName.NOSEEKNAPSACK.getNodeName(), 10, 1);
                }
                if (taskConsole) {
                    Knapsacks.logger.log(Level.INFO, String.format("%s %s has %s expired Knapsacks", "[Knapsacks]:", ChatColor.stripColor(player.getName()), oldSacks.size()));
                }
                // Returning here skips the scheduled housekeeping, so BuildPlayerAgedSacks runs
                // only when expiry is enabled or no aged knapsacks were found.
                return;
            }
        }
        try {
            taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                public void run() {
                    if (genConsole) {
                        Knapsacks.logger.info(String.format("%s Init. Housekeeping / Expiry Tasks (%s)..%s..", "[Knapsacks]:", ChatColor.stripColor(player.getName()), getTaskId()));
                    }
                    // Stores the int returned by BuildPlayerAgedSacks; sacks stays 0 until this
                    // delayed call runs.
                    setSacks(SackMethods.instance.BuildPlayerAgedSacks(player, uuid, 0, true));
                }
            }, 2L);
        } catch (Exception ex) {
            System.out.println("PlayerLogInTask-Error-Exception:" + ex);
            System.out.println("PlayerLogInTask-Error-Messsage : " + ex.getMessage());
        }
    }
    /**
     * @return the taskId
     */
    public int getTaskId() {
        return taskId;
    }

    /**
     * @param taskId the taskId to set
     */
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * @return the sacks
     */
    public int getSacks() {
        return sacks;
    }

    /**
     * @param sacks the sacks to set
     */
    public void setSacks(int sacks) {
        this.sacks = sacks;
    }
}

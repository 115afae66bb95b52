/*
 * Ends a sack-mode session left over from a player's last log-out. run() warns the player at once,
 * then schedules a delayed main-thread task that checks the player's SACK mode flag again. If the
 * flag is still set, the named knapsack is swapped back to the player when it still exists, or a
 * loss warning is sent when it does not. Either way, the flag, the player's entry in
 * Interface.playerSackSwap and the stored swap link are then cleared.
 */
package me.caltato.knapsacks.tasks;

import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackParser;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ForceSackModeReset implements Runnable {
    /**
     * Static, so every construction overwrites the plugin handle shared by all instances of this
     * task.
     */
    private static Knapsacks plugin;
    private Player player;
    private String knapsack;
    /**
     * Holds the id returned by the scheduler, so the delayed task can name itself in its log line.
     */
    private int taskId;

    public ForceSackModeReset(Knapsacks plugin, Player scheduledPlayer, String knapsackToRestore) {
        ForceSackModeReset.plugin = plugin;
        this.player = scheduledPlayer;
        this.knapsack = knapsackToRestore;
    }

    public void run() {
        // Computed before scheduling and declared final so the anonymous task can use it for the
        // SackData lookup and the link deletion.
        final String uuid = player.getPlayer().getUniqueId().toString();

        Utils.sendMsg(this.player, "\n&2Prior SackMode Session Still Active.\n&5Wait(10 secs) for reset or punch the linked block");
        try {
            // Runs the body once on the main server thread after 75 ticks, about 3.75 seconds at
            // the nominal 20 ticks per second.
            taskId = Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
                public void run() {

                    // At completion time this may not be true - but...
                    // do one more check (with delay)...
                    // Player may have canceled process.. 
                    // needs one more check.. for validity..
                    if (Interface.getPlayerIntMode(player, Interface.Node.SACK.getNode())) {

                        // Reached only while the mode flag is still set; a knapsack missing from
                        // SackData takes the warning branch instead of a swap.
                        if (SackData.instance.knapsackExist(uuid, knapsack)) {
                            // Set player to default - NOTE - SENT Player NOT uuid
                            if (SackLinkMethods.instance.doSackLinkSwap(player, knapsack, null, "PLAYER")) {
                                // The sound, message and log happen only when doSackLinkSwap
                                // reports success; a failed swap gives no feedback but still falls
                                // through to the clean-up below.
                                if (SoundEvents.areSoundsEnabled()) {
                                    Sounds.instance.playSound(player, SoundEvents.EventName.NOANVIL.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                                }
                                Utils.sendMsg(player, "&cYou were in &fSackMode&c with &f" + knapsack + " &cprior to last log-out. Forcing &fSackMode &creset!");
                                Knapsacks.logger.log(Level.INFO, String.format("%s Forced %s SackMode Reset for %s from last log-out!!", "[Knapsacks]:", knapsack, ChatColor.stripColor(player.getName())));
                            }
                        } else {
                            //No saved Sack current which is selected
                            if (SoundEvents.areSoundsEnabled()) {
                                Sounds.instance.playSound(player, SoundEvents.EventName.CANTSTASH.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
                            }
                            Utils.sendMsg(player, "&cYou were in &fSackMode&c with &f" + knapsack + " &chowever that Knapsack no longer exists!\nKnapsack reset can not take place, item may have been lost!!");
                            Knapsacks.logger.log(Level.INFO, String.format("%s Forced %s SackMode Reset (possible inventory loss-sack does not exist!) for %s from last log-out!!", "[Knapsacks]:", knapsack, ChatColor.stripColor(player.getName())));

                        }
                        // Free up the booleans - no matter what - on completion..
                        Interface.setPlayerIntMode(player, Interface.Node.SACK.getNode(), false);
                        // Remove the sackSwap (using uuid)
                        Interface.playerSackSwap.remove(player.getUniqueId().toString());
                        // The stored link is keyed by the id that SackParser derives from the
                        // knapsack name, not by the name itself.
                        SackData.instance.deleteSackSwapLink(uuid, SackParser.getKnapsackId(knapsack));
                    } else {
                        //Task should have be canceled - log Info
                        Knapsacks.logger.log(Level.INFO, String.format("%s SackMode Task: #%s Executed w/out process for %s. Cancelled?", "[Knapsacks]:", taskId, ChatColor.stripColor(player.getName())));
                    }
                }
            }, 75L);
        } catch (Exception ex) {
            // The catch covers only the scheduling call; an exception thrown later inside the
            // delayed body is not caught here.
            System.out.println("SackModeResetTask-Error-Exception:" + ex);
            System.out.println("SackModeResetTask-Error-Messsage : " + ex.getMessage());
        }
    }
}

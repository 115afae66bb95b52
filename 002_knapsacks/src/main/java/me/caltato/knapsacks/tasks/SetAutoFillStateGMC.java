/*
 * Switches a player's auto-fill state after a game mode change. The outer run does no work itself.
 * It schedules a synchronous Bukkit task two ticks later. That task picks on or off from the new
 * mode, and for survival or adventure from whether the player holds a fill chain. It writes the
 * choice to both the FILLING_ON node and the stored preference string.
 */
package me.caltato.knapsacks.tasks;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class SetAutoFillStateGMC implements Runnable {
    private static Knapsacks plugin;
    private Player player;
    private GameMode newGameMode;
    public SetAutoFillStateGMC(Knapsacks plugin, Player scheduledPlayer, GameMode gm) {
        this.plugin = plugin;
        this.player = scheduledPlayer;
        this.newGameMode = gm;
        
    }
    @Override
    public void run() {
        Bukkit.getScheduler().scheduleSyncDelayedTask(this.plugin, new Runnable() {

            public void run() {
                Player pl = player;
                // Players without the HAS_FILLS node are left untouched, with no message and no
                // node or preference change.
                if(FillMethods.instance.getFillPlayerNode(pl, FillNodes.HAS_FILLS.getNode())){
                    // Stays false for any mode not tested below, such as spectator, so fills go
                    // off there with no message.
                    boolean toggle = false;
                    String flags = SackData.instance.getPlayerAutoFillPreferences(player.getUniqueId().toString());
                    if(newGameMode == GameMode.SURVIVAL || newGameMode == GameMode.ADVENTURE){
                        if(!FillMethods.instance.isPlayerHoldingFillChain(player)){
                            Utils.sendMsg(pl, "&cAuto-Fills are &fStill Off!");
                            toggle = false;
                        }else{
                            Utils.sendMsg(pl, "&aAuto-Fills turned &fOn!");
                            toggle = true;
                        }                       
                    }else if (newGameMode == GameMode.CREATIVE){
                        Utils.sendMsg(pl, "&cTurning Auto-Fills &fOff!");
                        toggle = false;
                    }
                    // String.replace swaps every occurrence of the marker. If neither marker is
                    // present, the flags are saved unchanged.
                    if(toggle && flags.contains("-off")){
                        flags = flags.replace("-off", "-on");
                    }else if(!toggle && flags.contains("-on")){
                        flags = flags.replace("-on", "-off");
                        
                    }
                    // set player autofill state
                    FillMethods.instance.setFillPlayerNode(pl, FillNodes.FILLING_ON.getNode(), toggle);
                    SackData.instance.setPlayerAutoFillPreferences(pl.getUniqueId().toString(), flags);
                }
            }
        },2);
    }
}

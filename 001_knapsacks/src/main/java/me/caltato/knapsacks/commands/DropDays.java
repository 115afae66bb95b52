/*
 * Lets an admin or the console either report how long a dropped knapsack has left before recovery
 * expires, or move its drop date a number of days from now. OnCommand fills the per-call fields
 * (console flag, player, owner UUID, sack id and name). It then hands off to a read branch for
 * three arguments or a write branch for four. showHelp, doMsg and isInvalid all read the console
 * flag, so OnCommand must set it before calling them.
 */
package me.caltato.knapsacks.commands;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DropDays extends CommandHandler
{
    public DropDays(Knapsacks plugin) { super(plugin); }

    private Player actPlayer;
    private String sackOwner,ownerUUID;
    private int sackId;
    private String knapsack;
    private int days;
    private String ageDate;
    private boolean console;
   
    @Override
    protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception
    {
        this.sender = sender;
        // The fields live on the handler object and survive between calls, so the flag is reset
        // each time rather than left from a previous sender.
        console = false;
        // Any sender that isn't a player is handled as the console.
        if (!(sender instanceof Player)) {
            console = true;
        }
        else {
            player = (Player)sender;
            actPlayer = (Player)sender;
        }
        
        if (!plugin.KNAPSACK_RECOVERY){
            sendMsg((!console ? ChatColor.RED : "") +  "Knapsack Recovery is disabled on the server!");
            return true;
        }
        
        // The console never goes through the permission check; a player without the admin node
        // gets the denial message and sound, and the command ends.
        if ((!console && isInvalid(sender, "knapsacks.admin"))) return true;
        // Help is shown when only the subcommand is given, when the id in args[1] isn't numeric,
        // or when the console omits the player name. A player with just an id also falls through
        // to the final help call.
        if (args.length == 1 || (args.length >= 3 && !Utils.isNumeric(args[1])) || (console && args.length <= 2))
        {
            showHelp();
            return true;
        }
        
        if (args.length >= 3 && Utils.isNumeric(args[1]))
        {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();            
            ownerUUID = SackData.instance.getSackOwnerUUID(args[2]);

            if (ownerUUID == null || ownerUUID.isEmpty()) { doMsg("&cNot a valid Knapsack Owner"); return true; }
            // Existence is checked against the "Knapsack~" key built from the raw id text before
            // it is parsed into sackId.
            if (!SackData.instance.knapsackExist(ownerUUID, "Knapsack~" + args[1])) {doMsg("&cNot a valid Knapsack!"); return true;}
            sackId = Integer.valueOf(args[1]);
            knapsack = SackData.instance.getKnapsack(ownerUUID, sackId);
            sackOwner = ChatColor.stripColor(args[2]);
            //Get the date dropped;
            if (args.length == 3) {
                String dropDate = SackData.instance.getKnapsackDropDate(ownerUUID, knapsack);
                if (!dropDate.isEmpty()) {
                    // Dividing by 86400 turns seconds into whole days and truncates, e.g. 200000
                    // seconds gives 2 days.
                    int daysRemain = ((int)SackMethods.instance.getKnapsackDropDaysLeft(dropDate)/86400);
                    String rm = "";
                    // Zero or fewer days counts as expired; exactly 1 prints the singular "day".
                    if (daysRemain <= 0) rm = " &chas expired from recovery";
                    else rm = "\n&f" + daysRemain + " &aday" + (daysRemain > 1 ? "s" : "") + " remaining until recovery expires" ;
                    doMsg("&f" + sackOwner + "&a's &f" + knapsack + " &awas dropped on: &f" + dropDate + " &a" + rm);

                } else {
                    doMsg("&cThat Knapsack hasn't been dropped or was Picked up!");
                }
                return true;                
            } else if (args.length == 4)  {
                try { days = Integer.valueOf(args[3]); }
                catch (NumberFormatException e) {doMsg("&cDays was not good. Valid Days: -30 to 30");return true;}
                // Parsed values outside -30 to 30 are rejected with the same message as unparsable
                // text.
                if (days < -30 || days > 30) {doMsg("&cDays was not good. Valid Days: -30 to 30");return true;}
                
                // The offset is applied to the current time, not to the stored drop date. For
                // example, -5 stores the moment five days ago in yyyy-MM-dd HH:mm:ss form.
                cal.add(Calendar.DATE, days);
                ageDate = dateFormat.format(cal.getTime()).toString();
                if (Knapsacks.debug) {
                    System.out.println("pl_dropDateChange: " + ChatColor.stripColor(sender.getName()) + ";- id: " + sackId + ", knapsack: " + knapsack + ", ownedBy: " + sackOwner + ", ageDate(days from today): " + ageDate);
                }
                SackData.instance.setKnapsackDropDate(ownerUUID, knapsack, ageDate);
                doMsg("&f" + sackOwner + "&a's &f" + knapsack + " &aDrop Date has been changed to:\n&f" + ageDate);
                return true;
            }
        } else showHelp();
      
        return true;
    }
    
    private void showHelp() {
        doMsg("&6" + "-----------------------------------------------------");
        doMsg("&dUse: /ks dropdays [&7id&d] [&7player&d] [&f-&7days or &f+&7days from today&d]".replace("/", (console ? "" : "/")));
        doMsg("&cTHIS COMMAND IS MEANT AS A FAILSAFE FOR RECOVERY, ONLY!!!".replace("/", (console ? "" : "/")));
        doMsg("&c    U S E  W I T H  E X T R E M E  C A U T I O N ! ! !    ".replace("/", (console ? "" : "/")));
        doMsg("&6" + "-----------------------------------------------------");
    }
    
    /**
     * Empty messages are dropped; console output is passed through stripColor, while players
     * receive the text through the player-targeted sendMsg.
     */
    private void doMsg(String msg) {
        if (!msg.isEmpty()) {
            if (console) sendMsg(ChatColor.stripColor(msg));
            if (!console) sendMsg(actPlayer, msg);
        }
    }
    
    @Override
    protected Boolean isInvalid(CommandSender sender, String node) {
        // Only a player sender is checked, so this always returns false for the console.
        if(!console && !plugin.hasPermission((Player)sender, node)) {
            sendMsg("&cYou don't have permission for that!");
            if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNode(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        }
        return false;
    }
}

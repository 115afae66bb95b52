/*
 * Routes "/ks" subcommands to handler objects looked up by their first argument, keeping separate
 * tables for players and for the console. onCommand stores the sender and sends the console to
 * isConsole. Any other sender that is not a player gets false. A player with no arguments gets the
 * help handler, and an unmatched or failing subcommand ends in UnknownCommand. The sender and
 * console fields are overwritten at the start of every call, so one instance serves each dispatch
 * in turn and the message helpers read whatever onCommand last stored.
 */
package me.caltato.knapsacks.handlers;

import java.util.HashMap;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.commands.AutoFill;
import me.caltato.knapsacks.commands.Claim;
import me.caltato.knapsacks.commands.Cleanup;
import me.caltato.knapsacks.commands.Clear;
import me.caltato.knapsacks.commands.Debug;
import me.caltato.knapsacks.commands.DropDays;
import me.caltato.knapsacks.commands.GetSacks;
import me.caltato.knapsacks.commands.Give;
import me.caltato.knapsacks.commands.Help;
import me.caltato.knapsacks.commands.Interface;
import me.caltato.knapsacks.commands.Item;
import me.caltato.knapsacks.commands.List;
import me.caltato.knapsacks.commands.Port;
import me.caltato.knapsacks.commands.Recipe;
import me.caltato.knapsacks.commands.Recover;
import me.caltato.knapsacks.commands.Reload;
import me.caltato.knapsacks.commands.Remove;
import me.caltato.knapsacks.commands.Rename;
import me.caltato.knapsacks.commands.See;
import me.caltato.knapsacks.commands.Share;
import me.caltato.knapsacks.commands.StashSackConversion;
import me.caltato.knapsacks.commands.Version;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.SystemMethods;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KSCommand extends Utils implements CommandExecutor {
    
    /**
     * Keys are the lowercased first argument; a later put with the same key replaces the earlier
     * handler, and each map holds its own handler instances.
     */
    private final HashMap<String, CommandHandler> playerCmds = new HashMap<String, CommandHandler>();
    private final HashMap<String, CommandHandler> consoleCmds = new HashMap<String, CommandHandler>();
    /**
     * Reset to false on each call and set true only once isConsole has at least one argument;
     * UnknownCommand reads it to drop colour codes and the sound.
     */
    private boolean console;
    
    public KSCommand(Knapsacks plugin) {
        super(plugin);
        playerCmds.put("claim", new Claim(plugin));
        playerCmds.put("clear", new Clear(plugin));
        playerCmds.put("dropdays", new DropDays(plugin));
        playerCmds.put("fill", new AutoFill(plugin));
        playerCmds.put("give", new Give(plugin));
        playerCmds.put("getsacks", new GetSacks(plugin));
        playerCmds.put("help", new Help(plugin));
        // "?" is an alias that maps to a second Help instance.
        playerCmds.put("?", new Help(plugin));
        playerCmds.put("int", new Interface(plugin));
        playerCmds.put("item", new Item(plugin));
        playerCmds.put("list", new List(plugin));
        playerCmds.put("port", new Port(plugin));
        playerCmds.put("recipe", new Recipe(plugin));
        playerCmds.put("recover", new Recover(plugin));
        playerCmds.put("reload", new Reload(plugin));
        playerCmds.put("remove", new Remove(plugin));
        playerCmds.put("rename", new Rename(plugin));
        playerCmds.put("see", new See(plugin));
        playerCmds.put("sconvert", new StashSackConversion(plugin));
        playerCmds.put("share", new Share(plugin));
        playerCmds.put("ver", new Version(plugin));
        // These two keys come from other code rather than literals and are registered last, so if
        // either equals a name above it replaces that entry.
        playerCmds.put(NotificationServices.getEventExpiryCleanCmd(), new Cleanup(plugin));
        playerCmds.put(plugin.getInterfaceCmd(), new Interface(plugin));
        
        consoleCmds.put("debug", new Debug(plugin));
        consoleCmds.put("dropdays", new DropDays(plugin));
        consoleCmds.put("give", new Give(plugin));
        consoleCmds.put("int", new Interface(plugin));
        consoleCmds.put("item", new Item(plugin));
        consoleCmds.put("list", new List(plugin));
        consoleCmds.put("port", new Port(plugin));
        consoleCmds.put("recipe", new Recipe(plugin));
        consoleCmds.put("recover", new Recover(plugin));
        consoleCmds.put("reload", new Reload(plugin));
        consoleCmds.put("remove", new Remove(plugin));
        consoleCmds.put("rename", new Rename(plugin));
        consoleCmds.put("ver", new Version(plugin));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmnd, String cmdLabel, String[] args) {
        // Stored before any branch because sendMsg and UnknownCommand send to this field rather
        // than to the parameter.
        this.sender = sender;
        console = false;
        
        // The console is recognised as a non-player sender by its sender name, ignoring case.
        if (!(sender instanceof Player) && sender.getName().equalsIgnoreCase("CONSOLE")) {
            // With an empty console table the console gets a plain notice and false, before any
            // argument is read.
            if (consoleCmds.size() <= 0) {
                this.sender.sendMessage("There are currently no console commands...");
                return false;
            }
 
            // If the console handler throws, the trace is printed and control falls through to the
            // non-player check below, which returns false.
            try {
                return isConsole(args);
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }

        if (!(sender instanceof Player)) return false;

        // A length can never be negative, so this branch runs exactly when /ks is typed with no
        // arguments.
        if (args.length < 0 || args.length == 0) {
            boolean result = false;
            try {
                result = playerCmds.get("help").OnCommand(sender, args);
                if (sender instanceof Player) {
                    SystemMethods.instance.hasFillPerms((Player) sender);
                }
                // The drop-age exemption is only checked while the plugin's KNAPSACK_RECOVERY flag
                // is set, and only after help has been shown.
                if ((sender instanceof Player && (plugin.KNAPSACK_RECOVERY))) SystemMethods.instance.hasDropAgeExemption((Player) sender);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
            }
        }

        String cmd = args[0].toLowerCase();
        // A lone number in range becomes a See shortcut: with MAX_PLAYER_SACKS of 5, "/ks 3" puts
        // key "3" into playerCmds so the lookup below succeeds, while "/ks 9" adds nothing and
        // falls to UnknownCommand. The key stays registered for later calls.
        if (isNumeric(cmd) && args.length == 1 && Integer.valueOf(args[0]) >= 1 && Integer.valueOf(args[0]) <= Knapsacks.MAX_PLAYER_SACKS) {
            playerCmds.put(args[0], new See(plugin));
        }
        // After a handler runs, the player's fill permission is checked again; an exception is
        // printed and the call ends as an unknown command.
        if (playerCmds.containsKey(cmd)) {
            boolean result = false;

            try {
                result = playerCmds.get(cmd).OnCommand(sender, args);
                if (sender instanceof Player) {
                    SystemMethods.instance.hasFillPerms((Player) sender);
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns true even here, so Bukkit does not also print the command's usage text.
        return UnknownCommand();
    }

    /**
     * Returns false for an empty argument list, the handler's own result for a known console
     * command, and true after the "Unsupported" message for anything else.
     */
    public boolean isConsole(String[] args) throws Exception {

        if (args.length < 1) return false;

        console = true;

        String cmd = args[0].toLowerCase();
        if (consoleCmds.containsKey(cmd)) {
            return consoleCmds.get(cmd).OnCommand(sender, args);
        }
        sendMsg("Unsupported Console command...");
        return true;
    }

    /**
     * Shows the error and the help hint, colour-coded and with the invalid-command sound only for
     * players; the sound casts the sender to Player, so it is only reached when the console flag
     * is false.
     */
    private boolean UnknownCommand() {
        // May need to add a read me to each console supported command
        // to inform them console does not support sending command by name alone...
        sendMsg((!console ? "&c" : "") + "Unknown command or you don't have permission!");
        sendMsg((!console ? "&a" : "") + "Use /ks or /ks [command] for help on a command");
        if (!console) {
            if (SoundEvents.areSoundsEnabled()) {
                Sounds.instance.playSound((Player) sender, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            }
        }
        return true;
    }
}

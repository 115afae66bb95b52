/*
 * Routes /ks input to subcommand handlers. Player commands and console commands sit in two maps
 * keyed by the lower-cased first argument, built once in the constructor. onCommand picks the map
 * by sender and stores the sender and a console flag in fields that later messages and
 * UnknownCommand read. It then passes the full argument array to the chosen handler's OnCommand.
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
import me.caltato.knapsacks.commands.Give;
import me.caltato.knapsacks.commands.Help;
import me.caltato.knapsacks.commands.List;
import me.caltato.knapsacks.commands.Recipe;
import me.caltato.knapsacks.commands.Reload;
import me.caltato.knapsacks.commands.Remove;
import me.caltato.knapsacks.commands.Rename;
import me.caltato.knapsacks.commands.See;
import me.caltato.knapsacks.commands.Share;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class KSCommand extends Utils implements CommandExecutor {

	private final HashMap<String, CommandHandler> aCmds = new HashMap<String, CommandHandler>();
	private final HashMap<String, CommandHandler> cCmds = new HashMap<String, CommandHandler>(); // console commands map
	private boolean console;

	public KSCommand(Knapsacks plugin) {
		super(plugin);
		aCmds.put("claim", new Claim(plugin));
		aCmds.put("clear", new Clear(plugin));
		aCmds.put("fill", new AutoFill(plugin));
		aCmds.put("list", new List(plugin));
		aCmds.put("give", new Give(plugin));
		aCmds.put("help", new Help(plugin));
		aCmds.put("?", new Help(plugin));
		aCmds.put("recipe", new Recipe(plugin));
		aCmds.put("remove", new Remove(plugin));
		aCmds.put("rename", new Rename(plugin));
		aCmds.put("see", new See(plugin));
		aCmds.put("share", new Share(plugin));
		aCmds.put("reload", new Reload(plugin));
		// The cleanup command's key comes from NotificationServices, not a fixed string.
		aCmds.put(NotificationServices.getEventExpiryCleanCmd(), new Cleanup(plugin));

		cCmds.put("give", new Give(plugin)); 
		cCmds.put("remove", new Remove(plugin));
		cCmds.put("rename", new Rename(plugin));
		cCmds.put("reload", new Reload(plugin));
		// debug is registered only in the console map.
		cCmds.put("debug", new Debug(plugin));
	}

	public boolean onCommand(CommandSender sender, Command cmnd, 
			String cmdLabel, String[] args) {		
		// The sender and console flag are reset on every call because this one executor serves
		// every command, and UnknownCommand casts this stored sender for its sound.
		this.sender = sender;
		this.console = false;
		// The console is recognised by sender name. If its handler throws, the trace is printed
		// and control falls to the Player check, which returns false for the console.
		if (sender.getName().equalsIgnoreCase("CONSOLE")) {
			if (cCmds.size() <= 0) {
				(this.sender).sendMessage("There are currently no console commands...");
				return false;
			} else try {
				return isConsole(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!(sender instanceof Player)) return false;

		// With no arguments, /ks runs the help handler.
		if (args.length < 0 || args.length == 0) try {
			return aCmds.get("help").OnCommand(sender, args); 
		} catch (Exception e) { 
			e.printStackTrace(); e.getMessage(); 
		}


		// A lone number from 1 to MAX_PLAYER_SACKS, such as "4", adds a lasting map entry "4"
		// pointing to a new See handler, so the containsKey lookup below dispatches it. An
		// out-of-range number such as "0" finds no key and reaches UnknownCommand.
		String cmd = args[0].toLowerCase();
		// example: /ks 4 as a shortcut for /ks see 4

		if ((this.isNumeric(cmd) && args.length == 1) 
				&&
				(Integer.valueOf(args[0]) >= 1 && Integer.valueOf(args[0]) <= Knapsacks.MAX_PLAYER_SACKS)) {
			// add to the main command list
			aCmds.put(args[0], new See(this.plugin));
		}
		// An exception from a handler is printed, and the user then gets the unknown-command
		// reply.
		if (aCmds.containsKey(cmd)) try {
			return aCmds.get(cmd).OnCommand(sender, args);
		} catch (Exception e) { e.printStackTrace(); }
		return this.UnknownCommand();
	}

	public boolean isConsole(String[] split) throws Exception {
		// An empty console command returns false and leaves the console flag unset.
		if (split.length < 1) return false; // do nothing
		this.console = true;
		String cmd = split[0].toLowerCase();
		if (cCmds.containsKey(cmd)) return cCmds.get(cmd).OnCommand(this.sender, split);
		this.sendMsg("Unsupported Console command...");
		// Returns true after the reply, so Bukkit does not also print the command's usage text.
		return true;
	}

	private boolean UnknownCommand() {
		sendMsg((!console ? "&4" : "") + "Unknown command or you don't have permission!");

		if (!console)
			sendMsg("&aUse /ks ? or /ks command for help on that command");
		else sendMsg("Use ks ? or ks command for help on that command");

		// The sound call casts sender to Player, so it is guarded by the console flag.
		if (!console && SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound((Player)sender, 
					SoundEvents.EventName.INVALIDCMD.getNodeName(),
					Sounds.instance.getVolume(), Sounds.instance.getPitch());

		return true;
	}

}

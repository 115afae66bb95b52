/*
 * Lists a player's knapsacks, optionally filtered by size and, with -e, limited to expired ones.
 * The arguments are parsed into an owner UUID, a size and an expired flag. The size is then
 * checked against SackSizes. After that, either SackData's list is formatted by SackMethods and
 * printed with a heading and legend, or aged sacks are fetched and shown by SackMethods. The
 * console must name an owner. Players need the list permission, and list-other to view someone
 * else's sacks. The console flag and player field are set first and read by isInvalid and the
 * output branches.
 */
package me.caltato.knapsacks.commands;

import java.util.Map;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.supportmethods.SackSizes;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/*
/ks List Command
*/
public class List extends CommandHandler
{
	/**
	 * Reset on every call; it picks colored player output or plain console output.
	 */
	private boolean console;
	
	public List(Knapsacks plugin)
	{
		super(plugin);
	}
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args)
	{
		this.sender = sender;
		console = false;
		
		// Unlike the item command, any non-Player sender counts as the console here.
		if(!(sender instanceof Player))
		{
			console = true;
			
		} else {
			
			player = (Player)sender;
		}
		
		String playerName = null;
		String uuid = null;
		String sackList = null;
		
		boolean expired = false;
		
		int size = 0;
		
		if(!console)
		{
			if(isInvalid(sender, Perms.LIST.getNode()))
				return true;
		}
		
		//Check for correct arguments
		if(console && (args.length < 2 || args.length > 4))
		{
			sendMsg("Check your arguments... Usage: ks list [playername] [-e] [size]");
			return true;
		}
		
		// This handles two to four arguments. The else branch serves a player who typed only
		// "list", listing their own sacks of all sizes.
		if(args.length > 1 && args.length <= 4)
		{
			if(!console && args.length == 1)
				uuid = player.getUniqueId().toString();
			else {
				
				// A non-numeric args[1] is either -e, meaning the caller's own sacks, or an owner
				// name resolved to a UUID. A numeric args[1] is a size of the player's own sacks.
				if(args.length > 1 && !Utils.isNumeric(args[1]))
				{
					if(!args[1].startsWith("-e"))
						uuid = SackData.instance.getSackOwnerUUID(args[1]);
					else if(!console)
						uuid = player.getUniqueId().toString();
				}
				else if(!console)
					uuid = player.getUniqueId().toString();
			}
			
			// uuid is still null when args[1] was numeric or -e from the console, or the owner
			// lookup gave null. All cases end here with the usage text.
			if(uuid == null)
			{
				String msg = "";
				
				if(!console)
					msg = ChatColor.DARK_RED.toString();
				
				msg += args[1] + " not a valid argument or player!";
				
				sendMsg(msg);
				
				msg = "";
				
				if(!console)
					msg = ChatColor.GREEN.toString();
				
				msg += "Usage: /ks list [player] [-e] [size]";
				
				sendMsg(msg);
				
				if(!console)
				{
					if(SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player,
								SoundEvents.EventName.INVALIDCMD.getNodeName(),
								Sounds.instance.getVolume(),
								Sounds.instance.getPitch());
				}
				
				return true;
			}
			
			//Parse command arguments and set sizes
			if(Utils.isNumeric(args[1]) && !args[1].startsWith("-e"))
				size = Integer.valueOf(args[1]);
			
			else if(!console && args[1].startsWith("-e"))
			{
				if(args.length == 3 && Utils.isNumeric(args[2]))
					size = Integer.valueOf(args[2]);
				
				// Expired listing applies only when playerCleanDays is positive; otherwise -e
				// falls back to the normal list.
				expired = (plugin.playerCleanDays > 0);
				
			} else if(args.length >= 3 && args[2].startsWith("-e"))
			{
				if(args.length == 4 && Utils.isNumeric(args[3]))
					size = Integer.valueOf(args[3]);
				
				expired = (plugin.playerCleanDays > 0);
				
			} else if(args.length == 3 && Utils.isNumeric(args[2]))
			{
				size = Integer.valueOf(args[2]);
				
			} else if(args.length == 4)
			{
				size = Integer.valueOf(args[3]);
			}
			 
			//Make sure player is listing self or has list(other) permission
			if(!console && !player.getUniqueId().toString().equals(uuid))
			{
				if(!expired || !args[1].startsWith("-e"))
				{
					if(!Utils.isNumeric(args[1]))
					{
						if(!plugin.hasPermission(player, Perms.LIST_OTHER.getNode()))	
						{
							sendMsg(ChatColor.DARK_RED + "You do not have permission to list other players Knapsacks!");
							
							if(SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player,
									SoundEvents.EventName.NOPERMS.getNodeName(),
									Sounds.instance.getVolume(),
									Sounds.instance.getPitch());
							
							return true;
						}
					}
				}
			}
			
			// The owner name is uppercased for the heading, such as "STEVE'S KNAPSACKS".
			playerName = SackData.instance.getSackOwnerName(uuid).toUpperCase();	
			
		} else {
			
			if(console)
			{
				String msg = "";
				
				if(!console)
					msg = ChatColor.RED.toString();
				
				msg += "Not valid for the [LIST] Command";			
				sendMsg(msg);
				
				msg = "";
				
				if(!console)
					msg = ChatColor.GREEN.toString();
				
				msg += "Usage: /ks list [player] [-e] [size]";
				
				sendMsg(msg);
				
				if(!console)
				{
					if(SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player,
								SoundEvents.EventName.BADSACKSIZE.getNodeName(),
								Sounds.instance.getVolume(),
								Sounds.instance.getPitch());
				}
				
				return true;
			}
				
			// A player with one argument, or more than four, lists their own sacks under their own
			// uppercased name.
			uuid = player.getUniqueId().toString();
			playerName = player.getName().toUpperCase();
			
			if(args.length == 2 && Utils.isNumeric(args[1]))
				size = Integer.valueOf(args[1]);
		}
		
		//Verify size argument
		if(size != 0 && !SackSizes.isValidSackSize(String.valueOf(size)))
		{
			if(!console)
			{
				sendMsg(ChatColor.DARK_RED + "Invalid size. [size] must be intervals of " 
						+ SackSizes.Sizes.MIN_SIZE.getENumSize() 
						+ " not exceeding " 
						+ SackSizes.Sizes.MAX_SIZE.getENumSize());
				
				if(SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player,
						SoundEvents.EventName.BADSACKSIZE.getNodeName(),
						Sounds.instance.getVolume(),
						Sounds.instance.getPitch());
				
			} else {
				
				sendMsg("Invalid size. [size] must be intervals of " 
						+ SackSizes.Sizes.MIN_SIZE.getENumSize() 
						+ " not exceeding " 
						+ SackSizes.Sizes.MAX_SIZE.getENumSize());
			}
			
			return true;
		}
		
		Map<Integer, String> knapsacks = null;
		
		//List the regular sacks unless expired sacks were asked for
		if(!expired)
		{			
			// An empty map ends the command with a message. Otherwise SackMethods turns the map
			// into the text printed below, and the heading shows ALL when size is 0.
			knapsacks = SackData.instance.getKnapsackList(uuid, size);
			
			if(knapsacks.size() == 0)
			{
				if(!console)
					sendMsg (ChatColor.DARK_RED + "No Knapsacks exists...");
				else
					sendMsg("No Knapsacks exists...");
				
				if(!console)
				{
					if(SoundEvents.areSoundsEnabled())
						Sounds.instance.playSound(player,
							SoundEvents.EventName.BADSACKSIZE.getNodeName(),
							Sounds.instance.getVolume(),
							Sounds.instance.getPitch());
				}
				
				return true;
				
			} else {
				
				sackList = SackMethods.instance.formatSackList(knapsacks, uuid, player, playerName, console);
			}
		
			/**** NONE CONSOLE ****/
			if(!console)
			{	
				sendMsg(ChatColor.YELLOW + "-----------------------------------------------------");
				
				sendMsg(ChatColor.AQUA + playerName + "'S KNAPSACKS: &4(&9size:&6 " + ((size > 0) ? size : "ALL") + "&4)");
				
				sendMsg(ChatColor.DARK_RED + "-----------------------------------------------------");
				
				sendMsg(ChatColor.WHITE + sackList);
				
				sendMsg(ChatColor.DARK_RED + "-----------------------------------------------------");
				
				sendMsg("&4H&7=&dhas inv. &7|&5 S&7=&dshared &7|&5 P&7=&dcarrying. &7|&4 X&7=&dstashed &7|&c expired");
				
			} else {
				
				// The console prints the legend first and the heading last, in reverse of the
				// player order.
				sendMsg(Utils.parseColor("&4H&7=&dhas inv. &7|&5 S&7=&dshared &7|&5 P&7=&dcarrying. &7|&4 X&7=&dstashed &7|&c expired"));
				
				sendMsg("-----------------------------------------------------");
				
				sendMsg(sackList);
						
				sendMsg("-----------------------------------------------------");
				
				sendMsg(playerName + "'S KNAPSACKS: (size: "+ ((size > 0) ? size : "ALL") + ")");
				
				sendMsg("-----------------------------------------------------");
			}
		
		} else { 
			
			//Get old sacks
			knapsacks = SackMethods.instance.getAgedSacks(player, uuid, size);
			
			//Show list of old player sacks
			SackMethods.instance.showPlayerOldSacks(knapsacks, player, uuid, size, console);
			
			return true;
		}
		
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node)
	{
		// OnCommand calls this only for players. On failure it sends a message, the usage line and
		// an optional no-permission sound, then returns true so OnCommand stops.
		if(!plugin.hasPermission((Player)sender, node) )
		{
			String msg = "";
			
			if(!console)
				msg = ChatColor.DARK_RED.toString();
			
			msg += "You don't have permission for that!";
			
			sendMsg(msg);
			
			msg = "";
			
			if(!console)
				msg = ChatColor.GREEN.toString();
			
			msg += "Usage: /ks list [player] [-e] [size]";
			
			sendMsg(msg);
			
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player,
						SoundEvents.EventName.NOPERMS.getNodeName(),
						Sounds.instance.getVolume(),
						Sounds.instance.getPitch());
			
			return true;
			
		} else {
			
			return false;
		}
	}
}

/*
 * Searches the Vault item list for entries whose lowercased text contains the lowercased second
 * argument. It sends the sender a colored list of each match's name and id:subtype, followed by
 * instructions for entering items. Players must hold the touch permission first. Any other
 * argument count gets usage text, plus examples and an invalid-command sound for players. The
 * console flag and the player field are set at the start of each call and are read later by
 * isInvalid and the sound calls.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/*
/ks Item Command
This command is for players to use to search for a part of an items name.
*/
public class Item extends CommandHandler
{
	/**
	 * Reset on every OnCommand call; it picks between colored player output and plainer console
	 * output.
	 */
	private boolean console;
	
	public Item(Knapsacks plugin)
	{
		super(plugin);
	}
		
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args)
	{
		this.sender = sender;
		console = false;
		
		// The console is recognized by its sender name, not by type. Any other sender is cast to
		// Player, so player is set before isInvalid or the sound calls use it.
		if(sender.getName().equalsIgnoreCase("CONSOLE"))
		{
			console = true;
			
		} else {
			
			player = (Player)sender;
		}
		
		if(!console)
		{
			if(isInvalid(sender, Perms.TOUCH.getNode()))
				return true;
		}
		
		// Exactly two arguments, such as "item plank", run the search, with args[1] as the search
		// term.
		if(args.length == 2)
		{
			java.util.List<ItemInfo> items = new ArrayList<ItemInfo>();

			StringBuilder result = new StringBuilder();
			
			boolean match = false;
			
			items = Items.getItemList();
			
			for(ItemInfo item : items)
			{
				if(item != null)
				{
					// Matching runs on the lowercased item.toString(), not on item.name alone, so
					// "PLANK" and "plank" find the same entries.
					String itemText = item.toString().toLowerCase();
					String search = args[1].toLowerCase();
					
					if(itemText.contains(search))
					{
						match = true;
						
						result.append(ChatColor.AQUA)
						.append("Item: ")
						.append(ChatColor.GOLD)
						.append(item.name)
						.append(ChatColor.GOLD)
						.append(" (")
						.append(ChatColor.GRAY)
						.append(item.getId())
						.append(ChatColor.WHITE)
						.append(":")
						.append(ChatColor.GRAY)
						.append(item.getSubTypeId())
						.append(ChatColor.GOLD)
						.append(")")
						.append("\n")
						;
					}
				}
			}
			
			// The & codes in this text become colors through Utils.parseColor when the result is
			// sent.
			if(!match)
			{
				result.append("&aNo matches found... &c").append(args[1]);
			}
			
			if(match)
			{
				String instr1 = "When entering items for fills, type the item name";
				String instr2 = ChatColor.RED + " without spaces" + ChatColor.LIGHT_PURPLE;
				String instr3 = " or enter the items id listed(#:#)";
		
				if(!console)
				{
					result
					.append(ChatColor.LIGHT_PURPLE)
					.append(instr1).append("\n")
					.append(instr2).append(instr3).append("\n")
					.append(ChatColor.AQUA).append("-----------------------------------------------------");
					
					
				} else {
				
					// Console output places the dash lines around the instructions and sends them
					// in reverse order, instr3 first.
					result
					.append("-----------------------------------------------------").append("\n")
					.append(instr3).append(instr2).append("\n").append(instr1).append("\n")
					.append("-----------------------------------------------------");
				}
			}
			
			sendMsg(Utils.parseColor(result.toString()));
			
			return true;
			
		} else if(args.length > 1)
		{
			String notif = "";
			
			if(!console)
				notif = ChatColor.DARK_RED.toString();
			
			notif += "Not valid for the [ITEM] command!";
			
			sendMsg(notif);
		}
		
		String notif2 = "";
		
		if(!console)
			notif2 = ChatColor.YELLOW.toString();
		
		notif2 += "/ks item [item name, id or short name]";
		
		sendMsg(notif2);
		
		if(!console)
		{
			// The examples and the sound are shown only to players.
			sendMsg(ChatColor.YELLOW + "-- ex: '&aplank&e' show items referencing name '&aplank&e'");
			sendMsg(ChatColor.YELLOW + "-- ex: '&apotion&e' show items referencing name '&apotion&e'");
			sendMsg(ChatColor.YELLOW + "-- ex: '&a17&e' show items referencing item id'&a17&e'");
			sendMsg(ChatColor.YELLOW + "-- ex: '&a:3&e' show items referencing durability of '&a3&e'");
		
		
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, 
						SoundEvents.EventName.INVALIDCMD.getNodeName(), 
						Sounds.instance.getVolume(), 
						Sounds.instance.getPitch());
		}
		
		return true;
	}
	
	@Override
	protected Boolean isInvalid(CommandSender sender, String node)
	{
		// OnCommand calls this only for non-console senders, so the cast holds there. It returns
		// true, after a message and an optional no-permission sound, to tell the caller to stop.
		if(!plugin.hasPermission((Player)sender, node) )
		{
			sendMsg("&4You don't have permission for that!");
			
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

/*
 * Searches the Vault item list for entries that match a search term and prints each match with its
 * name, id and subtype, or prints usage help when the arguments don't fit. OnCommand sets the
 * sender, console and player fields, and checks the TOUCH node only for players. It takes the
 * search path only when exactly two arguments arrive. isInvalid sends the no-permission reply and
 * sound, then returns true so the command stops.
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

public class Item extends CommandHandler
{
	public Item(Knapsacks plugin)
	{
		super(plugin);
	}
	
	@Override
	protected Boolean OnCommand(final CommandSender sender, final String[] args)
	{
		this.sender = sender;
		
		// Only a player sender gets player and actPlayer set. For the console, the color prefixes
		// are dropped instead.
		if(!(sender instanceof Player))
		{
			this.console = true;
		}
		else
		{
			this.console = false;
			this.player = (Player)sender;
			this.actPlayer = (Player)sender;
		}

		if(!console)
		{
			// The permission check casts the sender to Player, so only players go through it and
			// the console skips it.
			if(isInvalid(this.sender, Perms.TOUCH.getNode()))
				return true;
		}

		// Exactly two arguments means a search, for example "/ks item plank". With one argument
		// only the usage is shown; with three or more, an error comes first.
		if(args.length == 2)
		{
			java.util.List<ItemInfo> items = new ArrayList<ItemInfo>();
		    StringBuilder result = new StringBuilder();
		    boolean match = false;
		    
			items = Items.getItemList();

		    // case-insensitive substring search over the item list
		    for(ItemInfo item : items)
		    {
		    	if(item != null)
		    	{
			    	// Both sides are lowercased, so this is a case-insensitive substring test on
			    	// item.toString(), and "PLANK" matches the same entries as "plank".
			    	String m = item.toString().toLowerCase();
			    	String search = args[1].toLowerCase();

			        if(m.contains(search))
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
			        		.append("\n");
			        }
		    	}
		    }
		    
		    if(!match)
		    {
		    	result.append("&aNo matches found... &c")
		    		.append(args[1]);
		    }

		    if(match)
		    {
		    	String instr1 = "When entering items for fills, type the item name";
		    	String instr2 = ChatColor.RED + " without spaces" + ChatColor.LIGHT_PURPLE;
		    	String instr3 = " or enter the items id listed(#:#)";
		    	
			    // For the console the same instructions are printed in reverse order, between two
			    // separator lines.
			    if(!console)
			    {
			    	result.append(ChatColor.LIGHT_PURPLE)
			    		.append(instr1)
						.append("\n")
						.append(instr2)
						.append(instr3)
						.append("\n")
						.append(ChatColor.AQUA)
						.append("-----------------------------------------------------");
			    }
			    else
			    {
			    	result.append("-----------------------------------------------------")
						.append("\n")
						.append(instr3)
						.append(instr2)
						.append("\n")
						.append(instr1)
						.append("\n")
						.append("-----------------------------------------------------");
			    }
		    }
		    // All matches and the instructions go out as one message, separated by newlines.
		    sendMsg(Utils.parseColor(result.toString()));
		    
			return true;
		}

		// Only three or more arguments reach this point, because two arguments returned above.
		if(args.length > 1)
			sendMsg((!this.console ? ChatColor.DARK_RED : "") + "Not valid for the [ITEM] command!");


		sendMsg((!this.console ? ChatColor.YELLOW : "") + "/ks item [item name, id or short name]");
		
		// The examples and the INVALIDCMD sound are only for players.
		if(!console)
		{
			sendMsg(ChatColor.YELLOW + "-- ex: '&aplank&e' show items referencing name '&aplank&e'");
			sendMsg(ChatColor.YELLOW + "-- ex: '&apotion&e' show items referencing name '&apotion&e'");
			sendMsg(ChatColor.YELLOW + "-- ex: '&a17&e' show items referencing item id'&a17&e'");
			sendMsg(ChatColor.YELLOW + "-- ex: '&a:3&e' show items referencing durability of '&a3&e'");
			
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(this.player, SoundEvents.EventName.INVALIDCMD.getNodeName(), 
										Sounds.instance.getVolume(), Sounds.instance.getPitch());
		}
		
		return true;
	}

	/**
	 * Called only for players, because the sender is cast to Player. True means the permission was
	 * missing and the reply has already been sent.
	 */
	@Override
	protected Boolean isInvalid(CommandSender cs, String permsNode)
	{
		if(!plugin.hasPermission((Player)cs, permsNode))
		{
			sendMsg("&4You don't have permission for that!");
			
			if(SoundEvents.areSoundsEnabled())
			{
				Sounds.instance.playSound(this.actPlayer, 
						SoundEvents.EventName.NOPERMS.getNodeName(), 
								Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			
			return true;
		}
		return false;
	}
	

	/**
	 * When true, the ChatColor prefixes are left off and the player-only lines are skipped.
	 */
	private boolean console;
	/**
	 * The player who receives the NOPERMS sound.
	 */
	private Player actPlayer;
}

/*
 * Manages who a player's knapsack is shared with. OnCommand parses "/ks share <id>
 * <add|remove|removeall|list> [names]" and loads the sack's stored comma-separated share string
 * into the static shares list. It collects the typed names into players, and buildShares merges
 * the two lists. doShares then saves the result and rewrites the held item's name and lore. The
 * sack id, owner UUID, stored share string and both lists are static, so the public static
 * hasSharedAccess reads and overwrites the same state; uuid and sackId must be set before
 * setExistingShares runs.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Share extends CommandHandler 
{
	/**
	 * Owner UUID of the sack being handled; static, so both OnCommand and hasSharedAccess set it.
	 */
	private static String uuid;
	
	private  String knapsack;
	private  String sackowner;
	private  String sackname;
	
	/**
	 * Raw stored share string, e.g. "Bob,Ann", read by setExistingShares and split by
	 * buildExistingShares.
	 */
	private static String existingShares;
	private static int sackId;		
	private int sackSize;
	
	/**
	 * Share limit for this sack's size; 0 skips every limit check, so it means no limit.
	 */
	private int maxShares;
	/**
	 * True for REMOVE and REMOVEALL; picks the wording of resultMsg and the log line.
	 */
	private boolean remove;
	
	public Share(Knapsacks plugin)
	{
		super(plugin);
	}
	
	/**
	 * shares holds the sack's current share names and players holds the names typed in this
	 * command; doClears empties both.
	 */
	static ArrayList<String> shares 	= new ArrayList<String>();
	static ArrayList<String> players 	= new ArrayList<String>();
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception
	{
		this.sender = sender;
		player		= (Player)sender;
		String cmd  = null;
		// Reset here so a value from an earlier call on this object cannot carry over.
		remove    	= false;
		
		if (isInvalid(sender,Perms.SHARE.getNode()))
			return true;
		
		if (!plugin.getConfig().getBoolean("Config.AllowSharing"))
		{
			sendMsg(player,
				ChatColor.RED		   	+ "Server forbids the sharing of Knapsacks!!");
			if (SoundEvents.areSoundsEnabled())	
				Sounds.instance.playSound(player, 
					SoundEvents.EventName.CANTSHARE.getNodeName(), 
					Sounds.instance.getVolume(), 
					Sounds.instance.getPitch());
			return true;
		}
		
		// args[1] is the id, args[2] the action and args[3] the optional name list, e.g.
		// ["share","2","add","Bob,Ann"]; fewer than three or more than four args, or a non-numeric
		// id, gets the help text.
		if (args.length > 2 && args.length<=4 && Utils.isNumeric(args[1]))
		{   // /ks share sackId <ADD,REMOVE,REMOVEALL,LIST> player,[player,player,..]) 
			cmd    = args[2].toUpperCase(); 			
			// Shares are only managed on the sender's own sacks, keyed by the sender's UUID.
			setStrUUID(player.getUniqueId().toString());
			if (!SackData.instance.sackOwnerUUIDExist(getStrUUID()))
			{
				sendMsg(player, ChatColor.RED	+ ChatColor.stripColor(player.getName())+ ", you don't have any Knapsacks to share! C'mon!");
				return true;
			}
			
			setSackId(Integer.valueOf(args[1]));		
			if (!SackData.instance.knapsackExist(uuid,"Knapsack~"+getSackId()))
			{
				sendMsg(player, 
					ChatColor.RED			+ "Not a valid Knapsack!");
				if (SoundEvents.areSoundsEnabled())	
					Sounds.instance.playSound(player, 
						SoundEvents.EventName.INVALIDCMD.getNodeName(), 
						Sounds.instance.getVolume(), 
						Sounds.instance.getPitch());
				return true;
			}
			else {
				// Order matters: setExistingShares reads the static uuid and sackId just set, and
				// buildExistingShares fills shares from that string before the limit and duplicate
				// checks use it.
				setExistingShares();
				buildExistingShares();
				setKnapsack(sackId);
				setSackSize(uuid,knapsack);
				setSackowner();
				setSackname();
				
				maxShares = SackMethods.instance.maxSackShares(String.valueOf(getSackSize()));
				// contains is used, so REMOVEALL also lands here; both need at least one stored
				// share.
				if (cmd.contains("REMOVE")) 
				{
					if (!hasExistingShares())
						return true;
					
					remove = true;
				}
				else 	
				if (cmd.contains("LIST"))
				{
					// LIST only prints; it clears the lists itself because it returns before the
					// clear at the end.
					sendMsg(player,
						getSharesList());
						doClears();
					return true;
				}
				else 
				if (!cmd.contains("ADD")) 
				{ 
					showShareExtendedHelp();
					return true;
				}
			
				// ADD and REMOVE need the player list argument
				if (args.length < 4 && !cmd.equalsIgnoreCase("REMOVEALL")) {
					showShareExtendedHelp();
					return true;
				}
			
				if (    !remove 
					 && args[3].contains(" ") 
					 && !args[3].contains(",")) {	
					showShareExtendedHelp();
					return true;
				}
					
				if (!cmd.equalsIgnoreCase("REMOVEALL"))
				{
					// Spaces are stripped and names split on commas, e.g. "Bob, Ann" becomes
					// ["Bob","Ann"].
					String[] tmp = args[3].replaceAll(" ", "").split(",");
					for (String ns : tmp) 
					{
						// When adding, names already in shares are skipped; when removing, they
						// pass on to players. The sender's own name is skipped in both cases.
						if (doesShareExist(ns) && !remove)
							sendMsg(ChatColor.GOLD 	+ "Share exists ignoring &9[&7"+ns+"&9]");	
						else
						if (ns.equalsIgnoreCase(ChatColor.stripColor(player.getName())))
						{
							sendMsg(player, 
								ChatColor.GOLD		+ "C'mon, can't share with yourself!! Ignoring &9[&7"+ns+"&9]");
							
							if (SoundEvents.areSoundsEnabled())
								Sounds.instance.playSound(player, 
									SoundEvents.EventName.BADRENAME.getNodeName(),5,1);
						}
						else players.add(ns);
					}
					// Worked example: maxShares 5, 3 stored shares and 3 new names give 6 > 5, so
					// the sender is told 3 shares exist and 2 more can be added, and nothing is
					// saved.
					if (maxShares != 0 
					 && !cmd.equalsIgnoreCase("REMOVE") 
					 && shares.size()+players.size() > maxShares) 
					{
						sendMsg(player,	
							ChatColor.GOLD 	+ "You have &5" + shares.size() + "&6 share"+ (shares.size()>1?"s":"") + " on this Knapsack.");
						sendMsg(player,			
							ChatColor.GOLD 	+ "You can add&5 " + (maxShares-shares.size()) + "&6 more share" + ((maxShares-shares.size()>1)?"s":""));
						
						if (SoundEvents.areSoundsEnabled())
							Sounds.instance.playSound(player, 
								SoundEvents.EventName.CANTSHARE.getNodeName(), 
								Sounds.instance.getVolume(), 
								Sounds.instance.getPitch());
						doClears();
						return true;
					}
				}
			}
		}
		else {
			sendMsg(player, 
				ChatColor.RED 			+ "\nNot valid for the [SHARE] command!");
			showShareExtendedHelp();
			return true;
		}
		
		// REMOVEALL empties both lists so an empty string gets saved; buildShares leaves it alone
		// since it only acts on exact REMOVE or ADD.
		if (cmd.equalsIgnoreCase("REMOVEALL"))
			doClears();
		buildShares(cmd);
		// Removals go on to doShares even if the list ends up empty; an add stops here when every
		// typed name was skipped.
		if (cmd.contains("REMOVE"))
		{}
		else
		if (players.size()<=0)
			return true;
		else
		if (shares.size()<=0)
			return true;
		
		doShares(cmd);
		doClears();
		return true;
	}
	
	private static void doClears()
	{
		shares.clear();
		players.clear();	
	}
	
	/**
	 * The match is case-sensitive after trimming both sides, so "bob" does not match "Bob".
	 */
	public static boolean doesShareExist(String name)
	{
		if (name == null)
			return false;
		for (String s : shares)
		{
			if (s != null && s.trim().equals(name.trim()))
				return true;
		}
		return false;  
	}


	public static void buildExistingShares ()
	{
		// drop anything left over from an earlier, unfinished command
		doClears();
		// "Bob,Ann" gives [Bob, Ann]; splitting an empty string gives one empty element, which the
		// isEmpty filter drops, leaving shares empty.
		String[] existing 	= getExistingShares().split(",");
		
		if (existing.length>=1) 
		{
			for (String e:existing)
			{  
				if (!e.isEmpty()) shares.add(e);
			}
		}
		else return;
	}
	
	private boolean hasExistingShares()
	{
		// Tests the raw stored string rather than the built list.
		if (existingShares.isEmpty()) {
			sendMsg(player, 
				ChatColor.RED 		+ "No Shares are present on this Knapsack!?!");
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, 
					SoundEvents.EventName.CANTSHARE.getNodeName(), 
					Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return false;
		}
		else
			return true;
	}
	
	private void buildShares(String cmd)
	{
		if (cmd.equalsIgnoreCase("REMOVE"))
		{	
			for (String n:players)
			{
				if (NotificationServices.getNsGeneralConsoleEnabled())
					Knapsacks.logger.log(Level.INFO, String.format(
						"%s %s is being removed from a shared Sack...",
						"[Knapsacks]:",
						n));
				// List.remove drops the first exact, case-sensitive match; a name that is not
				// present is ignored without a message.
				shares.remove(n);
			}
			return;
		} 
		else 
		if (cmd.equalsIgnoreCase("ADD"))
		{
			for (String n:players)
			{
				// Skips names already shared, as a second guard after the check in OnCommand.
				if (!doesShareExist(n)) {
					if (NotificationServices.getNsGeneralConsoleEnabled())
						Knapsacks.logger.log(Level.INFO,String.format(
						"%s %s is being added to a shared Sack...",
						"[Knapsacks]:",
						n));
					shares.add(n);
				}
			}
			return;
		}
	}
	
	private void showShareExtendedHelp()
	{
		sendMsg(player, ChatColor.YELLOW + "/ks share [id] add [player,player,player...]");
		sendMsg(player, ChatColor.YELLOW + "/ks share [id] remove [player,player,player...]");
		sendMsg(player, ChatColor.YELLOW + "/ks share [id] removeall");
		sendMsg(player, ChatColor.YELLOW + "/ks share [id] list to list shares for Knapsack [id]");
		sendMsg(player, ChatColor.GREEN  + "place a comma between each player");
		sendMsg(player, ChatColor.YELLOW + " or try " + cmdsHelp);
		if (SoundEvents.areSoundsEnabled())	
			Sounds.instance.playSound(player, 
				SoundEvents.EventName.INVALIDCMD.getNodeName(), 
				Sounds.instance.getVolume(), 
				Sounds.instance.getPitch());
	}
	
	private void doShares(String cmd) throws Exception
	{
		// Share changes apply only while the sender is holding this sack.
		ItemStack isHolding = SackItems.isHolding(knapsack, player, null);
		if (isHolding!=null)
		{			
			// The held item's second lore line must match the owner name; otherwise nothing is
			// saved and no message is sent.
			if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(getSackowner()))
			{
				ItemMeta meta 		    = isHolding.getItemMeta();
				ArrayList<String> lore 	= new ArrayList<String>();
				
				meta.setDisplayName(getSackname());
				
				// The stored share string is written before the item is updated; REMOVEALL stores
				// an empty string.
				SackData.instance.setKnapsackShares(uuid, 
													sackId, 
													cmd.equalsIgnoreCase("REMOVEALL")?"":getCompiledShares(shares));
				
				// Lore is rebuilt in order: the sack key, the owner in yellow at index 1 (read
				// back by See.onHand and the check above), a SHARED tag while any share remains,
				// and an AUTO-FILL tag when the owner's auto-fill string contains the id as text.
				lore.clear();
				lore.add(getKnapsack());
				lore.add(ChatColor.YELLOW + getSackowner());

				if (shares.size()>0)
					lore.add(ChatColor.DARK_PURPLE 	+ "            -SHARED-");	
				
				String fills = SackData.instance.getPlayerAutoFills(uuid);
				if (fills.contains(String.valueOf(sackId)))
					lore.add(ChatColor.DARK_PURPLE 	+ "         -AUTO-FILL-");
				
				meta.setLore(lore);
				isHolding.setItemMeta(meta);
				
				sendMsg(player, 
					resultMsg(cmd));
				
				if (SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, 
						SoundEvents.EventName.OPENOTHER.getNodeName(),
						Sounds.instance.getVolume(),
						Sounds.instance.getPitch());
				
				// Produces e.g. "[Knapsacks]: Sam added (Bob,Ann) to Knapsack~2 (Tools).  Shares:
				// Cy,Bob,Ann".
				Knapsacks.logger.log(Level.INFO,
					String.format("%s %s "	+
								  (remove?	"removed (%s) from":"added (%s) to") +
								  " Knapsack~%s (%s).  Shares: %s",
						"[Knapsacks]:",
						ChatColor.stripColor(player.getName()),
						(cmd.equalsIgnoreCase("REMOVEALL") ? "all" : getCompiledShares(players)),
						sackId,
						sackname,
						(cmd.equalsIgnoreCase("REMOVEALL") ? "REMOVED ALL SHARES" : getCompiledShares(shares))));
			}
		}
		else {
			sendMsg(player, 
				ChatColor.RED		 + "Knapsack not on ur back;- MUST be carrying to use share commands!!");
			if (SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, 
					SoundEvents.EventName.CANTSHARE.getNodeName(), 
					Sounds.instance.getVolume(), 
					Sounds.instance.getPitch());
		}
	}
	
	private String resultMsg(String cmd)
	{
		// With ADD of [Bob, Ann], sackId 2, maxShares 5 and 3 shares afterwards, the text reads
		// "(2) Shares added to Knapsack~2 (name)" and then "You can add 2 more shares to this
		// Knapsack."; REMOVEALL reports "all" and the full maxShares.
		StringBuilder msg = new StringBuilder();
						msg.append(ChatColor.GREEN); 
						msg.append("&7("+(cmd.equalsIgnoreCase("REMOVEALL") ? "all" : players.size()) +")&2 Share");
						msg.append((cmd.equalsIgnoreCase("REMOVEALL") ? "s " : players.size()> 1?"s ":" ")); 
						msg.append((remove?"removed from ":"added to ")+"Knapsack~" + sackId + "&9 (&7" + sackname + "&9)");
						if (maxShares != 0)
						{
							msg.append(ChatColor.GOLD 	+ "\nYou can add&5 "	+
								((cmd.equalsIgnoreCase("REMOVEALL")?
								maxShares:
								maxShares-shares.size()))+"&6 more share");
							msg.append((cmd.equalsIgnoreCase("REMOVEALL")?
									"s":
									((maxShares-shares.size())>1?"s":" "))+" to this Knapsack."); 
						}
						return msg.toString();
	}
	
	private static String getCompiledShares(ArrayList<String> ary)
	{
		// Joins non-empty trimmed names with commas, e.g. [" Bob", "Ann"] gives "Bob,Ann"; i
		// counts every entry, so each comma is placed by position in the whole list.
		String names = "";
		int i = 1;
		
		for (Object n:ary.toArray())
		{ 
			if (!((String) n).isEmpty()) 
			{
				names += (((String) n).trim());
				if (i < ary.size())
					names+=(",");
			}
			i++;
		}	
		return names;
	}
	
	public String getSharesList()
	{
		// Yields e.g. "Sharing (Knapsack~2 - Tools) with (2/5):" and then "==>Bob, Ann"; it relies
		// on shares and maxShares already being set by OnCommand.
		StringBuilder list = new StringBuilder();   
		
		if (shares.size()>0)	
		{
			list.append("&2Sharing &9(&7" + getKnapsack() +" &2-&7 " + getSackname()+"&9)&2 with &7("+shares.size()+"/"+maxShares+")&2: \n");   
			list.append("&2==>&6" + getCompiledShares(shares).replace(",", "&2, &6")+"\n");
		}
		else    list.append("&5Your not sharing this Knapsack with anyone!");
		
		return list.toString();
	}
	
	private void setStrUUID   (String playerUUID) { uuid                = playerUUID;   }
	private void setSackId    (int i)             { sackId              = i;            }
	/**
	 * setSackSize, setSackowner and setSackname read SackData using the current uuid and sackId,
	 * so those must be set first.
	 */
	private void setSackSize  (String u,String s) { sackSize            = SackData.instance.getKnapsackSize(u, s);}
	private void setKnapsack  (int i)             { knapsack            = "Knapsack~"+i;}
	private void setSackowner ()                  { sackowner           = SackData.instance.getSackOwnerName(uuid); }
	private void setSackname  ()                  { sackname            = SackData.instance.getSackName(uuid, sackId); }
	private static void setExistingShares()            { existingShares = SackData.instance.getKnapsackShares(uuid, sackId); } 
	
	private String  getStrUUID   ()               { return uuid;          } 
	private Integer getSackId    ()               { return sackId;        }
	private Integer getSackSize  ()               { return sackSize;      } 
	private String  getKnapsack  ()	              { return knapsack;      }
	private String  getSackowner ()               { return sackowner;     }
	private String  getSackname  ()               { return sackname;      }
	private static String  getExistingShares()         { return existingShares;}
	
	
	@Override
	protected Boolean isInvalid(CommandSender sender, String node)
    {
		// Returns true when the share node is missing, after sending the denial, the help hint and
		// the no-permissions sound.
		if(!plugin.hasPermission((Player)sender, node)) 
        { 
            sendMsg("&4You don't have permission to Share Knapsacks!");
            sendMsg("&2Use /ks ? or /ks command for help on that command");
            if (SoundEvents.areSoundsEnabled())
                Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
            return true;
        }
        return false;
    }
	
	public static boolean hasSharedAccess(Player player, String ownerUUID, int id)
	{
		// Tests whether the player's stripped name is among the stored shares of the owner's sack
		// id. Afterwards uuid and sackId hold these arguments and both lists are empty.
		Boolean exists = false;
		sackId   = id;
		uuid     = ownerUUID;		
		setExistingShares();
		buildExistingShares();
		
		exists = doesShareExist(ChatColor.stripColor(player.getName()));
		
		doClears();
		
		return exists;
	}
}

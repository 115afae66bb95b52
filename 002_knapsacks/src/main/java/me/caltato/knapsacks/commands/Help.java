/*
 * Prints the /ks help screen: a header, one usage line for each command whose permission node the
 * player holds, an optional block about cleaning up expired sacks, then a status block for
 * crafting, auto-fill, interface and links, and a legend. OnCommand sets the shared sender,
 * player, actPlayer and console fields first, because every later message and permission check
 * uses them. Colors come from ChatColor prefixes and from &-codes inside the text, and the console
 * flag blanks the prefixes. isInvalid is the no-permission reply: it sends a message, plays the
 * NOPERMS sound when sounds are on, and returns true.
 */
package me.caltato.knapsacks.commands;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.supportmethods.FillMethods;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.system.FillNodes;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Help extends CommandHandler
{
	public Help(Knapsacks plugin)
	{
		super(plugin);
	}
	
	@Override
	protected Boolean OnCommand(final CommandSender sender, String[] args)
	{
		// These fields are set before anything is sent, since the permission checks and data
		// lookups below all read actPlayer.
		this.sender = sender;
		this.player = (Player)sender;
		this.actPlayer = (Player)sender;
		this.console = false;
		
		// True when expiry events are turned off. In the cleanup block it counts as a pending
		// task, so the clean command is then listed in gold.
		final boolean noExpiryNotifications = !NotificationServices.getEventExpiryEnabled();
		// Whether the FILLING_ON node is set for this player; the status block shows it as Filling
		// or Not Filling.
		boolean fillState = FillMethods.instance.getFillPlayerNode(this.actPlayer, 
																FillNodes.FILLING_ON.getNode());
		boolean hasLinkPerms = false;
		boolean hasModePerm = plugin.hasPermission(this.actPlayer, Perms.INT_PLAYER_MODE.getNode());
			
		// Any sender that isn't a player is the console. When set, every chat-color prefix becomes
		// an empty string.
		if(!(sender instanceof Player))
			this.console = true;
		
		sendMsg((!this.console ? ChatColor.YELLOW : "") + "-----------------------------------------------------");
		sendMsg((!this.console ? ChatColor.GREEN : "") + cmdsTitle);
		sendMsg((!this.console ? ChatColor.DARK_AQUA : "") + cmdsHelp);
		 
		// Either node is enough for the /ks int line, so the admin node grants it even without
		// INT_PLAYER_LINK.
		if(plugin.hasPermission(this.actPlayer, Perms.INT_PLAYER_LINK.getNode()) 
			|| plugin.hasPermission(this.actPlayer, Perms.INT_ADMIN.getNode()))
		{
			hasLinkPerms = true;
		}
		
		if(plugin.hasPermission(this.actPlayer, Perms.SEE_SELF.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks [&7id&6] - Open one of your Knapsacks");
		
		if(plugin.hasPermission(this.actPlayer, Perms.CLAIM_OWNERSHIP.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks claim [&7player&6] [&7id&6] - Claim Knapsack from another player");

		if(plugin.hasPermission(this.actPlayer, Perms.CLEAR_SACK.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks clear [&7id&6] (&7-drop&6) - Clears a Knapsacks Inventory");

		if(plugin.hasPermission(this.actPlayer, Perms.AUTO_FILL.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks fill [&7add&6,&7remove&6,&7removeall&6,&7list&6] [&7id&6,&7id..&6]- Set AutoFill Sacks");

		if(plugin.hasPermission(this.actPlayer, Perms.GIVE.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks give [&7player&6] [&7size&6] - Give a Knapsack to a player");

		// TOUCH gates both this line and the item lookup line further down.
		if(plugin.hasPermission(this.actPlayer, Perms.TOUCH.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks getsacks - Attempt Retrieval of Saved Knapsacks");
		
		if(hasLinkPerms)
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks int - View and Manage Knapsack Links");

		if(hasModePerm)
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks " + plugin.getInterfaceCmd() + " - Enter/Exit SackMode Manually");

		if(plugin.hasPermission(this.actPlayer, Perms.TOUCH.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks item - Item Lookup and References Utility");

		if(plugin.hasPermission(this.actPlayer, Perms.LIST.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks list (&7player&6) (&7-e&6) (&7size&6)- Knapsack Listing");
		
		if(plugin.hasPermission(this.actPlayer, Perms.STASH_SACKS_PORT.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks port (&7player&6) [&7id&6] (&7-loc&6) - Locate/Port to Stashed Sack");

		if(plugin.hasPermission(this.actPlayer, Perms.RECOVER_SELF.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks recover [&7id&6] (&7player&6) - Attempt Knapsack Recovery");

		if(plugin.hasPermission(this.actPlayer, Perms.RECIPE.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks recipe [&7size&6] - Show Crafting Recipe for Knapsack");

		if(plugin.hasPermission(this.actPlayer, Perms.REMOVE.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks remove (&7player&6) [&7id&6]- Delete a Knapsack");

		if(plugin.hasPermission(this.actPlayer, Perms.RENAME.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks rename (&7player&6) [&7id&6] [&7newname&6]- Rename a Knapsack");

		if(plugin.hasPermission(this.actPlayer, Perms.SEE_OTHER.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks see [&7player&6] [&7id&6] - Open another players Knapsack");

		if(plugin.hasPermission(this.actPlayer, Perms.SHARE.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks share [&7id&6] [&7add,remove,list&6] [&7actPlayer,player&6] - Share");

		if(plugin.hasPermission(this.actPlayer, Perms.RELOAD.getNode()))
			sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks reload - Reload Knapsacks settings");
		
		// Sent with no permission check, so every sender sees it.
		sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks ver - Show version/release information");

		// expired-sack cleanup hints for players not exempt from housekeeping
		if(!this.actPlayer.hasPermission(Perms.CLEANUP_OVERRIDE.getNode()) && plugin.playerCleanDays > 0
			&& (plugin.getPlayerSackListingTask(this.actPlayer.getUniqueId().toString()) > 0 || noExpiryNotifications))
		{
			// The outer check needs all of these: no CLEANUP_OVERRIDE node (read straight from
			// Bukkit, not through plugin.hasPermission), playerCleanDays above 0, and either a
			// sack listing task above 0 or expiry notifications off. Here a pending housekeeping
			// task, or notifications off, gives a separator and the clean command in gold.
			// Otherwise the command is sent in black with no separator.
			if(plugin.getPlayerHouseKeepingTask(this.actPlayer.getUniqueId().toString()) > 0 || noExpiryNotifications)
			{
				sendMsg((!this.console ? ChatColor.GREEN : "") + "-----------------------------------------------------");
				sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks " 
								+ NotificationServices.getEventExpiryCleanCmd()  
								+ " - Removes Expired Knapsacks (&cSack Inv. Too!&6)");
			}
			else
			{
				sendMsg((!this.console ? ChatColor.BLACK : "") + "/ks " 
								+ NotificationServices.getEventExpiryCleanCmd() 
								+ " - Removes Expired Knapsacks (Sack Inv. Too!)");
			}

			// Inside this branch notifications are known to be on, so only the housekeeping task
			// decides whether a separator follows. In every other case the list -e hint is shown,
			// followed by a separator.
			if(!NotificationServices.getEventExpiryListOnce() && !noExpiryNotifications)
			{
				if(plugin.getPlayerHouseKeepingTask(this.actPlayer.getUniqueId().toString()) > 0 || noExpiryNotifications)
					sendMsg((!this.console ? ChatColor.GREEN : "") + "-----------------------------------------------------");
			}
			else
			{
				sendMsg((!this.console ? ChatColor.GOLD : "") + "/ks &alist -e (&7size&a)&6 to view expired Knapsacks");
				sendMsg((!this.console ? ChatColor.GREEN : "") + "-----------------------------------------------------");
			}
		}
		
		final boolean craft = plugin.hasPermission(this.actPlayer, Perms.CRAFT.getNode());
		final boolean fill = plugin.hasPermission(this.actPlayer, Perms.AUTO_FILL.getNode());
		final boolean playerInterface = plugin.hasPermission(this.actPlayer, Perms.INT_PLAYER_USE.getNode());
		final boolean playerInterfaceLink = plugin.hasPermission(this.actPlayer, Perms.INT_PLAYER_LINK.getNode());
		// A count of the player's links, printed in the link line below.
		final int totLinks = SackLinkMethods.instance.hasSackLinks(this.actPlayer);
		// Stays null when the player has no auto-fill string, and the status line then prints 0. A
		// string such as "3,7" splits into two entries and prints as (2).
		String[] totFills = null;
		String fills = SackData.instance.getPlayerAutoFills(this.actPlayer.getUniqueId().toString());

		if(fills != null && !fills.isEmpty())
			totFills = fills.split(",");

		sendMsg((!this.console ? ChatColor.DARK_RED : "") + "-----------------------------------------------------");
		sendMsg((!this.console ? ChatColor.DARK_AQUA + cmdsCrft + ChatColor.RED : "") + (craft ? "Yes" : "No"));
		sendMsg((!this.console ? ChatColor.DARK_AQUA + cmdsFill + ChatColor.RED : "") + (fill ? "Yes" : "No") 
				+ " &f- &3" + (fillState ? "Filling" : "&fNot&3 Filling")
				+ " &7(&f" + (totFills != null ? totFills.length : "0") + "&7)&3 Sacks");
		sendMsg((!this.console ? ChatColor.DARK_AQUA + cmdsEco + ChatColor.RED : "") + (playerInterface ? "Yes" : "No"));
		// This line needs INT_PLAYER_LINK itself, unlike the /ks int entry, which also accepts the
		// admin node.
		if(playerInterfaceLink)
		{
			// The first %c becomes white, %num becomes the count, and each later %c becomes dark
			// aqua. For example, a text "%cLinks: %num %csack" with 2 links gives "&fLinks: 2
			// &3sack" plus "s". The plural "s" is added for 0 and for 2 or more, but not for 1.
			sendMsg((!this.console 
					? ChatColor.DARK_AQUA + cmdsNumLinks.replaceFirst("%c", "&f").replace("%num", String.valueOf(totLinks)).replace("%c", "&3") 
					: "")
					+ (totLinks > 1 || totLinks == 0 ? "s" : ""));
		}
		sendMsg((!this.console ? ChatColor.DARK_RED : "") + "-----------------------------------------------------");
		sendMsg((!this.console ? ChatColor.DARK_PURPLE : "") + cmdsLegend);
		sendMsg((!this.console ? ChatColor.YELLOW : "") + "-----------------------------------------------------");

		return true;
	}

	/**
	 * Returns true after telling the sender they lack permsNode and, when sounds are enabled,
	 * playing NOPERMS to actPlayer. False lets the caller go on. The sender is cast to Player, so
	 * a player sender is expected.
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
	 * When true, the ChatColor prefixes are left off the lines sent.
	 */
	private boolean console;
	/**
	 * The player whose permissions, fill settings, links and tasks are read.
	 */
	private Player actPlayer;
}

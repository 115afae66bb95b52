/*
 * Handles the knapsack port command: OnCommand resets its per-call fields, works out from the
 * arguments whose knapsacks to inspect and which sack id, then either lists that owner's stashed
 * knapsacks or resolves one sack's stash record and acts on it. A stash record is a
 * comma-separated string: one or two fields mean the sack is held by a player or sits inside
 * another knapsack, and more than two mean a chest given as name, world, x, y, z. For a chest, the
 * port tries spots along x and then z around it, then a widening block search, before teleporting.
 * The helpers read state that OnCommand sets in fields, so they only make sense after it runs.
 */
package me.caltato.knapsacks.commands;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class Port extends CommandHandler {

	/**
	 * Set when the sender's name is CONSOLE; many branches skip player-only steps such as
	 * permission checks, distances and teleports.
	 */
	private boolean console;
	/**
	 * otherList means a name was given with no id (list mode), getLoc means -loc was given,
	 * portOther means an online other player is the one to teleport; safeMsg and toPlayerMsg come
	 * from config on every call.
	 */
	private boolean otherList, getLoc, portOther, safeMsg, toPlayerMsg;
	private boolean samePlayer;
	/**
	 * sackId holds the raw id argument and stashId the stored stash record; an empty string means
	 * not given or not stashed.
	 */
	private String sackId, uuid, stashId, sackOwner;
	private World stashWorld;
	
	/**
	 * Vague distance phrases returned by getDistance for players who lack the exact-distance
	 * permission.
	 */
	private String nearestMsg = " somwehere around here! ";
	
	private String nearMsg =    " nearby ";
	private String closeMsg =   " closeby ";
	private String nearbyMsg =  " somewhere nearby...";
	private String farMsg =     " far in the distance... ";
	private String veryFarMsg = " far away from here... ";
	
	/**
	 * Sack id to value map for the owner, replaced on each call; showStashedList walks its keys.
	 */
	private Map<Integer, String> knapsacks = new HashMap<>();
	private Player otherPlayer, actPlayer;
	
	public Port(Knapsacks plugin)
	{
		super(plugin);
	}
	
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception
	{
		// Per-call fields are reset here so nothing from an earlier call on this object carries
		// over into this one.
		this.sender = sender;
		console = false;
		samePlayer = false;
		getLoc = false;
		safeMsg = plugin.getConfig().getBoolean("Config.KnapsackStashing.PortSafeMessages");
		toPlayerMsg = plugin.getConfig().getBoolean("Config.KnapsackStashing.PortToPlayerMessage");
		otherList = false;
		portOther = false;
		otherPlayer = null;
		actPlayer = null;
		stashId = "";
		sackId = "";
		sackOwner = "";
		
		if(sender.getName().equalsIgnoreCase("CONSOLE"))
		{
			console = true;
		}else{
			player = (Player) sender;
			actPlayer = (Player) sender;
		}
		
		if(!console){
			//not console, and is a player
			if(isInvalid(sender, Perms.STASH_SACKS_PORT.getNode()))
			{
				return true;
			}
		}
	
		//display usage - too many arguments, or console gave no player
		if(args.length > 4 || (console && args.length == 1))
		{
			if(!console) showHelpMsg();
			return true;
		}
		
		// args[0] is the subcommand word, as the usage text shows, so a non-numeric args[1] is
		// taken as a player name; e.g. "/ks port Steve 3" gives [port, Steve, 3].
		if(args.length >= 2 && !Utils.isNumeric(args[1]))
		{
			//we probably have name as second arg
			uuid = SackData.instance.getSackOwnerUUID(args[1]);
			
			// A third argument means another player's sack, which needs the port-other node or the
			// wildcard node.
			if(args.length >= 3 && uuid!= null)
			{
				//a third argument means we're porting to a different player's sack
				if(!console && !plugin.hasPermission(actPlayer, Perms.STASH_SACK_PORT_OTHER.getNode()) && !plugin.hasPermission(actPlayer, "knapsacks.stash.port.*"))
				{
					sendMsg("&cYou don't have permission to port other players to stashed knapsacks!");
					return true;
				}
				
				//look up the other player by name
				otherPlayer = plugin.getServer().getPlayer(plugin.getUUID2(args[1]));
				
				//if it's for loc or id check
				if(args.length > 3)
				{
					// Here -loc is only looked for in the fourth slot, e.g. [port, Steve, 3,
					// -loc].
					if(args[3].equalsIgnoreCase("-loc"))
					{
						getLoc = true;
					}
				}
				
				//dont send them, just teleport if were not obtaining location
				if(otherPlayer != null && !getLoc)
				{
					// The other player is teleported only when online and no location was asked
					// for.
					portOther = true;
				}
				
				//if other player is null and we're not getting location, we can't go any further than this
				if(otherPlayer == null && !getLoc)
				{
					// Without -loc an offline target ends the command; with -loc the location can
					// still be shown.
					sendMsg((!console?"&c":"") + "Player is not online...");
					return true;
				}
			}
			
			//only a player name given: list that player's stashes
			if(args.length == 2)
			{
				// Name only, e.g. [port, Steve]: list that player's stashes instead of porting.
				otherList = true; //just check for a stash from a different player
			}
		}else{
			//we probably have id as second arg
			
			//if our second arg is the id we're checking for, check our owner as ourself
			if(args.length >= 1  && !console)
			{
				//lets get ourselves as the owner
				uuid = actPlayer.getUniqueId().toString();
			}
		}
		
		
		// uuid is null when the name lookup found no owner.
		if(uuid == null)
		{
			sendMsg((!console ? "&c":"") + "There was a problem with the arguments, or the player has no Knapsacks!");
			if(console){
				showUsageMsg(false);
			}
			return true;
		}

		sackOwner = SackData.instance.getSackOwnerName(uuid);
		knapsacks = SackData.instance.getKnapsackList(uuid, 0);
		
		if(!(knapsacks.size() > 0))
		{
			sendMsg(console?"Player has no Knapsacks!":"&cYou don't have any Knapsacks...");
			return true;
		}

		// Names are compared with colour codes stripped and case ignored; console is never the
		// same player. This changes wording such as "your" versus an owner's name.
		samePlayer = (!console?ChatColor.stripColor(sackOwner).equalsIgnoreCase(ChatColor.stripColor(actPlayer.getName())):false);
		
		// A bare [port] or a name-only call goes to the list.
		if(args.length != 1 && !otherList)
		{
			if(args.length >= 2)
			{
				// Id cases: [port, 3] gives "3"; [port, Steve, 3] gives args[2]; [port, 3, -loc]
				// gives "3" and sets getLoc; [port, Steve, 3, -loc] gives args[2] with getLoc
				// already set.
				if(args.length == 2 && Utils.isNumeric(args[1]))
				{
					sackId = args[1];
				}else if(args.length >= 3){
					if(!Utils.isNumeric(args[1]) || getLoc)
					{
						sackId = args[2];
					}else if(Utils.isNumeric(args[1])){
						sackId = args[1];
						if(args[2].equalsIgnoreCase("-loc"))
						{
							getLoc = true;
						}
					}
				}
				
				if(!sackId.isEmpty()){
					// args[2] is not checked for digits, so a non-numeric id raises
					// NumberFormatException out of OnCommand.
					stashId = SackData.instance.getKnapsackStashId(uuid, Integer.valueOf(sackId));
					
					if(!stashId.isEmpty())
					{
						// Runs the port or prints the location, depending on the flags set above.
						doPortPreprocess();
					}
				}
				
				if(!console && getLoc && !plugin.hasPermission(actPlayer, Perms.STASH_SACKS_PORT_LOC.getNode()) && !plugin.hasPermission(actPlayer, "knapsacks.stash.port.*"))
				{
					sendMsg("&cYou don't have permission to retrieve stashed Knapsack locations!");
					return true;
				}
				
				// Reached when no id was found or the sack has no stash record.
				if(sackId.isEmpty() || stashId.isEmpty())
				{
					sendMsg((!console ? "&c" : "") + "Knapsack is not stashed" + (portOther?" or is not valid for that player":""));
				}
			}else{
				showHelpMsg();
			}
		}else{
			showStashedList();
			if(!console) showUsageMsg(false);
		}
		
		return true;
	}
	
	private void showHelpMsg()
	{
		if(!console) sendMsg("&cInvalid for the [PORT] command");
		if(!console) sendMsg("&6/ks port with no arguments shows your stash list");
		showUsageMsg(false);
	}
	
	private void showUsageMsg(boolean strip)
	{
		if(!console)
		{
			sendMsg((strip?"&6":"&aUsage: ")+"&5/ks port (player) [id] -loc");
		}else{
			sendMsg("Usage: ks port [player] [id] - No [id] Shows players stash list");
		}
	}
	
	/**
	 * Builds a single message with one row per stashed sack, alternating colours, showing where
	 * each sack is and, for chests, how far away.
	 */
	private void showStashedList()
	{
		boolean hasStashes = false;
		// METRIC switches the distance unit from blocks to the names from getUom.
		boolean uomMetric = plugin.getConfig().getString("Config.KnapsackStashing.Uom").equalsIgnoreCase("METRIC");
		Location playerLoc = (!console?actPlayer.getLocation():null);
		String rowColor = "";
		String listFmt = "%s - %s\n";
		
		String stashChest = "in a Chest&2";
		String stashPlayer = "on &2";
		String stashSack = "in &2";
		String noStashes = "&cNo stashed knapsacks!";
		
		StringBuilder portList = new StringBuilder();
		String title = "&2"+(!console?(otherList?sackOwner+"'s ":"Your"):ChatColor.stripColor(sackOwner)+"'s") + " Stashed Knapsacks:\n";
		String footer = "&61 block = meter, 10+ = deca, 100+ = hecto, 1000+ = kilo\n";
		
		if(!console) portList.append("&6").append("-----------------------------------------------------").append("\n").append(title).append("\n").append("-----------------------------------------------------").append("\n");
		
		int row = 1;
		for(Iterator<Map.Entry<Integer, String>> i = knapsacks.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry<Integer, String> sacks = i.next();
			// row only advances for printed rows, so colours alternate among shown rows: row 1
			// gold, row 2 grey.
			rowColor = ((row % 2) == 0 ? "&7" : "&6");
					
			if(Knapsacks.debug)System.out.println("id: " + sacks.getKey() + ", sack: " + sacks.getValue());
					
			int sackId = sacks.getKey(),
					px=0,py=0,pz=0,x=0,y=0,z=0; 
			if(!console) {
				px = (int)playerLoc.getX();
				py = (int)playerLoc.getY();
				pz = (int)playerLoc.getZ();
			}
			String stId = SackData.instance.getKnapsackStashId(uuid, sackId);
			String[] s = stId.split(",");

			String stash = "";

			if(stId != null && !stId.isEmpty())
				hasStashes = true;

			// Chest record: s[0] is who stashed it, s[1] the world, s[2] to s[4] the block
			// coordinates.
			if(s.length > 2)
			{
				String uom = "";
				String whom = "";
				String dist = "";

				stash = rowColor + stashChest;

				x = Integer.valueOf(s[2]) - px;
				y = Integer.valueOf(s[3]) - py;
				z = Integer.valueOf(s[4]) - pz;
				// mtr is whatever calcStashLoc returns for these offsets; it is shown as a block
				// count.
				int mtr = SackMethods.instance.calcStashLoc(x, y, z);
				uom = "block";

				if(uomMetric) uom = getUom(mtr);

				// An "s" is added unless mtr is exactly 1; e.g. metric and 15 gives " 15
				// decameters", 1 gives " 1 meter", 0 gives " 0 meters".
				String meter = String.format(" %d %s%s", mtr, rowColor, uom) + (mtr <= 1 && mtr != 0?"":"s");

				if(!console)
				{
					// Without the distance node or wildcard the player gets a vague phrase instead
					// of the number.
					if(!plugin.hasPermission(actPlayer, Perms.STASH_SACKS_PORT_DISTANCE.getNode()) && !plugin.hasPermission(actPlayer, "knapsacks.stash.port.*"))
					{
						dist = getDistance(mtr);
					}else{
						dist = (!console?meter +" away":"");
					}
				}else{
					dist = "@(" + s[1] + "- x:" + s[2] + ",y:" + s[3] + ",z:" + s[4] + ")";
				}

				stash += dist;

				if(!console)
				{

					// Without the player node the stasher's name is hidden; on one's own sacks it
					// is left out.
					if(!plugin.hasPermission(actPlayer, Perms.STASH_SACK_PORT_PLAYER.getNode()) && !plugin.hasPermission(actPlayer, "knapsacks.stash.port.*"))
					{
						whom = rowColor + ", by a player";
					}else{
						if(!samePlayer) whom = rowColor+", by &2"+s[0];
					}
				}else{
					whom = "stashed by: " + s[0];
				}

				stash += whom;
			}else if(stId != null && !stId.isEmpty())
			{
				// One field: the sack is on that player's back; two fields: it is inside that
				// player's knapsack with id s[1].
				if(s.length == 1)
				{
					stash =  stashPlayer + s[0] + "'s back";
				}else if(s.length == 2){
					stash = stashSack + (samePlayer?"your ":s[0] + "'s ") + "Knapsack(~" + s[1] + ")";
				}
			}

			// Sacks with no stash record produce no row.
			if(!stash.isEmpty())
			{
				portList.append(String.format(rowColor+listFmt, SackData.instance.getSackName(uuid, sackId) + "(&7~"+sackId + rowColor+")", stash + rowColor));
				row++;
			}
		}
		
		if(hasStashes)
		{
			if(uomMetric && !console) portList.append("-----------------------------------------------------").append("\n").append(footer).append("-----------------------------------------------------").append("\n");
			
			if(console) portList.append("-----------------------------------------------------").append("\n").append(title).append("-----------------------------------------------------").append("\n");

			// Console output goes through Utils.parseColor; players get the raw colour codes.
			sendMsg((console?Utils.parseColor(portList.toString()):portList.toString()));
		}else{
			sendMsg((console?Utils.parseColor(noStashes):noStashes));
		}
	}
	
	/**
	 * The checks are separate ifs, so a later match overwrites an earlier one: 150 gives
	 * nearbyMsg, 2000 first matches farMsg and then becomes veryFarMsg.
	 */
	private String getDistance(int mtr)
	{
		String dist = "";
		if(mtr <= 1)
			dist = nearestMsg;
		if(mtr > 1 && mtr <= 10)
			dist = nearMsg;
		if(mtr > 10 && mtr <= 99)
			dist = closeMsg;
		if(mtr > 99 && mtr <= 200)
			dist = nearbyMsg;
		if(mtr > 200)
			dist = farMsg;
		if(mtr > 1500)
			dist = veryFarMsg;
		
		return dist;
	}
	
	/**
	 * Bands: up to 9 meter, 10 to 99 decameter, 100 to 999 hectometer, above that kilometer; zero
	 * and negatives give meter.
	 */
	private String getUom(int mtr)
	{
		String uom = "";
		if(mtr <= 9) uom = "meter";
		if(mtr > 9 && mtr <= 99) uom = "decameter";
		if(mtr > 99 && mtr <= 999) uom = "hectometer";
		if(mtr > 999) uom = "kilometer";
		
		return uom;
	}
	
	private void doPortPreprocess()
	{
		Player stashPlayer = null;
		if(stashId != null && !stashId.isEmpty())
		{

			String[] stash = stashId.split(",");

			// Sack held by a player and the sender porting themselves: go to the player named in
			// the first field.
			if(stash.length <= 2 && !portOther && !getLoc)
			{
				stashPlayer = plugin.getServer().getPlayer(plugin.getUUID2(stash[0]));
				
				if(stashPlayer == null)
				{
					sendMsg("&cStashing Player is not online...");
				}else{
					if(stashPlayer != null && actPlayer.isOnline() && stashPlayer.isOnline())
					{
						if(toPlayerMsg) sendMsg(stashPlayer, "&3" + ChatColor.stripColor(actPlayer.getName()) + " is here looking for a Knapsack thats not yours!");
						if(SoundEvents.areSoundsEnabled()){
							Sounds.instance.playSound(stashPlayer, SoundEvents.EventName.PORT_2PLAYER.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						}

						Location stashPlayerLoc = stashPlayer.getLocation();
						// Lowers z by 2 and teleports there without checking the blocks at that
						// spot.
						stashPlayerLoc.setZ(stashPlayerLoc.getZ() - 2);
						actPlayer.teleport(stashPlayerLoc, PlayerTeleportEvent.TeleportCause.COMMAND);
					}
				}
			}else if(stash.length > 2 || portOther){

				// The world is looked up by the name in the record's second field.
				stashWorld = plugin.getServer().getWorld(stash[1]);

				if(getLoc)
				{
					String msg = "";
					String loc = "@(" + "&7"+stash[1]+"- " + stash[2] + ", " + stash[3] + ", " + stash[4] + "&a)";
					if(samePlayer) msg = "&aKnapsack ";
					if(!samePlayer) msg = sackOwner + "'s knapsack(&7"+sackId+"&3 "; 

					msg += loc;

					if(console) msg = Utils.parseColor(msg);		

					sendMsg(msg);
				}else{
					// A named online player is sent when portOther is set; otherwise the sender,
					// which is null for console so nothing moves.
					if(portOther && otherPlayer.isOnline())
					{
						doPortToKnapsack(otherPlayer, stash);
					}else{
						if(actPlayer != null && actPlayer.isOnline())
						{
							doPortToKnapsack(actPlayer, stash);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Teleports pl to the chest stash, trying the close scan first and the wide search only if it
	 * finds nothing.
	 */
	private void doPortToKnapsack(Player pl, String[] stash)
	{
		Location stashLoc;

		int cX = Integer.valueOf(stash[2]);
		int cY = Integer.valueOf(stash[3]);
		int cZ = Integer.valueOf(stash[4]);

		//try the spots right around the stash first
		stashLoc = new Location(stashWorld, cX, cY, cZ, 2, 11);

		// The yaw and pitch set above are carried by the clone made for each candidate spot.
		stashLoc = scanForImmeadiateArea(stashLoc);
		if(stashLoc != null) 
		{
			pl.teleport(stashLoc, PlayerTeleportEvent.TeleportCause.COMMAND); 
			return;
		}else{
			//fall back to a wider search for an unobstructed area
			stashLoc = new Location(stashWorld, cX, cY, cZ-1, 2, 11);
			// The wide search starts one block toward negative z from the chest.
			stashLoc = scanForNonObstructedArea(stashLoc);
			if(stashLoc != null) pl.teleport(stashLoc, PlayerTeleportEvent.TeleportCause.COMMAND);
		}

		// Only reached with null when both searches failed.
		if(stashLoc == null && !console) sendMsg("&cThere was not a safe area to get you to that Knapsack.");
	}
	
	/**
	 * Tries x-1 to x+1 at the chest's y and z, then z-2 to z+2 at its x; the first free spot wins,
	 * else null.
	 */
	private Location scanForImmeadiateArea(Location location){

		Location areaLoc = null;
		boolean canPort = false;
		int x = (int) location.getX();
		int y = (int) location.getY();
		int z = (int) location.getZ();

		if(Knapsacks.debug) System.out.println("----- ImmeadiateAreaScanPort ----");

		//lets start from the center and come out from this y axis 
		//calc x axis first
		for(int xp = -1; xp<=1; xp++)
		{
			if(Knapsacks.debug) System.out.println("xp: " + xp + "(" + (x+xp) + ") , x: " + x + ", y: " + y + ", z: " + z);
			areaLoc = isVectorBlocked(location, (x+xp), y, z);
			if(areaLoc != null){
				canPort = true;
				break;
			}
		}   

		//no safe areas on the x axis, check the z axis
		if(!canPort)
		{
			if(Knapsacks.debug) System.out.println("-----------------------------------------------------");
			for(int zp = -2; zp<=2; zp++)
			{
				if(Knapsacks.debug) System.out.println("zp: " + zp + "(" + (z+zp) + ") , x: " + x + ", y: " + y + ", z: " + z);
				areaLoc = isVectorBlocked(location, x, y, (z+zp));
				if(areaLoc != null){
					canPort = true;
					break;
				}
			}   
		}

		if(Knapsacks.debug) System.out.println("----- ImmeadiateAreaScanPortExit ----");
		return (canPort ? areaLoc : null);
	}
	
	/**
	 * Returns the spot when it is passable and the block above is air, otherwise null, so a
	 * non-null result means the spot can be used.
	 */
	private Location isVectorBlocked(Location loc, int x, int y, int z)
	{
		Location ploc = loc.clone();
		ploc.setX(x);
		ploc.setY(y);
		ploc.setZ(z);
		if(!isInBlock(ploc))
		{
			if(ploc.getBlock().getRelative(BlockFace.UP).getType() == Material.AIR)
			{
				return ploc;
			}
		}
		return null;
	}
	
	/**
	 * Uses the start when free; otherwise scans a box of offsets with y outermost, from low to
	 * high. Upper bounds stay at 4 while lower bounds widen each pass, so cells from earlier
	 * passes are scanned again.
	 */
	private Location scanForNonObstructedArea(Location location){

		if(!isInBlock(location))
		{

			if(location.getBlock().getRelative(BlockFace.UP).getType() == Material.AIR)
			{
				// Only the ported other player is told; the sender gets no message on this path.
				if(portOther && otherPlayer.isOnline()) sendMsg(otherPlayer, "&2You were ported to a nearby stashed Knapsack");
				return location;
			}
		}

		Location portLoc = null;
		boolean canPort = false;
		int pass=0;
		int startX=-4, startY=-4, startZ=-3;

		if(safeMsg && !console) sendMsg("&2Port was obstructed. Searching for safe area...");

		//up to three passes, each one widening the search area
		for(; !canPort || pass > 1; pass++)
		{
			// Pass 0 covers y and x from -4 to 4 and z from -3 to 4; later passes start lower.
			for(int y=startY;y<=4;y++){
				for(int x=startX;x<=4;x++){
					for(int z=startZ;z<=4;z++){

						portLoc = location.clone();
						portLoc = portLoc.add(x,y,z);

						if(!isInBlock(portLoc)){
							if(portLoc.getBlock().getRelative(BlockFace.UP).getType() == Material.AIR)
							{
								if(safeMsg)
								{
									if(!console){
										sendMsg("&aYou have been ported to a safe area nearby...");
									}else{
										if(portOther && otherPlayer.isOnline()) sendMsg(otherPlayer, "&3Console ported you to a nearby stashed Knapsack");
									}
								}
								canPort = true;
								return portLoc;
							}
						}

					}
				}
			}

			// After pass 0 the bounds become -6, -6, -5; after pass 1 they become -8, -8, -6;
			// after pass 2 the loop breaks and null is returned.
			if(pass == 0)
			{
				startX=-6;
				startY=-6;
				startZ=-5;
			}else{
				if(pass != 1)
				{
					break;
				}
				if(safeMsg && !console) sendMsg("&2Alternate area was obstructed! Searching for safer area nearby...");
				startX=-8;
				startY=-8;
				startZ=-6;
			}
		}
		return (canPort ? portLoc : null);
	}
	
	/**
	 * Only air counts as free; lava and every other block count as blocked, so a spot qualifies
	 * only when it and the block above are air.
	 */
	private boolean isInBlock(Location location)
	{
		if(location.getBlock() == null) return false;
		//If the provided location is air block we can definitely go there
		if(location.getBlock().getType() == Material.AIR)
		{
			return false;
		}
		//If the provided position is lava were not going to port there either
		if(location.getBlock().getType() == Material.LAVA || location.getBlock().getType() == Material.STATIONARY_LAVA)
		{
			return true;
		}
		//any other block counts as obstructed
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if(!plugin.hasPermission((Player) sender, node))	{
			sendMsg("&cYou don't have permission for that!");
			if(SoundEvents.areSoundsEnabled()){
				Sounds.instance.playSound(actPlayer, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			}
			return true;
		}
		
		return false;
	}

}

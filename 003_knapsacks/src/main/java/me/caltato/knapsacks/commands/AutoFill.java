/*
 * Handles the knapsack auto-fill command: player-wide fill flags, adding, removing, re-ordering
 * and listing the fill chain, and per-sack flags and preferred fill items. OnCommand checks
 * permission and config, then picks a branch from the argument count and the shape of args[1]. The
 * chain is held in two static lists: fills, parsed from the stored comma string, and sacks, the
 * ids named in the command; mergeSacksIntoFills combines them and doFinalFills updates item lore,
 * saves the joined string through SackData and sets fill nodes through FillMethods. Per-sack
 * helpers read instance fields that must be set in order: uuid first, then sackId, knapsack,
 * owner, name and size, before getSackFlags or getSackAfpItems are called.
 */
package me.caltato.knapsacks.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.NotificationServices.NotificationServices;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.sacks.FillMethods;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sacks.SackSizes;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.system.FillNodes;
import me.caltato.knapsacks.utilities.Utils;

import net.milkbowl.vault.item.ItemInfo;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class AutoFill extends CommandHandler {

	/**
	 * Per-command working fields. uuid is the target player's UUID string, knapsack is the
	 * "Knapsack~<id>" key built from sackId, and existingFills is the stored comma-separated
	 * chain, such as "3,1,2".
	 */
	private String playerName, sackowner, sackname,	existingFills, uuid,
		knapsack,sackFlags, playerPrefs, sackAfpItems;
	/**
	 * maxFills comes from SackMethods.maxAutoFills; a value of 0 skips both limit checks in the
	 * add/remove branch.
	 */
	private int sackId, sackSize, maxFills;
	/**
	 * remove and reorder are reset at the start of OnCommand. console decides whether doFinalFills
	 * writes a summary line to the server log.
	 */
	private boolean remove,	console, reorder, hasFillsPerm, isOtherPlayer;
	
	public AutoFill(Knapsacks plugin) {
		super(plugin);
	}
	
	
	
	/**
	 * Static, so every AutoFill instance shares it. doClears(false) at the start of each command
	 * empties it before buildExistingFills reloads the stored chain. Its contents otherwise stay
	 * until the next doClears.
	 */
	private static ArrayList<String> fills = new ArrayList<String>();
	/**
	 * Ids taken from the current command that passed the remove and carrying checks. ADD, REMOVE
	 * and REMOVEALL are then applied from this list.
	 */
	private static ArrayList<String> sacks = new ArrayList<String>();
	
	
	/**
	 * 
	 * @param cs	the CommandSender issuing the command
	 * @param args	the String array of the command sent
	 */
	@Override
	protected Boolean OnCommand(CommandSender cs, String[] args) throws Exception {
		this.sender = cs;
		// The sender is cast to Player. Every message, permission check and sound below goes to
		// this player.
		player = (Player) cs;
		String cmd = null;
		// Read on every call, so a change to the notification setting applies from the next
		// command.
		console = NotificationServices.getNsAutoFillsConsoleEnabled();
		// Both flags are cleared here because the fields keep their values between calls on the
		// same instance.
		remove = false;
		reorder = false;	
		
		// isInvalid returns true when the permission is missing, after it has already sent the
		// message and played the sound.
		if (isInvalid(cs, Perms.AUTO_FILL.getNode())) return true;

		if (!plugin.getConfig().getBoolean("Config.AutoFill.Enabled")) {
			sendMsg(player, ChatColor.RED + "Auto-Filling Knapsacks is disabled on the Server!!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			doClears(true);
			return true;
		}

		// Help routing. "fill" and "fill help" show page 1. "fill help 3" shows page 3. "fill help
		// 9" or "fill help x" fall back to page 1.
		if (args.length == 1) { showFillsExtendedHelp(1); return true; }
		if (args.length == 2 && args[1].equalsIgnoreCase("HELP")) {	showFillsExtendedHelp(1); return true; }
		if (args.length > 2 && args.length <= 3 && args[1].equalsIgnoreCase("HELP")) {
			if (Utils.isNumeric(args[2])) {
				if (Integer.valueOf(args[2]) >= 1 && Integer.valueOf(args[2]) <= 4) {
					showFillsExtendedHelp(Integer.valueOf(args[2]));
					return true;
				}
			}
			showFillsExtendedHelp(1);
			return true;
		}
		
		
		// LIST with a name targets another player. If getUUID2 returns null, the toString call
		// throws a NullPointerException, which is reported as an unknown player.
		if ((args.length == 3) && (args[1].equalsIgnoreCase("LIST") || (args[1].equalsIgnoreCase("L"))) 
				&& (args[2] != null)) {
			try {
				setStrUUID(plugin.getUUID2(args[2]).toString());
				setOtherPlayer(true);
			}
			catch (NullPointerException e) { 
				sendMsg(ChatColor.DARK_RED + args[2] + " is not a valid Player! Check your spelling?");
				if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true; 
			}
		}
		else {
			// Every other form targets the sender's own UUID.
			setStrUUID(player.getUniqueId().toString());
			setOtherPlayer(false);
		}

		// Stops when the target UUID has no sack-owner record; noSacksToFill sends the message
		// itself.
		if (noSacksToFill()) return true;

		// playerName is used only in the list heading when listing another player.
		setPlayerName(SackData.instance.getSackOwnerName(getStrUUID()).toLowerCase());

		// hasFillsPerm is later passed to setFillPlayerNodes on removeall and when global filling
		// is turned off.
		setHasPermission(plugin.hasPermission(player, Perms.AUTO_FILL.getNode()));  // hasFillPerm
		setMaxFills(SackMethods.instance.maxAutoFills());
		// Order matters here: both lists are cleared, then the stored chain string is loaded, then
		// it is split into fills.
		doClears(false);
		setExistingFills();   // existingFills:  current auto-fill list
		buildExistingFills();


		// A lone argument containing "-", or flagsclear, selects the player-wide flags rather than a sack.
		if ((args.length > 1) && (args.length <= 2) && (args[1].contains("-") || args[1].equalsIgnoreCase("flagsclear"))) { //xFlags changes
			// Player-wide flags need their own permission in addition to AUTO_FILL.
			if (isInvalid(cs, Perms.AUTO_FILL_PLAYER_FLAGS.getNode())) { doClears(true); return true; }

			// The change is applied unless one of the checks below sets toggle to false.
			Boolean toggle = true; // sets turn global auto-fill on/off
			String oldFlags = getPlayerPreferences();  //playerPrefs:  current state of auto-fill
			String flags = "";
			cmd = args[1].toLowerCase(); // -t/-o:toggle, -nomsgs, -allmsgs

			switch (cmd) {
				case "-f":
				case "-flags":
					sendMsg(player, listPlayerPreferences());
					break;

				case "flagsclear": // clears global auto-fill flags
					flags = "";
					setPlayerPreferences(flags);
					sendMsg(player, "&aGlobal Auto-Fill Preferences Cleared! Defaulting to ON!");
					break;

				case "-t":  //toggle auto-fill on/off
				case "-o": 
				case "-nomsg": // set No Msgs for Auto-Fills
				case "-allmsg": // set All Msgs for Auto-Fills
					// Because the cases fall through, this holding check also governs -nomsg and
					// -allmsg. When the FILLING_ON node is not set, the change goes ahead only if
					// isPlayerHoldingFillChain is true.
					if (!FillMethods.instance.getFillPlayerNode(player, FillNodes.FILLING_ON.getNode()))
						toggle = FillMethods.instance.isPlayerHoldingFillChain(player); // if On, turn off, if Off & holding, turn On

					// Creative mode always blocks the change, even after the holding check above
					// has passed.
					if (player.getGameMode() == GameMode.CREATIVE) {
						toggle = false;
						sendMsg(player, "&cAuto-Fills Not allowed in Creative Mode!");
					}

					if (toggle) {
						// parseOption derives the new flag string from the stored one. For
						// example, "-on,-nomsg" with -t becomes "-off,-nomsg".
						// setPlayerPreferences then saves it and updates the fill nodes.
						flags = parseOption(cmd, oldFlags, null, null);
						sendMsg(player, "&aGlobal Auto-Fill Preferences Updated...");
						setPlayerPreferences(flags);
						sendMsg(player, listPlayerPreferences());
					}
					break;

				default:
					showFillsExtendedHelp(4);
					break;
			}
		} // xFlags change
	/*****************************************************************************************
	 ******************************************************************************************
	 * 
	 *				FILL <ADD,LIST,REMOVE> 
	 * 
	 *****************************************************************************************
	 *****************************************************************************************/
		else if ((args.length > 1) && (args.length <= 3) && Utils.isChar(args[1]) && !args[1].matches("[+-]")) {
	/* Knapsack fill add/rem/list/clear */		
			cmd = args[1].toUpperCase(); // ADD, LIST, DEF, REMOVE

			// cmd is upper-cased. contains("REMOVE") covers both REMOVE and REMOVEALL.
			if (cmd.contains("REMOVE")) { // includes removeall
				// Removing needs a non-empty stored chain. hasExistingFills sends the message when
				// the chain is empty.
				if (!hasExistingFills()) // no auto-fills at all
					return true;	 
				remove = true; // set remove flag
			}
			else if (cmd.contains("LIST") || cmd.equalsIgnoreCase("L")) {
				if (Knapsacks.debug) System.out.println("player: " +ChatColor.stripColor(player.getName())+ ", fills.size = " +fills.size());
				// Listing another player's chain needs LIST_OTHER. Listing your own, including
				// with your own name, does not reach this check's deny path.
				if ((args.length == 3) && (args[2] != null) && getOtherPlayer() && !plugin.hasPermission(player, Perms.LIST_OTHER.getNode())) {
					sendMsg(ChatColor.DARK_RED + "You do not have permission to list other players Fills!");
					if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					doClears(true);
					return true;
				}
				// fills already holds the target's chain from buildExistingFills, so the list
				// reflects the stored data.
				sendMsg(player, getFillsList()); // list current fills
				doClears(true);
				return true;	
			}
			else if (cmd.contains("DEF") || cmd.equalsIgnoreCase("D")) {
				// DEF lists the default fill-first behaviour per sack size; it does not touch the
				// chain.
				sendMsg(player, listDefaultFillMethods());
				return true;	
			} 			
			else if (!cmd.equalsIgnoreCase("ADD"))
			{ showFillsExtendedHelp(1); return true; } // has to be ADD or REMOVE by this point
			
			// For ADD with an id list, isValidSackEntries returns true when any entry is not a
			// numeric id of an existing sack of the sender, and the command then stops.
			if (!remove && ((args.length == 3))) {
				if (isValidSackEntries(args[2])) { doClears(false); return true; }
				if (args[2].contains(" ") && !(args[2].contains(","))) { 
					showFillsExtendedHelp(1); return true; }
			}
			
	/*****************************************************************************************
	 * 
	 * Add/remove knapsack(s) as auto-fills
	 * 
	 */

			String[] tmp = null;
			// REMOVEALL takes its ids from the stored chain. Every other command needs the comma
			// list in args[2], for example "3,1,2".
			if (!cmd.equalsIgnoreCase("REMOVEALL")) {
				if (args.length > 2) tmp = args[2].split(",");
				else { showFillsExtendedHelp(1); return true; }
			}
			else
				tmp = getExistingFills().split(","); //removeall
			// Each id is screened. A remove of an id not in the chain is reported and skipped. An
			// add of a sack that is not being carried is reported and skipped. A remove does not
			// require the sack to be carried.
			for (String id : tmp) {

				if (remove && !doesFillExist(id)) {
					sendMsg(player, ChatColor.GOLD + "&9[&7Knapsack~" + id + "&9] is not an Auto-Fill. Ignoring!");
				}
				else {
					// A local that shadows the knapsack field; it is used only for the holding
					// check.
					String knapsack = new StringBuilder().append("Knapsack~").append(id).toString();
					ItemStack isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));

					if (isHolding == null && !remove)
						sendMsg(player, ChatColor.GOLD + "&aNot carrying [&7Knapsack~" + id + "&a]." 
								+ ((sacks.size() > 1) ? " Skipping..." : ""));
					else {
	/* this handles re-ordering the fill-chain */			
						if (doesFillExist(id) && !remove && !reorder) // if in array && not removing && not reordering
							reorder = true;
						sacks.add(id); // array added (reorder - adds in case actual re-ordering chain)
					}
				}
			}

			// On a re-order the chain is emptied, so mergeSacksIntoFills rebuilds it in the order
			// given. For example, chain 1,2,3 with "add 3,1,2" becomes 3,1,2. The new chain holds
			// only the listed ids that passed the carrying check.
			if ((cmd.contains("ADD")) && reorder) {
				fills.clear(); // fills list (reorder)
				sendMsg(player, "&cAttempting to Re-Order your Fill-Chain...");
			}

	/*****************************************************************************************
	 * 
	 * check if player would have too many Auto-fills
	 */
			if (getMaxFills() == 0) {}
			else if (reorder && (sacks.size() > getMaxFills())) { // max fills with reorder
				sendMsg(player, ChatColor.GOLD + "Too many fills while trying to re-order...");
				sendMsg(player, ChatColor.GOLD + "You can have&5 " + (getMaxFills() - fills.size()) + "&6 auto-fill" + ((getMaxFills() - fills.size() > 1) ? "s" : ""));
				if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				return true;
			}

			else if (!cmd.contains("REMOVE") && ((fills.size() + sacks.size()) > getMaxFills()) && !reorder) {
				sendMsg(player, ChatColor.GOLD + "You have &5" + fills.size() + "&6 Auto-Fill" + ((fills.size() > 1) ? "s" : "") + " set-up");
				sendMsg(player, ChatColor.GOLD + "You can add&5 " + (getMaxFills() - fills.size()) + "&6 more auto-fill" + ((getMaxFills() - fills.size() > 1) ? "s" : ""));
				if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				if (cmd.equalsIgnoreCase("ADD"))
					for (String id : sacks) { setSackId(Integer.valueOf(id)); setKnapsack(getSackId()); checkSetFillSackState(); } // set default sack flags
				return true;
			}

			if (!cmd.contains("LIST") || !cmd.contains("DEF") || !cmd.equalsIgnoreCase("D")) {
				// Applies ADD, REMOVE or REMOVEALL from sacks onto fills. Only after this does
				// fills hold the intended new chain.
				mergeSacksIntoFills(cmd);

				// For ADD, nothing is saved if no id passed the checks or the chain ended up
				// empty.
				if (!cmd.contains("REMOVE")) {
					if(sacks.size() <= 0) { doClears(true); return true; }
					if(fills.size() <= 0) { doClears(true); return true; }
				}
				doFinalFills(cmd);
			}
		// FILL ADD / REMOVE / LIST 
		}
		
	/*****************************************************************************************
	 ******************************************************************************************
	 * 
	 *				knapsackID <option>'s
	 * 
	 *****************************************************************************************
	 *****************************************************************************************/
		else if ((args.length > 2) && (args.length <= 4) && Utils.isNumeric(args[1])) { 
			// A numeric args[1] is a sack id, as in "/ks fill 3 -t" or "/ks fill 3 add
			// stone,dirt".
			setSackId(Integer.valueOf(args[1])); 

			// Checked against the sender's own sacks; isValidSackEntries returns true when the id
			// is not one of them.
			if (isValidSackEntries(String.valueOf(sackId))) {
				doClears(true);
				return true;
			}
			
			// Per-sack options apply only to sacks already in the loaded chain.
			if (!doesFillExist(String.valueOf(sackId))) { 
				sendMsg(player, "&aKnapsack~" + sackId + " is not in your Fill-Chain!"); 
				doClears(true);
				return true; 
			} 

			// These setters must run before the flag and item getters below, because those getters
			// read through getKnapsack and getStrUUID.
			setKnapsack(getSackId());
			setSackowner();
			setSackname();
			setSackSize(uuid, knapsack);

			String oldFlags = getSackFlags(); //flags
			String existing = getSackAfpItems(); // afpItems
			String newEntry = "";
			String flags = "";
			String items = "";
			boolean multi = false;

			// The optional fourth argument is the item list, lower-cased before validation.
			if (args.length == 4)
				newEntry = args[3].toLowerCase();

			cmd = args[2].toLowerCase(); // -f/-t/-o/-first/-nomsg/-allmsg , partialItemName
			switch (cmd) {
				case "add": 
				case "rem": 
					if (isInvalid(cs, Perms.AUTO_FILL_PREFERRED.getNode())) { doClears(true); return true; }
					// multi only changes the wording of the no-match message; "stone,dirt" splits
					// into two entries, so it counts as several.
					multi = (newEntry.split(",").length > 1);
					// FillMethods.validateSackAfpItems merges the new entries into the existing
					// list or removes them from it. A null or empty result is treated as no match,
					// and nothing is saved.
					items = parseOption(cmd, null, existing, newEntry); // use validateItems method
					if((items == null) || items.isEmpty()) {
						sendMsg(player, new StringBuilder().append("&cCould not match entr")
							.append(multi ? "ies" : "y").append(" (&a").append(newEntry).append("&c) to an item...").toString());	
							if(multi)
								sendMsg(player, "&aTry entering each item seperately to find the mis-match!");
					}
					else {
						setSackAfpItems(items);
						sendMsg(player, new StringBuilder().append("&aKnapsack~").append(sackId).append("'s preferred fill items updated...").toString());
						sendMsg(player, listSackPreferredItems());
						// Adding items also normalises the sack flags, which turns the sack's
						// filling on.
						if (cmd.contains("add")) checkSetFillSackState(); // set default sack flags
					}
				
					break;


				case "clear": 
					if (isInvalid(cs, Perms.AUTO_FILL_PREFERRED.getNode())) { doClears(true); return true; }
					// "CLEAR_ITEMS" is a marker that saveSackAfpItems turns into an empty string
					// before storing it.
					setSackAfpItems("CLEAR_ITEMS");
					sendMsg(player, new StringBuilder().append("&aKnapsack~").append(sackId).append("'s preferred fill items cleared!").toString());
					break;

				case "-f":
				case "-flags": 
					if (isInvalid(cs, Perms.AUTO_FILL_SACK_FLAGS.getNode())) { doClears(true); return true; }
					sendMsg(player, listSackFlags());
					break;

				case "flagsclear": 
					if (isInvalid(cs, Perms.AUTO_FILL_SACK_FLAGS.getNode())) { doClears(true); return true; }
					setSackFlags("");
					sendMsg(player, new StringBuilder().append("&aKnapsack~").append(sackId).append("'s filling flags cleared!").toString());
					break;
			
				case "list": 
				case "l": 
					sendMsg(player, listSackPreferredItems());
					sendMsg(player, listSackFlags());
					break;

				case "-t":
				case "-o": 
				case "-first": 
				case "-nomsg":
				case "-allmsg": 
					if (isInvalid(cs, Perms.AUTO_FILL_SACK_FLAGS.getNode())) { doClears(true); return true; }
					// Only a non-empty result from parseOption is saved; otherwise no change is
					// stored and no message is sent.
					flags = parseOption(cmd, oldFlags, null, null);
					if ((flags != null) && !flags.isEmpty()) {
						setSackFlags(flags);
						sendMsg(player, new StringBuilder().append("&aKnapsack~").append(sackId).append("'s filling flags updated...").toString());
						sendMsg(player, listSackFlags());
						// After any sack flag change, the player's FILL_FIRST node is reset to
						// false.
						FillMethods.instance.setFillPlayerNode(player, FillNodes.FILL_FIRST.getNode(), false); // clear fill first node
					}
					break;
				
				default:
					showFillsExtendedHelp(2);
					break;
			}
		}

	/*****************************************************************************************
	 ******************************************************************************************
	 * 
	 *				invalid arguments
	 * 
	 *****************************************************************************************
	 *****************************************************************************************/
		else {
			if (args.length > 1) sendMsg(player, ChatColor.RED + "\n      Not valid for the [FILL] command!\n");
			showFillsExtendedHelp(2);
		}
		// Clears only the two lists. The per-sack fields keep their values until the next command
		// sets them.
		doClears(false);
		return true;
	} // AF onCommand()


	/**
	 * Returns true as soon as an entry is not numeric or does not name an existing sack of the
	 * sender, and stops at the first such entry. For example, "2,x,5" stops at "x" and 5 is never
	 * checked.
	 */
	private boolean isValidSackEntries(String sacks) {
		String[] entries = sacks.split(",");
		boolean invalid = false;
		for (String sk : entries) { 
			if (!Utils.isNumeric(sk)) {
				invalid = true;
				sendMsg("\n&aKnapsack~" + sk + " is not a valid Knapsack!\n&cNothing has been added to your Fill Chain!");
				break;
			}
			// Integer.valueOf normalises the id, so "03" is looked up as "Knapsack~3". The check
			// uses the sender's UUID, not the uuid field.
			if(!SackData.instance.knapsackExist(player.getUniqueId().toString(), new StringBuilder().append("Knapsack~").append(Integer.valueOf(sk)).toString())) {
				invalid = true;
				sendMsg("\n&aKnapsack~" + sk + " is not a valid Knapsack!\n&cNothing has been added to your Fill Chain!");
				break;
			}
		}
		if (invalid && SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(player, SoundEvents.EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		return invalid;
	}

	
	
	/**
	 * Sends the generalised help message to the Player
	 */
	private void showFillsExtendedHelp(int page) {
		// Pages 2 to 4 are shown only with their matching permission. Without it, only the
		// separators and the footer appear. The INVALIDCMD sound plays on every help display.
		boolean hasSackFlagsPerm = false, hasPreferredPerm = false, hasPlayerFlagsPerm = false;

		if (plugin.hasPermission(this.player, Perms.AUTO_FILL_SACK_FLAGS.getNode()))     hasSackFlagsPerm   = true;
		if (plugin.hasPermission(this.player, Perms.AUTO_FILL_PREFERRED.getNode()))  hasPreferredPerm   = true;
		if (plugin.hasPermission(this.player, Perms.AUTO_FILL_PLAYER_FLAGS.getNode()))     hasPlayerFlagsPerm   = true;
		
		if (page == 1) {
			sendMsg(this.player, ChatColor.GREEN 	+ "--------------- G E N E R A L -----------------------");
			sendMsg(this.player, ChatColor.GOLD  	+ "/ks fill add [id,id,id] - Add fill [id] to fills");
			sendMsg(this.player, ChatColor.GOLD  	+ "/ks fill remove [id,id,id] - Remove [id] from fills");
			sendMsg(this.player, ChatColor.GOLD  	+ "/ks fill removeall - Remove all fills in chain");
			sendMsg(this.player, ChatColor.GOLD  	+ "/ks fill l &7or&6 list (&7player&e) - Show Fill-Chain List");
			sendMsg(this.player, ChatColor.GOLD  	+ "/ks fill d &7or&6 def - Default Fill-First Methods");
		}
		
		// The separator is printed for any of the three permissions, whichever page was asked for.
		if ((hasSackFlagsPerm) || (hasPreferredPerm) || (hasPlayerFlagsPerm))
			sendMsg(this.player, ChatColor.GREEN 	+ "-----------------------------------------------------");


		if (hasSackFlagsPerm && (page == 2)) {
			extendedHelpPageTwo();
			if (hasPreferredPerm || hasPlayerFlagsPerm)
				sendMsg(this.player, ChatColor.GREEN 	+ "-----------------------------------------------------");
		}

		if (hasPreferredPerm && (page == 3)) {
			extendedHelpPageThree();
			if (hasPlayerFlagsPerm)
				sendMsg(this.player, ChatColor.GREEN 	+ "-----------------------------------------------------");
		}		

		if ( hasPlayerFlagsPerm && (page == 4)) {
			extendedHelpPageFour();
		}
		
		// Page 1 gets the id-entry tips; every other page gets the item-entry tips.
		if (page == 1) {
			sendMsg(this.player, ChatColor.LIGHT_PURPLE + "Enter Knapsack Id's seperated by commas & no spaces");
			sendMsg(this.player, ChatColor.YELLOW + "Re-order your Fill-Chain with ' /ks fill add [new order] '");
		}
		else {
			sendMsg(this.player, ChatColor.YELLOW + "Enter Item Names or Item Ids & Flags seperated by commas");
			sendMsg(this.player, ChatColor.YELLOW + "Sacks removed from Fill-Chains keep Flags prev. set!");
		}
		sendMsg(this.player, ChatColor.RED + "/ks item [name, id or short name] - Item Lookup Utility");
		sendMsg(this.player, ChatColor.GREEN 	+ "-----------------------------------------------------");
		sendMsg(this.player, ChatColor.YELLOW + "/ks fill help # - Show Fills Help Page (1-4)");
		sendMsg(this.player, ChatColor.YELLOW + cmdsHelp);
		sendMsg(this.player, ChatColor.GREEN 	+ "-----------------------------------------------------");

		if (SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(this.player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	}

	private void extendedHelpPageTwo()	{

		sendMsg(this.player, ChatColor.GREEN + "\n-------- S A C K  L E V E L  C O N T R O L ------------");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] -o &7or&5 -t - Toggle Knapsack[id] on/off");	
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] -first - Fill Knapsack[id] first");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] -nomsg - Toggle Knapsack[id] Transfer Msgs");	
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] -allmsg - Toggle All Knapsack[id] Fill Msgs");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] l &7or&5 list - List Knapsack[id] Preferred Items");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] -f &7or&5 -flags - Show Knapsack[id] flags");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill [id] flagsclear - Clear Knapsack[id] Flags");
	}

	private void extendedHelpPageThree() {

		sendMsg(this.player, ChatColor.GREEN + "\n---------- P R E F E R R E D  I T E M S -------------");
		sendMsg(this.player, ChatColor.GOLD + "/ks fill [id] add [item,..] - Add Items to Fill [id]");	
		sendMsg(this.player, ChatColor.GOLD + "/ks fill [id] rem [item,..] - Remove Items from Fill [id]");
		sendMsg(this.player, ChatColor.GOLD + "/ks fill [id] clear  - Clear Knapsack[id] Preferred Items");
	}

	private void extendedHelpPageFour() {

		sendMsg(this.player, ChatColor.GREEN + "\n------- G L O B A L  F I L L  S E T T I N G S -------");
		// The label offers the opposite of the current state: "On" is shown when
		// getPlayerAutoFillState reports filling is off.
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill -o &7or&5 -t - Toggle Auto-Fills "+ ((!getPlayerAutoFillState()) ? "&6On" : "&aOff"));	
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill -nomsg  - Toggle Transfer Global Filling Msgs");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill -allmsg - Toggle All Global Filling Msgs");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill -f &7or&5 -flags - Show Auto Fill Global Flags");
		sendMsg(this.player, ChatColor.LIGHT_PURPLE + "/ks fill flagsclear - Clear Global Flags");
		sendMsg(this.player, ChatColor.GREEN + "-----------------------------------------------------");
	}


	/**
	 * 
	 * @param cmd  The command option to be parsed
	 * @param oldFlags  The existing Auto-Fill Flags (except Item list)
	 * @param oldItems   The existing Auto-Fill Item list
	 * @param newItems	The additional items to be added/removed
	 * 
	 * @return  String   The modified Auto-Fill option(s)/Item list, empty for an unknown option
	 */
	private String parseOption(String cmd, String oldFlags, String oldItems, String newItems) {
		// Each flag option toggles by String.contains and String.replace over the whole comma
		// string. add and rem delegate to FillMethods. An unknown cmd leaves setting as "", so ""
		// is returned.
		String setting = "";
		
		switch (cmd) {
		case "-t":
		case "-o":
			// Global on/off: "" becomes "-on", "-on,-nomsg" becomes "-off,-nomsg", and "-nomsg"
			// becomes "-nomsg,-on".
			if(oldFlags.isEmpty())
				setting = "-on";       // no setting before
			else {
				if(oldFlags.contains("-on"))			// was on, set off 
					setting = oldFlags.replace("-on", "-off");	// Auto-Fill is Off
				else if(oldFlags.contains("-off"))					// was off, set on
					setting = oldFlags.replace("-off", "-on");	// Auto-Fill is On
				else if(!oldFlags.contains("-on"))			// neither! add on at end of list
					setting = oldFlags + ",-on";
			}
			break;

		// -nomsg and -allmsg exclude each other. With "-on,-allmsg", -nomsg gives "-on,-nomsg".
		// With "-on,-nomsg", it gives "-on,", which the trimming below turns into "-on".
		case "-nomsg":
			if(oldFlags.isEmpty())
				setting = "-nomsg";  // no setting before
			else {
				if(oldFlags.contains("-allmsg"))			// replace allmsg with nomsg
					setting = oldFlags.replace("-allmsg", "-nomsg");
				else if(oldFlags.contains("-nomsg"))			// toggle nomsg off
					setting = oldFlags.replace("-nomsg", "");
				else if(!oldFlags.contains("-nomsg"))			// neither! add nomsg at end of list
					setting = oldFlags + ",-nomsg";
			}
			break;

		case "-allmsg":
			if(oldFlags.isEmpty())		
				setting = "-allmsg";    // no setting before
			else {
				if(oldFlags.contains("-nomsg"))				// replace nomsg with allmsg
					setting = oldFlags.replace("-nomsg", "-allmsg");
				else if(oldFlags.contains("-allmsg"))			// toggle allmsg off
					setting = oldFlags.replace("-allmsg", "");
				else if(!oldFlags.contains("-allmsg"))			// neither! add allmsg at end of list
					setting = oldFlags + ",-allmsg";
			}
			break;
			
		// -first is a plain toggle: it is added at the end when absent and removed when present.
		case "-first":
			if(oldFlags.isEmpty())		
				setting = "-first";    // no setting before
			else {
				if(oldFlags.contains("-first"))				// toggle off
					setting = oldFlags.replace("-first", "");
				else if(!oldFlags.contains("-first"))			// not present! add at end of list
					setting = oldFlags + ",-first";
			}
			break;		
		case "add":
			setting = FillMethods.instance.validateSackAfpItems(player, newItems, oldItems, true); // add items
			break;

		case "rem":
			setting = FillMethods.instance.validateSackAfpItems(player, newItems, oldItems, false); // remove items
			break;
		}
		// Removes all spaces, then trims one leading and one trailing comma left by a removal. For
		// example, ",-on" becomes "-on". A doubled comma in the middle is not touched.
		setting = setting.replaceAll(" ", "");
		if (setting.startsWith(","))
			setting = setting.substring(1, setting.length());
		if (setting.endsWith(","))
			setting = setting.substring(0, setting.length() - 1);
		
		return setting;
	}

	/**
	 * Reads the items through the uuid and knapsack fields, so those must already name the sack.
	 * An empty list is shown as ANY, and commas become coloured separators.
	 */
	private String listSackPreferredItems() {
		StringBuilder msg = new StringBuilder();
		
		msg.append("&2Items auto-filling into &aKnapsack~")
		   .append(sackId).append("\n");
		
		String afp = SackData.instance.getPlayerAutoFillPreferredItems(uuid, knapsack);
			msg.append("&2\u2550\u00bb&6 ")
						.append((afp.isEmpty() ? "&3-- ANY --" : afp)
						.replace(",", "&9, &6"));

		return msg.toString();
	}
	
	/**
	 * Reads the preferences fresh through getPlayerPreferences, which also refreshes the
	 * playerPrefs field.
	 */
	private String listPlayerPreferences() {
		StringBuilder msg = new StringBuilder();
		
		msg.append("&2Auto-Fill Global Preferences")
		   .append("\n");
		
			msg.append("&2\u2550\u00bb&6 ")
						.append(getPlayerPreferences().replace(",", "&9, &6"));

		return msg.toString();
	}
	
	/**
	 * getSackFlags re-reads the stored flags, so the list shows what was just saved.
	 */
	private String listSackFlags() {
		StringBuilder msg = new StringBuilder();

		msg.append("&2Auto-filling flags for &aKnapsack~")
		   .append(sackId).append("\n");
		
		msg.append("&2\u2550\u00bb&6 ").append(getSackFlags().replace(",", "&9, &6"));
		
		return msg.toString();
	}
	
	private boolean noSacksToFill() {
		
		// Looks up the current uuid, so setStrUUID must already have run.
		if (!SackData.instance.sackOwnerUUIDExist(getStrUUID())) {
			
			String msg = (getOtherPlayer() ? "Player does not have any Knapsacks for filling" : "You do not have any Knapsacks for Auto-Filling!!");
			sendMsg(player, ChatColor.RED + msg);	
			return true;
		}
		return false;
	}
	// Build array of current fills (transfer from " , " txt)
	public void buildExistingFills() {
		// "".split(",") yields one empty element, so the isEmpty check leaves fills empty when
		// there is no stored chain. Entries are appended to fills without clearing it first, so
		// the caller clears it beforehand.
		String[] existing = getExistingFills().split(",");	
		if(existing.length >= 1)
			for (String e : existing)
				if(!e.isEmpty())
					fills.add(e);		// array method (existing fills)			
	}
				
	private boolean hasExistingFills() {
		// Returns false when the chain is empty, and reports this to the player before returning.
		if ((getExistingFills().isEmpty()) || (getExistingFills() == null)) {
			String msg = (getOtherPlayer() ? "Player does not have any Auto-Fills!" : "You don't have any Auto-Fills set-up!");
			sendMsg(player, ChatColor.RED + msg);
			if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return false;
		}		
		return true;
	}
	
	/** 
	 * add remove (array method) or reorder (array method) or re-add (array) added existing fills
	 * 
	 *  removal of fill proceeds as expected
	 *  addition skips fills already in the chain unless re-ordering
	 *  
	 */

	private void mergeSacksIntoFills(String cmd) {
		// REMOVE drops each id from fills. ADD appends ids that are not in the stored string, or
		// every id on a re-order, but only sacks that exist for uuid. Any other cmd (REMOVEALL)
		// empties fills. For example, a stored "1,2" with "add 4" gives 1,2,4.
		for (String id : sacks) {
			if(cmd.equalsIgnoreCase("REMOVE"))
				fills.remove(id); 		// array method 
			else if(cmd.equalsIgnoreCase("ADD")) {
				if(reorder || (!Arrays.asList(getExistingFills().split(",")).contains(id) && !reorder)) { // add non-duplicates or re-order
					if(SackData.instance.knapsackExist(uuid, new StringBuilder().append("Knapsack~").append(id).toString())) // valid sacks only
						fills.add(id);  // array (fills)		
					else {
						sendMsg(player, ChatColor.RED + "Knapsack~" + id + " is not a valid Knapsack!");						
						if (SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
					}
				}	
			}
			else
				fills.clear(); // remove "all" (array method fills)
		}
	}
	
	/**
	 * For ADD, every sack in the new chain is revisited. For REMOVE and REMOVEALL, only the ids
	 * named are revisited. A copy is iterated rather than the shared list.
	 */
	private void doFinalFills(String cmd) throws Exception {

		ArrayList<String> tmp = new ArrayList<String>(cmd.equalsIgnoreCase("ADD") ? fills : sacks);
	// loop through fills or sacks (to remove some from fill list) and check sack for Fill changes
		for (String id : tmp) { 
			// Loads the per-sack fields for this id in the order loreSackUpdater and
			// checkSetFillSackState read them.
			setSackId(Integer.valueOf(id));
			setKnapsack(getSackId());
			setSackSize(uuid, knapsack);
			setSackname();
			setSackowner();
			// Flags and items are cleaned up or defaulted only when the sack is carried and its
			// lore owner matches, because only then does loreSackUpdater return true.
			if (loreSackUpdater(cmd, id)) {
				if (cmd.equalsIgnoreCase("REMOVE")) {
					// A removed sack loses its flag, item, preferred and inventory-full entries in
					// FillMethods; the SackData records are not touched here.
					FillMethods.instance.removeFillSackFlags(player, id); //flags
					FillMethods.instance.removeFillSackItems(player, id); // preferred items
					FillMethods.instance.removeFillSacksPreferred(player, id);
					FillMethods.instance.removeFillSacksInvFull(player, id);					
				}
				else if (!cmd.equalsIgnoreCase("REMOVEALL"))
					checkSetFillSackState(); // set default sack flags
			}
		}
		// When the first chain is created from an empty one and "-on" is missing, global filling
		// is turned on. parseOption("-t", "") returns "-on", which replaces any stored
		// preferences, including "-off".
		if ((fills.size() > 0) && existingFills.isEmpty() && !getPlayerPreferences().contains("-on")){
			String prefs = parseOption("-t", "", null, null);// turn global filling on
			setPlayerPreferences(prefs);
		}
		// The stored chain becomes "" after REMOVEALL or when the chain ended up empty; otherwise
		// it is the joined list, such as "3,1,2".
		SackData.instance.setPlayerAutoFills(uuid, (cmd.equalsIgnoreCase("REMOVEALL") ? "" : (fills.size() > 0) ? getCompiledFills(fills) : ""));
		FillMethods.instance.setFillPlayerNode(player, FillNodes.HAS_FILLS.getNode(), ((fills.size() > 0) ? true : false));
		// After removeall, the player fill nodes are reset and the system fill nodes are removed.
		// Otherwise they are re-checked against the new state.
		if (cmd.equalsIgnoreCase("REMOVEALL")) { // removeall nodes cleanup
			FillMethods.instance.setFillPlayerNodes(player, getHasPermission(), false, false, false, false); // set hasperms, fillfirst, fillms
			FillMethods.instance.removePlayerSystemFillNodes(player, uuid);
		}
		else
			FillMethods.instance.checkSetPlayerSystemFillNodes(player);
		
		sendMsg(player, resultMsg(cmd));
		sendMsg(player, new StringBuilder().append("\n").append(getFillsList()).toString());

		if (SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(player, SoundEvents.EventName.OPENOTHER.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		
		// Builds one log line. For example, adding 4 to "1,2" gives "[Knapsacks]: <name> added
		// (Knapsack: 4) to Fill-Chain -- New Fill-Chain: (Knapsacks: 1,2,4)".
		if (console) {
			StringBuilder msg = new StringBuilder();
			String existing = getExistingFills();
			String entries = getCompiledFills(sacks);
			String cur = getCompiledFills(fills);

			msg.append("[Knapsacks]:").append(" ").append(ChatColor.stripColor(player.getName())).append(" ");

			if (remove && !cmd.contains("REMOVEALL"))
				msg.append("removed (Knapsack: ").append(entries).append(")");

			if (reorder)
				msg.append("re-ordered fill-chain (from:").append(existing).append(") ");

			if (cmd.equalsIgnoreCase("ADD") && !reorder)
				msg.append("added (Knapsack: ").append(entries).append(") to Fill-Chain");
			if (cmd.equalsIgnoreCase("REMOVEALL"))
				msg.append("removed (.all.)");
			msg.append(" -- New Fill-Chain: (Knapsacks: ");
			if(cmd.equalsIgnoreCase("REMOVEALL"))
				msg.append(" - EMPTY - ");
			else
				msg.append(cur).append(")");
			Knapsacks.logger.log(Level.INFO, String.format("%s", msg.toString())); 
		}
	}


	/**
	 * The lists are always cleared. With all=true, the sack, target and flag strings are also
	 * reset. remove, reorder, maxFills, sackowner and sackname are not reset here.
	 */
	private void doClears(boolean all) {

		fills.clear();
		sacks.clear();
		if (all) {
			sackId = 0;
			uuid = "";
			knapsack = "";
			sackFlags = "";
			playerPrefs = "";
			existingFills = "";
			isOtherPlayer = false;
		}
	}


	/**
	 * Checks the in-memory fills list, not the stored string, so it reflects any re-order clearing
	 * already done in this command.
	 */
	private boolean doesFillExist(String id) {
		// check for existing fill
		if (fills.contains(id))
			return true;
		return false;
	}
	
	
	/**
	 * Returns true only after rewriting the lore of the carried sack whose second lore line, with
	 * colours stripped, matches the owner name. A sack that is not carried produces a skip message
	 * and returns false.
	 */
	private boolean loreSackUpdater(String cmd, String id) {
		ItemMeta meta;
		ArrayList<String> lore;
		ItemStack isHolding =	SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
		int size = getSackSize();
		
		if (isHolding != null) {
			// Validate
			if (ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(getSackowner())) {
				// The lore is rebuilt from scratch: the key, then the owner, then an optional
				// SHARED tag, then the AUTO-FILL tag, which is added only on a non-remove command
				// when the chain is non-empty.
				meta = isHolding.getItemMeta();
				lore = new ArrayList<String>();
				meta.setDisplayName(getSackname());
				lore.clear();
				lore.add(getKnapsack());
				lore.add(ChatColor.YELLOW + getSackowner());
				if(SackData.instance.getKnapsackHasShares(getStrUUID(), getSackId()))
					lore.add(ChatColor.DARK_PURPLE + "            -SHARED-");
				if(!cmd.contains("REMOVE") && (fills.size() > 0))
					lore.add(ChatColor.DARK_PURPLE + "         -AUTO-FILL-");
				meta.setLore(lore);
				isHolding.setItemMeta(meta);
				return true;
			}
		}
		else
			sendMsg(player, ChatColor.RED + "Skipping Knapsack(" + id + " of size: " + size + ") not on your back!");
		return false;
	}
	
	/**
	 * The count is the stored chain size for REMOVEALL, the named ids for REMOVE, and the new
	 * chain size otherwise. The singular "Fill" is used only when both sacks and fills hold
	 * exactly one entry.
	 */
	private String resultMsg(String cmd) {
		StringBuilder msg = new StringBuilder();
		
		msg.append(ChatColor.GREEN);
		msg.append(new StringBuilder().append("(&f")
				.append((cmd.equalsIgnoreCase("REMOVEALL") ? getExistingFills().split(",").length : (cmd.equalsIgnoreCase("REMOVE") ? sacks.size() : fills.size())))
				.append("&2) Fill").toString());
		msg.append((cmd.equalsIgnoreCase("REMOVEALL") ? "s " : (((sacks.size() <= 1) && (sacks.size() != 0)) ? ((fills.size() <= 1) && (fills.size() != 0)) ? " " : "s " : "s ")));
		msg.append((remove ? "removed" : (reorder ? "reordered" : "added")));
		// The remaining capacity is shown only when a maximum is set. For example, a maximum of 5
		// with a chain of 3 gives "You can add 2 more Knapsacks"; after removeall, the full
		// maximum is shown.
		if(getMaxFills() != 0)
			msg.append(ChatColor.GOLD + "\nYou can add&5 " + ((cmd.equalsIgnoreCase("REMOVEALL") ? getMaxFills() : (getMaxFills() - fills.size()))) + "&6 more Knapsack").
			append((cmd.equalsIgnoreCase("REMOVEALL") ? "s" : ((getMaxFills() - fills.size()) > 1 ? "s" : " ")) + " to your Auto-Fills.");
		
		return msg.toString();
	}
	

	
	/**
	 * Joins the trimmed non-empty entries with commas, deciding each comma by position against the
	 * list size. For example, ["3","1","2"] gives "3,1,2".
	 */
	private String getCompiledFills(ArrayList<String> fillList) {	

		String ids = "";
		int i = 1;
		for (Object j : fillList.toArray()) {
			if (!((String) j).isEmpty()) {
				ids += ((String) j).trim(); // remove extra whitespaces
				if (i < fillList.size()) ids += ",";
			}
			i++;
		}
		return ids;
	}


	private String getFillsList() {	
	/**
	 *	count and display fills	including per knapsack settings
	 *  
	 */
		if (Knapsacks.debug)
			System.out.println("af_getFillsList:  pl: " + player.getUniqueId().toString() + ", plN: " + getPlayerName() + ", other: " + getOtherPlayer());
		
		StringBuilder list = new StringBuilder();
		if (Knapsacks.debug)
			System.out.println("player: " +ChatColor.stripColor(player.getName())+ ", fills.size = " +fills.size());
		// The heading shows chain size over maximum, and adds "NOT" when the global preferences
		// contain "-off". The per-sack lines follow, then a usage footer.
		if (fills.size() > 0) {
			String off = (getPlayerPreferences().contains("-off") ? "&cNOT " : "");

			list.append((getOtherPlayer() ? new StringBuilder().append("&e").append(getPlayerName()).append("&2 is ").toString() : "&2You are ")).append(off).
				append(new StringBuilder().append("&2Auto-Filling items into &7(").append(fills.size()).append("/").append(getMaxFills()).
						append(")&2 Knapsack").append(((fills.size() > 0) ? "s" : "")).append(": \n").toString()).append("&2\u2550\u00bb&6 ");
			getSackInfoForFill(list);
			list.append("&7-----------------------------------------------------").append("\n").
			append("&aUse: '&5/ks fill&a' - global&5/&asack flags &7-&a'&5/ks fill help #&a' - fill help\n").
			append("&cEnter full or partial item names with no spaces\n").
			append("&aHelp with names/ids? Use: &5/ks item [name,id or partial name]\n").
			append("&7-----------------------------------------------------").append("\n");
		}
		else 
			list.append((getOtherPlayer() ? "&5Player does not have any Auto-Fills!" : "&5You don't have any Auto-Fills set-up!"));
		return list.toString();
	}

	
	/**
	 * For each id in the chain, loads that sack's fields and appends a status line and a filter
	 * line. The marker between sacks is added only before the next sack, not after the last one.
	 */
	private void getSackInfoForFill(StringBuilder list) {
		int x, i = 0;

		boolean afp, sackGlobalFillFirst;
		String afpItems, on, off, filtered, full, forceFF;
		
		for (String sack : fills)	{

			setSackId(Integer.valueOf(sack));
			setKnapsack(getSackId());
			setSackowner();
			setSackname();
			setSackSize(uuid, knapsack);
			
			on = " &aOn&6, filling";
			off = " &cNot&6 filling";
			filtered = " &afiltered ";
			full = " &awhen full";
			forceFF = "&cis forced first";
			
			afpItems = getSackAfpItems();
			// afp is true when the sack has any preferred items.
			afp = ((!afpItems.isEmpty()) && (afpItems != null));
			
			sackGlobalFillFirst = plugin.sackAutoFillFirst(String.valueOf(getSackSize()));
			list.append(ChatColor.GOLD).append("(").append(ChatColor.GRAY).append(getSackId()).append(ChatColor.GOLD).
				 append(")&7-&6").append(getSackname());

			list.append(" &7-&6 Fill is:").append(ChatColor.GOLD);
			// Empty stored flags count as fill-first, so such a sack takes the fill-first path.
			// For example, flags "-on" with no filter and no size default give "On, filling when
			// full", while "-on,-first" with a filter gives "On, filling filtered first".
			if ((!getSackAutoFillFirstState()) && !sackGlobalFillFirst) {						// fill-first off for the sack and by default
				
				if (getSackAutoFillState()) 
					list.append(on).append(afp ? filtered : full);
				else
					list.append(off);
			}
			else {																				// fill-first on for the sack or by default
				
				if (getSackAutoFillState())
					list.append(on).append(afp ? filtered : " ").append(sackGlobalFillFirst ? forceFF : "&afirst");
				else 
					list.append(off);
			}

			list.append("\n");
			list.append("&7-Filter&8:-&6\u00bb&7 ");
			x = 1;
			
			// Each entry is looked up through Vault's Items.itemByName, and unmatched entries are
			// skipped. A numeric "id" or "id:data" entry is shown with the item name; a name entry
			// is shown with its id and subtype.
			for (String item : afpItems.split(",")) {
				@SuppressWarnings("deprecation")
				ItemInfo itm = Items.itemByName(item);
				if (itm != null) {
					if ((item.matches("\\d+:\\d+")) || (item.matches("\\d+")))
						list.append(itm.name).append("(&8").append(item).append("&7)");
					else
						list.append(item).append("(&3").append(itm.getId()).append(":").append(itm.subTypeId).append("&7)");
					// The separator test counts every split entry, including unmatched ones, so
					// the comma decision follows the raw list positions.
					if (x < afpItems.split(",").length) list.append("&9, &7");
					x++;
				}
			}
				
			list.append("\n");
			i++;
			if (i < fills.size()) 
				list.append("&2\u2550\u00bb&6 ");			
		}
	}
	
	private String listDefaultFillMethods() {
		StringBuilder msg = new StringBuilder();
		int min = SackSizes.Sizes.MIN_SIZE.getENumSize();
		int max = SackSizes.Sizes.MAX_SIZE.getENumSize();


		msg.append(ChatColor.RED + "-----------------------------------------------------")
		   .append("&2Default Knapsack Filling Methods").append("\n");

		// One line per sack size, from MIN_SIZE to MAX_SIZE in steps of ROW_SLOTS. The name comes
		// from the config key "Knapsacks.<enum name>.Name", and sackAutoFillFirst decides whether
		// the sack or the player is filled first.
		for(int size = min; size <= max; size = size + SackSizes.Sizes.ROW_SLOTS.getENumSize()) {
			String sackName = plugin.getConfig().getString(new StringBuilder().
					append("Knapsacks.").append(SackItems.getEnumSackName(String.valueOf(size))).append(".Name").toString());
					
			boolean defFF = plugin.sackAutoFillFirst(String.valueOf(size));
		
			msg.append("&2&2\u2550\u00bb&6 ").append(sackName).append(" (&7size: &9").
			append(size).append("&6) fills to &9").append(((defFF) ? "Knapsack" : "The Player")).
			append("&6 first").append("\n");
		}
		msg.append(ChatColor.WHITE + "-----------------------------------------------------")
	    .append("&aIf default is '&9to player&a', you can over-ride w/Sack Flag(-first)").append("\n")
	    .append(ChatColor.RED + "-----------------------------------------------------");
		return msg.toString();
	}

	
	private void setStrUUID(String playerUUID) { uuid = playerUUID; }
	
	/**
	 * The parameter is not used; the field comes from a fresh permission check on the current
	 * player.
	 */
	private void setHasPermission(boolean enabled) { hasFillsPerm = plugin.hasPermission(player, Perms.AUTO_FILL.getNode());	}
	
	private void setExistingFills() { 	existingFills = SackData.instance.getPlayerAutoFills(getStrUUID()); }
	
	/**
	 * Builds the storage key, so id 7 gives "Knapsack~7".
	 */
	private void setKnapsack(int id) { knapsack = new StringBuilder().append("Knapsack~").append(id).toString(); }
	
	private void setSackId(int id) { sackId = id; }
	
	private void setSackSize(String uuid, String knapsack) { sackSize = SackData.instance.getKnapsackSize(uuid, knapsack); }
	
	private void setSackowner() { sackowner = SackData.instance.getSackOwnerName(getStrUUID()); }
	
	private void setSackname() { sackname = SackData.instance.getSackName(getStrUUID(), getSackId()); }

	/**
	 * Setting the flags also saves them at once to SackData and FillMethods.
	 */
	private void setSackFlags(String flags) { sackFlags = flags; saveSackFlags(); }

	private void setSackAfpItems(String items) { sackAfpItems = items; saveSackAfpItems(); }

	private void setMaxFills(int maxAutoFills) { this.maxFills = maxAutoFills; }

	private void setPlayerName(String name) { this.playerName = name; }

	/**
	 * Stores true when the target is a player named in the LIST command, despite the parameter
	 * name.
	 */
	private void setOtherPlayer(boolean samePlayer) { this.isOtherPlayer = samePlayer; }

	/**
	 * An empty preference string is stored as "-on", so clearing the flags leaves filling on.
	 */
	private void setPlayerPreferences(String prefs) { this.playerPrefs = (prefs.isEmpty() ? "-on" : prefs); savePlayerPreferences(); }

	private void saveSackFlags() { 
		SackData.instance.setPlayerSackAutoFillFlags(uuid, knapsack, sackFlags, Integer.valueOf(sackId)); 
		FillMethods.instance.setFillSackFlags(player, String.valueOf(sackId) , sackFlags);  // sack flags
	}

	private void saveSackAfpItems() {
		// Turns the clear marker into an empty list before it is stored.
		if (sackAfpItems.contains("CLEAR_ITEMS"))
			sackAfpItems = "";
		SackData.instance.setPlayerAutoFillPreferredItems(uuid, knapsack, sackAfpItems, Integer.valueOf(sackId));
		FillMethods.instance.setFillSackItems(player, String.valueOf(sackId) , sackAfpItems); // sack preferred items
	}

	/**
	 * Saves the preferences first, so the checkPlayerPref call below re-reads the value just
	 * stored when setting FILLING_ON. The STORING node is always cleared. "-off" also resets the
	 * player nodes and removes the system fill nodes.
	 */
	private void savePlayerPreferences() {
		 SackData.instance.setPlayerAutoFillPreferences(getStrUUID(), playerPrefs); 
		// add/remove fill nodes on/off
			
			if(playerPrefs.isEmpty() || playerPrefs.contains("-on"))		// set on
				FillMethods.instance.checkSetPlayerSystemFillNodes(player);
			
			FillMethods.instance.setFillPlayerNode(player, FillNodes.FILLING_ON.getNode(), checkPlayerPref("GLOBAL"));
			FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false); // clear auto-store node

			if (playerPrefs.contains("-off")) { 
				FillMethods.instance.setFillPlayerNodes(player, getHasPermission(), false, false, false, false); // set hasperms, fillfirst, fillms
				FillMethods.instance.removePlayerSystemFillNodes(player, uuid);
			}
	}
	
	private boolean getPlayerAutoFillState() {
		String state = SackData.instance.getPlayerAutoFillPreferences(getStrUUID()); 
		// No stored preferences counts as filling on.
		if ((state == null) || state.isEmpty())
			return true;				// default to on if not defined
		return state.contains("-on"); 		// check if filling is on
	}
	
	private boolean getSackAutoFillFirstState() {
		String state = SackData.instance.getPlayerSackAutoFillFlags(getStrUUID(), getKnapsack()); 
		// Empty sack flags count as fill-first; getSackInfoForFill relies on this.
		if ((state == null) || state.isEmpty())
			return true;				// default to on if not defined
		return state.contains("-first"); // check if filling first
	}		

	private boolean getSackAutoFillState() {
		String state = SackData.instance.getPlayerSackAutoFillFlags(getStrUUID(), getKnapsack()); 
		if ((state == null) || state.isEmpty())
			return true;				// default to on if not defined
		return state.contains("-on"); // check if filling is on
	}



	/**
	 * Rebuilds the sack flags as "-on" plus any of -first, -nomsg and -allmsg already present, so
	 * any stored "-off" is dropped. For example, "-off,-nomsg" becomes "-on,-nomsg", and this is
	 * saved immediately.
	 */
	public void checkSetFillSackState() { 

		String newFlags = getSackFlags();
		boolean firstFlag = newFlags.contains("-first");
		boolean nomsgFlag = newFlags.contains("-nomsg");
		boolean allmsgFlag = newFlags.contains("-allmsg");
		newFlags = "-on"; // if sack flag exists, it should be on
		if (firstFlag)
			newFlags += ",-first";
		if (nomsgFlag)
			newFlags += ",-nomsg";
		if (allmsgFlag)
			newFlags += ",-allmsg";
		setSackFlags(newFlags);	
	}
	
	/**
	 *  get the auto-fill flags of the current knapsack
	 */
	public String getSackFlags() {
		// Re-reads from SackData on every call and overwrites the field; a null or empty result is
		// returned as "".
		this.sackFlags = SackData.instance.getPlayerSackAutoFillFlags(getStrUUID(), getKnapsack());
		if (Knapsacks.debug) System.out.println("getSackFillFlags: uuid: " + uuid + ", knapsack: " + knapsack + ", flags: " + sackFlags);
		return ((this.sackFlags != null) && (!this.sackFlags.isEmpty()) ? this.sackFlags : "");
	}

	/**
	 *  get the auto-fill filter (preferred fill items) of the current knapsack
	 */
	public String getSackAfpItems() {
		// Like getSackFlags, this refreshes the field from storage and never returns null.
		this.sackAfpItems = SackData.instance.getPlayerAutoFillPreferredItems(getStrUUID(), getKnapsack());
		if (Knapsacks.debug) System.out.println("getSackAfpItems: uuid: " + uuid + ", knapsack: " + knapsack + ", afpItems: " + sackAfpItems);
		return ((this.sackAfpItems != null) && (!this.sackAfpItems.isEmpty()) ? this.sackAfpItems : "");
	}
	
	/**
	 *  get the global auto-fill preferences (playerPrefs) of the player
	 */
	private String getPlayerPreferences() {
		// Always re-reads the target's stored preferences, so callers see changes saved earlier in
		// the same command.
		this.playerPrefs = SackData.instance.getPlayerAutoFillPreferences(getStrUUID());
		if (Knapsacks.debug) System.out.println("getPlayerFillPrefs: uuid: " + uuid + ", prefs: " + playerPrefs);
		return ((this.playerPrefs != null) && (!this.playerPrefs.isEmpty()) ? this.playerPrefs : "");
	}
	
	private String getStrUUID() { return uuid; }

	private boolean getHasPermission() { return this.hasFillsPerm; }
	
	private Integer getSackId() { return this.sackId; }
	
	private Integer getSackSize() { return this.sackSize; } 
	
	private String getKnapsack() { return this.knapsack; } 
	
	private String getSackowner() { return this.sackowner; }
	
	private String getSackname() { return this.sackname; }
	
	private String getExistingFills() { return this.existingFills; } 
	
	private int getMaxFills() { return this.maxFills; } 

	private String getPlayerName() { return this.playerName; }

	private boolean getOtherPlayer() { return this.isOtherPlayer; }

	public boolean checkPlayerPref(String scope) {
		/**
		 *   scope: GLOBAL|SACK
		 */
		if (scope.equalsIgnoreCase("GLOBAL"))
			return getPlayerPreferences().contains("-on"); // global -on option
		else if (scope.equalsIgnoreCase("SACK"))
			return getSackFlags().contains("-on"); // sack -on flag
		return false;
	}

	/**
	 * 
	 * @param cs the CommandSender to validate for rights
	 * @param node PermissionNode as a String
	 * 
	 * @return True if the CommandSender does NOT have rights
	 */
	@Override
	protected Boolean isInvalid(CommandSender cs, String node) {
		// Returns false when permitted. On denial, it sends the message, plays the NOPERMS sound
		// and returns true, so callers only need to return.
		if (plugin.hasPermission((Player) cs, node)) return false;
		else {
			sendMsg("&cYou don't have permission to use &7that &cAuto-Fill feature!");
			if(SoundEvents.areSoundsEnabled()) Sounds.instance.playSound(player, SoundEvents.EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
	}

}

/*
 * Handles the player's /ks fill command in three forms: account-wide fill flags, adding or
 * removing Knapsacks in the Auto-Fill chain, and per-sack flags and preferred items. Each command
 * first loads the stored chain, a comma list of sack ids, into the shared fills list, then
 * collects the ids named in this command into sacks. It then writes flags, items, chain and item
 * lore back through SackData and FillMethods. Most state lives in static fields set by setters and
 * read by static getters, so the player uuid and sack key must be set before any getter runs.
 * doClears empties that state between commands.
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
import me.caltato.knapsacks.sacks.FillNodes;
import me.caltato.knapsacks.sacks.SackData;
import me.caltato.knapsacks.sacks.SackItems;
import me.caltato.knapsacks.sacks.SackMethods;
import me.caltato.knapsacks.sounds.SoundEvents;
import me.caltato.knapsacks.sounds.SoundEvents.EventName;
import me.caltato.knapsacks.sounds.Sounds;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Every branch of OnCommand sends its result to the player as chat messages, and its return value
 * is always true.
 */
public class AutoFill extends CommandHandler {
	private String sackowner;
	private String sackname;
	/**
	 * These static fields are shared by every instance and by the static helpers. getSackFlags and
	 * getSackAfpItems read storage through whatever uuid and knapsack hold at the time of the
	 * call.
	 */
	private static String sackAfpItems;
	private static String existingFills;
	private static String uuid;
	private static String knapsack;
	private static String sackFlags;
	private static String playerPrefs;
	private static int sackId;
	/**
	 * sackSize, sackowner and sackname are refreshed through their setters for each sack that is
	 * processed.
	 */
	private int sackSize;
	/**
	 * A value of 0 turns off every limit check and hides the "you can add" text.
	 */
	private int maxFills;
	/**
	 * Set only on the REMOVE or REMOVEALL path. It chooses "removed" or "added" in the result and
	 * log text.
	 */
	private boolean remove;
	private boolean console;

	public AutoFill(Knapsacks plugin) {
		super(plugin);
	}
	/**
	 * Copied from Knapsacks.debug when the class loads, and copied again at the start of each
	 * command.
	 */
	public static boolean debug = Knapsacks.debug;
	/**
	 * Ids in the player's current chain, built from the stored comma string. buildExistingFills
	 * appends to this list, so it must be cleared before it is rebuilt.
	 */
	private static ArrayList<String> fills = new ArrayList<>();
	/**
	 * Ids from the current command that passed the ownership and inventory checks, so they will be
	 * added or removed.
	 */
	private static ArrayList<String> sacks = new ArrayList<>();

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		this.player = (Player) sender;
		// The setting that controls console logging of chain changes is read again on every
		// command.
		console = NotificationServices.getNsAutoFillsConsoleEnabled();
		remove = false;
		debug = Knapsacks.debug;
		String cmd = null;

		// The basic Auto-Fill permission is checked before any other, and each sub-feature checks
		// its own node later.
		if(isInvalid(sender, Perms.AUTO_FILL.getNode()))
			return true;
		// When the server config turns Auto-Fill off, every shared field is reset, so nothing from
		// an earlier command stays behind.
		if (!plugin.getConfig().getBoolean("Config.AutoFill.Enabled")) {
			sendMsg(player, ChatColor.RED+"Server forbids Auto-Filling into Knapsacks!!");
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			doClears(true);
			return true;
		}
		// only perform counting and process on the matching uuid's
		setStrUUID(player.getUniqueId().toString());
		// The command stops here when the player owns no Knapsacks at all, before any list is
		// built.
		if(noSacksToFill()) return true;
		// Order matters here. The lists are emptied first, then the stored chain is read, then it
		// is split into fills. Without the clear, ids from an earlier command would be appended a
		// second time.
		doClears(false);
		setExistingFills();
		buildExistingFills();
		// Read once for each command. Later checks treat 0 as unlimited.
		maxFills = SackMethods.instance.maxAutoFills();
		//**************************************************************************************************
		//  G L O B A L  P L A Y E R  F I L L  C M D S; SELF RETURNING FUNCTIONS
		//**************************************************************************************************
		// /ks fill flags or -/+flag
		if(args.length > 1 && args.length <= 2 && args[1].contains("-")) {
			// Changing flags for the whole account needs its own permission on top of the basic
			// one.
			if(isInvalid(sender, Perms.AUTO_FILL_PLAYER_FLAGS.getNode())) {
				doClears(true);
				return true;
			}
			/*
			 * valid options: -flags OR
			 *                -flagsclear OR
			 *                -tog   OR
			 *                -nomsg OR
			 *                -allmsg
			 */
			String oldFlags = getPlayerPreferences();
			String flags = "";
			// The option is lowercased, so "-TOG" and "-tog" are the same case.
			cmd = args[1].toLowerCase();
			optionCmd:
				switch(cmd) {
				case "-flags":
					sendMsg(player, listPlayerPreferences());
					break;
				case "-flagsclear":
					flags = "";
					// setPlayerPreferences stores an empty string as "-on", which is why this
					// message says it defaults to ON.
					setPlayerPreferences(flags);
					sendMsg(player, "&aGlobal Auto-Fill Preferences Cleared! Defaulting to ON!");
					break;
				case "-allmsg":
				case "-nomsg":
				case "-tog":
					// cmd is also passed as newFlags, but the flag cases of parseOption only read
					// cmd and oldFlags. For example, old "-on,-nomsg" with -tog becomes
					// "-off,-nomsg".
					flags = parseOption(cmd, oldFlags, cmd, null, null);
					sendMsg(player, "&aGlobal Auto-Fill Preferences Updated...");
					setPlayerPreferences(flags);
					sendMsg(player, listPlayerPreferences());
					break;
				default:
					showFillsExtendedHelp();
					break optionCmd;
				}
		}
		//**************************************************************************************************
		//  G L O B A L  P L A Y E R  F I L L  C M D S; NON-SELF RETURNING FUNCTIONS
		//**************************************************************************************************
		// /ks fill add OR remove OR removeall OR list [id,id,id]
		else if(args.length > 1 && args.length <= 3 && Utils.isChar(args[1]) && !args[1].contains("-")) {
			String[] tmp = null;
			String[] parts = null;
			// Words are matched with contains after uppercasing, so "removeall" takes the REMOVE
			// path and sets remove, and then is told apart from REMOVE by equalsIgnoreCase further
			// down.
			cmd = args[1].toUpperCase();
			if(cmd.contains("REMOVE")) {
				// Removing from an empty chain only shows a message and plays a sound.
				if(!hasExistingFills())
					return true;
				remove = true;
			}
			else if(cmd.contains("LIST")) {
				if(Knapsacks.debug)
					System.out.println("player: " + ChatColor.stripColor(player.getName()) + ", fills.size = " + fills.size());

				sendMsg(player, getFillsList());
				return true;
			}
			else if(cmd.contains("ADD"));
			else {
				showFillsExtendedHelp();
				return true;
			}
			// validate the ids given on add
			if(!remove && args.length == 3) {
				// An add with an id list checks first that every id is a Knapsack the player owns.
				// One bad id stops the whole command.
				if(inValidSackEntries(args[2])) {
					doClears(false);
					return true;
				}
				else if(args[2].contains(" ") && !args[2].contains(",")) {
					showFillsExtendedHelp();
					return true;
				}
			}
			// Only REMOVEALL takes its ids from the stored chain. Every other word needs a list in
			// args[2]. For example, "1, 2,3" becomes "1","2","3" once the spaces are removed.
			if(!cmd.equalsIgnoreCase("REMOVEALL")) {
				if(args.length < 3) {
					showFillsExtendedHelp();
					return true;
				}
				tmp = args[2].replaceAll(" ","").split(",");
			}
			else
				tmp = getExistingFills().split(",");
			parts = tmp;
			// An id that passes the exists/not-exists test for its command must still be in the
			// player's inventory. This holds for removals as well as additions.
			for(String id: parts) {
				//Message error and ignore any sacks already existing in fills array on ADD command;
				//Message error and ignore any sacks not in fills array on Remove command;
				if(doesFillExist(id)  && !remove)
					sendMsg(player, ChatColor.GOLD + "Auto-Fill Sack exists...ignoring &9[&7Knapsack~" + id + "&9]");
				else if(!doesFillExist(id) && remove)
					sendMsg(player, ChatColor.GOLD + "&9[&7Knapsack~" + id + "&9] is not an Auto-Fill. Ignoring!");
				// Check for Sacks in inventory on ADD command to fills array;
				else {
					// This local variable hides the static knapsack field for this one inventory
					// lookup.
					String knapsack = "Knapsack~"+id;
					ItemStack isHolding = SackItems.isHolding(knapsack, player, ChatColor.stripColor(player.getName()));
					if(isHolding != null)
						sacks.add(id);
					else
						sendMsg(player, ChatColor.GOLD + "&aYou have to be carrying it [&7Knapsack~" + id + "&a]." + (sacks.size() > 1 ? "Skipping..." : ""));
				}
			}

			// Only additions are limited. For example, with maxFills 5, 4 existing fills and 2 new
			// ids, 6 > 5, so the player is told one more can be added and nothing is saved.
			if(maxFills != 0 && !cmd.contains("REMOVE") && (fills.size() + sacks.size()) > maxFills) {
				sendMsg(player, ChatColor.GOLD + "You have &5" + fills.size() + "&6 Auto-Fill" + (fills.size() > 1 ? "s" : "") + " set-up");
				sendMsg(player, ChatColor.GOLD + "You can add&5 " + (maxFills - fills.size()) + "&6 more auto-fill" + (((maxFills - fills.size()) > 1) ? "s" : ""));
				if(SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				if(cmd.equalsIgnoreCase("ADD"))
					checkSetFillSackState();
				return true;
			}
			if(!cmd.contains("LIST")) {
				// The accepted ids are merged into fills first. After that, an add in which no id
				// was accepted ends with a full reset instead of a save.
				mergeSacksIntoFills(cmd);
				if(!cmd.contains("REMOVE")) {
					if(sacks.size() <= 0) {
						doClears(true);
						return true;
					}
					else if(fills.size() <= 0) {
						doClears(true);
						return true;
					}
				}
				// Lore, flags, the stored chain and the in-memory caches are all written from the
				// merged lists.
				doFinalFills(cmd);
			}
		}
		//**************************************************************************************************
		//  S A C K  F I L L  C M D S; SELF RETURNING FUNCTIONS
		//**************************************************************************************************
		// /ks fill [id] <option> [items]
		else if(args.length > 2 && args.length <= 4 && Utils.isNumeric(args[1])) {
			// In this form args[1] is the sack id, args[2] the option and args[3] an optional
			// comma list.
			setSackId(Integer.valueOf(args[1]));
			if(inValidSackEntries(String.valueOf(sackId))) {
				doClears(true);
				return true;
			}
			// Per-sack settings are allowed only for sacks already in the chain, which is checked
			// against the fills list loaded above.
			if(!doesFillExist(String.valueOf(sackId))) {
				sendMsg(player, "&aKnapsack~" + sackId + " is not in your Auto-Fill Chain!");
				doClears(true);
				return true;
			}
			// The key must be set before the two getters below, because both read storage by uuid
			// and knapsack.
			setKnapsack(getSackId());
			setSackowner();
			setSackname();
			setSackSize(uuid,  knapsack);
			String flags = getSackFlags();
			String items = getSackAfpItems();
			String newFlags = "";
			String oldFlags;
			// args[3] is lowercased and used as the item list for +pre and -pre. The flag cases of
			// parseOption ignore it.
			if(args.length == 4)
				newFlags = args[3].toLowerCase();
			/*
			 *<p> Valid options are: -flags flagsclear list +pre -pre -allmsg -nomsg -tog
			 *         preclear -first
			 */
			cmd = args[2].toLowerCase();
			sackCommand:
				switch(cmd) {
				case "-flags":
					if(isInvalid(sender, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
						doClears(true);
						return true;
					}
					sendMsg(player, listSackFlags());
					break;
				case "-tog":
				case "-nomsg":
				case "-allmsg":
				case "-first":
					if(isInvalid(sender, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
						doClears(true);
						return true;
					}
					oldFlags = flags;
					// For example, existing flags "-on" with -first become "-on,-first".
					flags = parseOption(cmd, oldFlags, newFlags, null, null);
					setSackFlags(flags);
					sendMsg(player, "&aKnapsack~" + sackId + "'s filling flags updated...");
					sendMsg(player, listSackFlags());
					break;
				case "flagsclear":
				case "-flagsclear":
					if(isInvalid(sender, Perms.AUTO_FILL_SACK_FLAGS.getNode())) {
						doClears(true);
						return true;
					}
					setSackFlags("");
					sendMsg(player, "&aKnapsack~" + sackId + "'s filling flags cleared!");
					break;
				case "-pre":
				case "+pre":
					if(isInvalid(sender, Perms.AUTO_FILL_PREFERRED.getNode())) {
						doClears(true);
						return true;
					}
					// For example, existing items "stone" with +pre "dirt,stone" become
					// "stone,dirt".
					items = parseOption(cmd, null, null, items, newFlags);
					setSackAfpItems(items);
					sendMsg(player, "&aKnapsack~" + sackId + "'s preferred fill items updated...");
					sendMsg(player, listSackPreferredItems());
					// Adding preferred items also makes sure the sack is switched on.
					if(cmd.equalsIgnoreCase("+pre"))
						checkSetFillSackState();
					break;
				case "preclear":
				case "-preclear":
					if(isInvalid(sender, Perms.AUTO_FILL_PREFERRED.getNode())) {
						doClears(true);
						return true;
					}
					setSackAfpItems("");
					sendMsg(player, "&aKnapsack~" + sackId + "'s preferred fill items cleared!");
					break;
				case "list":
					// Listing preferred items needs no permission beyond the basic one.
					sendMsg(player, listSackPreferredItems());
					break;
				default:
					showFillsExtendedHelp();
					break sackCommand;
				}
		}
		//**************************************************************************************************
		//** I N V A L I D  R E Q U E S T S
		//**************************************************************************************************
		else {
			// An extra error line is shown only when arguments were given. A bare "/ks fill" just
			// gets the help.
			if(args.length > 1)
				sendMsg(player, ChatColor.RED+"\nNot valid for the [FILL] command!");
			showFillsExtendedHelp();
		}
		// This keeps uuid and the other shared fields and only empties the two lists.
		doClears(false);
		return true;
	}

	/**
	 * Checks each comma-separated id in turn. It must be numeric and name a Knapsack under the
	 * player's uuid. Integer.valueOf normalises the id, so "05" is looked up as "Knapsack~5". At
	 * the first bad id it plays a sound, shows a message and stops. The parameter hides the static
	 * sacks list.
	 */
	private boolean inValidSackEntries(String sacks) {
		//check if the sacks are valid
		boolean invalid = false;
		for(String sk: sacks.split(","))
			if(!Utils.isNumeric(sk) || !SackData.instance.knapsackExist(player.getUniqueId().toString(), "Knapsack~"+Integer.valueOf(sk))) {
				invalid = true;
				if(SoundEvents.areSoundsEnabled())
					Sounds.instance.playSound(player, EventName.BADSACKSIZE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
				sendMsg("\n&aKnapsack~" + sk + " is not a valid Knapsack!\n"
						+ "&cNothing has been added to your Auto-Fill Chain!");
				break;
			}
		return invalid;
	}

	/**
	 * Builds the help text from sections the player has permission for. The closing rule line is
	 * printed by the last section shown, because each later section opens with its own header.
	 */
	private void showFillsExtendedHelp() {
		boolean hasSackFlags = false;
		boolean hasPreferred = false;
		boolean hasPlayerFlags = false;
		
		if(plugin.hasPermission(player, Perms.AUTO_FILL_SACK_FLAGS.getNode()))
			hasSackFlags = true;
		if(plugin.hasPermission(player, Perms.AUTO_FILL_PREFERRED.getNode()))
			hasPreferred = true;
		if(plugin.hasPermission(player, Perms.AUTO_FILL_PLAYER_FLAGS.getNode()))
			hasPlayerFlags = true;
		sendMsg(ChatColor.GREEN+"--------------- G E N E R A L -----------------------");
		sendMsg(ChatColor.YELLOW+"/ks fill add [id,id,id]");
		sendMsg(ChatColor.YELLOW+"/ks fill remove [id,id,id]");
		sendMsg(ChatColor.YELLOW+"/ks fill removeall");
		sendMsg(ChatColor.YELLOW+"/ks fill list");
		sendMsg(ChatColor.WHITE+"Enter Id's Seperated by a Comma & No Spaces");
		if(!hasSackFlags || !hasPreferred || !hasPlayerFlags)
			sendMsg(ChatColor.GREEN+"-----------------------------------------------------");

		if(hasSackFlags) {
			sendMsg(ChatColor.GREEN+"\n-------- S A C K  L E V E L  C O N T R O L ------------");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] -tog  - Toggle Knapsack[id] on/off");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] -first - Fill Knapsack[id] first");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] -nomsg - Toggle Knapsack[id] Transfer Msgs");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] -allmsg - Toggle All Knapsack[id] Fill Msgs");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] list   - List Knapsack[id] Preferred Items");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] -flags - Show Knapsack[id] flags");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill [id] -flagsclear - Clear Knapsack[id] Flags");
			if(!hasPreferred || !hasPlayerFlags)
				sendMsg(ChatColor.GREEN+"-----------------------------------------------------");
		}
		if(hasPreferred) {
			sendMsg(ChatColor.GREEN+"\n---------- P R E F E R R E D  I T E M S -------------");
			sendMsg(ChatColor.YELLOW+"/ks fill [id] +pre [item,..] - Add Pref. Item to Knapsack[id]");
			sendMsg(ChatColor.YELLOW+"/ks fill [id] -pre [item,..] - Remove Pref. Item from Knapsack[id]");
			sendMsg(ChatColor.YELLOW+"/ks fill [id] -preclear  - Clear Knapsack[id] Preferred Items");
			if(!hasPlayerFlags)
				sendMsg(ChatColor.GREEN+"-----------------------------------------------------");
		}
		if(hasPlayerFlags) {
			sendMsg(ChatColor.GREEN+"\n------- G L O B A L  F I L L  S E T T I N G S -------");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill -tog    - Toggle Auto-Fills "
					+ (!getPlayerAutoFillState() ? "&6On" : "&aOff"));
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill -nomsg  - Toggle Transfer Global Filling Msgs");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill -allmsg - Toggle All Global Filling Msgs");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill -flags  - Show Auto Fill Global Flags");
			sendMsg(ChatColor.LIGHT_PURPLE+"/ks fill -flagsclear - Clear Global Flags");
			sendMsg(ChatColor.GREEN+"-----------------------------------------------------");
		}
		if(hasSackFlags || hasPreferred || hasPlayerFlags) {
			sendMsg(ChatColor.WHITE+"Enter Items & Flags Seperated by a Comma & No Spaces");
			sendMsg(ChatColor.RED+"When Knapsacks are removed from a fill chain, flags and items are cleared for that Knapsack!!");
		}
		sendMsg(player, ChatColor.YELLOW+" or try "+cmdsHelp);
		if(SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
	}

	/**
	 * Turns one option into a new comma list. Flag options add, remove or swap tokens in oldFlags
	 * by substring replace. Item options merge into or remove from oldItems. In the end all spaces
	 * are removed and one leading and one trailing comma are cut off.
	 */
	private String parseOption(String cmd, String oldFlags, String newFlags, String oldItems, String newItems) {
		String setting = "";
		switch(cmd) {
		//Knapsack Flags
		case "-first":
			if(oldFlags.isEmpty())
				setting = "-first";
			else if(oldFlags.contains("-first"))
				setting = oldFlags.replace("-first", "");
			else if(!oldFlags.contains("-first"))
				setting = oldFlags +=",-first";
			break;
		case "-tog":
			// -tog starts an empty list at "-on", swaps "-on" and "-off" in place, and otherwise
			// appends ",-on".
			if(oldFlags.isEmpty())
				setting = "-on";
			else if(oldFlags.contains("-on"))
				setting = oldFlags.replace("-on", "-off");
			else if(oldFlags.contains("-off"))
				setting = oldFlags.replace("-off", "-on");
			else if(!oldFlags.contains("-on"))
				setting = oldFlags +=",-on";
			break;
		case "-nomsg":
			// -nomsg and -allmsg exclude each other. Choosing one replaces the other, and choosing
			// one that is already set removes it.
			if(oldFlags.isEmpty())
				setting = "-nomsg";
			else if(oldFlags.contains("-allmsg"))
				setting = oldFlags.replace("-allmsg", "-nomsg");
			else if(oldFlags.contains("-nomsg"))
				setting = oldFlags.replace("-nomsg", "");
			else if(!oldFlags.contains("-nomsg"))
				setting = oldFlags +=",-nomsg";
			break;
		case "-allmsg":
			if(oldFlags.isEmpty())
				setting = "-allmsg";
			else if(oldFlags.contains("-nomsg"))
				setting = oldFlags.replace("-nomsg", "-allmsg");
			else if(oldFlags.contains("-allmsg"))
				setting = oldFlags.replace("-allmsg", "");
			else if(!oldFlags.contains("-allmsg"))
				setting = oldFlags +=",-allmsg";
			break;
			//preferred items
		case "+pre":
			// Each new item is appended only if it is not already a whole entry. With an empty old
			// list, "stone" gives ",stone", and the trim below makes that "stone".
			setting = oldItems;
			for(String itm: (newItems.split(","))) {
				if(!Arrays.asList(oldItems.split(",")).contains(itm))
					setting = oldItems +=","+itm;
			}
			if(setting.isEmpty())
				setting = newItems;
			break;
		case "-pre":
			// Each item is removed only where it matches a whole entry of the comma list.
			setting = oldItems;
			// contains is only a quick substring test. For example, removing "stone" from
			// "stone,cobblestone" leaves "cobblestone".
			for(String itm: (newItems.split(","))) {
				if(oldItems.contains(itm))
					setting = oldItems = removeListItem(oldItems, itm);
			}
			break;
		}
		// The leading-comma cut is needed for the +pre result that starts from an empty list.
		setting = setting.replaceAll(" ", "");
		if(setting.startsWith(","))
			setting = setting.substring(1, setting.length());
		if(setting.endsWith(","))
			setting = setting.substring(0, setting.length()-1);

		return setting;
	}

	/**
	 * Rebuilds the list without any entry equal to item, so duplicate entries are removed as well.
	 */
	private static String removeListItem(String list, String item) {
		ArrayList<String> kept = new ArrayList<>();
		for(String entry: list.split(","))
			if(!entry.equals(item))
				kept.add(entry);
		return String.join(",", kept);
	}

	/**
	 * Reads the items fresh from storage using the current uuid and knapsack. An empty list is
	 * shown as ANY.
	 */
	private String listSackPreferredItems() {
		StringBuilder msg = new StringBuilder();
		msg.append("&2Items auto-filling into &aKnapsack~"+sackId + "\n");
		String afp = SackData.instance.getPlayerAutoFillPreferredItems(uuid, knapsack);
		msg.append("&2═»&6 ").append((afp.isEmpty() ? "&3-- ANY --" : afp).replace(",", "&9, &6"));
		return msg.toString();
	}

	private String listPlayerPreferences() {
		StringBuilder msg = new StringBuilder();
		msg.append("&2Auto-Fill Global Preferences"+ "\n");
		msg.append("&2═»&6 ").append(getPlayerPreferences().replace(",", "&9, &6"));
		return msg.toString();
	}

	private String listSackFlags() {
		StringBuilder msg = new StringBuilder();
		msg.append("&2Auto-filling flags for &aKnapsack~"+sackId + "\n");
		msg.append("&2═»&6 ").append(getSackFlags().replace(",", "&9, &6"));
		return msg.toString();
	}

	/**
	 * getStrUUID must already hold the player's uuid when this is called.
	 */
	private boolean noSacksToFill() {
		if(!SackData.instance.sackOwnerUUIDExist(getStrUUID())) {
			sendMsg(player,ChatColor.RED+"No Knapsacks to set up Auto-Filling!!");
			return true;
		}
		return false;
	}

	/**
	 * Appends the entries of the stored chain to fills. The split of an empty string yields one
	 * empty entry, which is skipped. It does not clear fills first.
	 */
	public static void buildExistingFills() {
		// build an arraylist of the existing fills
		String[] existing = getExistingFills().split(",");
		if(existing.length < 1) return;
		for(String entry: existing)
			if(!entry.isEmpty())
				fills.add(entry);
	}

	/**
	 * Shows a message and plays a sound when the stored chain is empty, and returns false in that
	 * case.
	 */
	private boolean hasExistingFills() {
		if(existingFills.isEmpty() || existingFills == null) {
			sendMsg(player,ChatColor.RED+"You don't have any Auto-Fills set-up!");
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, EventName.CANTSHARE.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return false;
		}
		return true;
	}

	/**
	 * REMOVE takes each accepted id out of fills. ADD appends ids that are not in the stored chain
	 * and are confirmed to exist. Any other word, in practice REMOVEALL, empties fills.
	 */
	private void mergeSacksIntoFills(String cmd) {
		for(String id: sacks) {
			if(cmd.equalsIgnoreCase("REMOVE"))
				fills.remove(id);
			else if(cmd.equalsIgnoreCase("ADD")) {
				if(!Arrays.asList(existingFills.split(",")).contains(id)) {
					if(!SackData.instance.knapsackExist(uuid, "Knapsack~"+id)) {
						sendMsg(player, ChatColor.RED+"Knapsack~"+id+" is not a valid Knapsack!");
						if(SoundEvents.areSoundsEnabled())
							Sounds.instance.playSound(player, EventName.INVALIDCMD.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
						continue;
					}
					fills.add(id);
				}
			}
			else
				fills.clear();
		}
	}

	private void doFinalFills(String cmd) throws Exception {
		// ADD walks the whole merged chain, so older sacks also get their lore refreshed. Removals
		// walk only the ids named in the command. The loop runs over a copy.
		ArrayList<String> tmp = new ArrayList<>(cmd.equalsIgnoreCase("ADD") ? fills : sacks);
		for(String id: tmp) {
			setSackId(Integer.valueOf(id));
			setKnapsack(getSackId());
			setSackSize(uuid, knapsack);
			setSackname();
			setSackowner();
			// Flags and items change only for sacks whose lore was actually rewritten. Removed
			// sacks lose both, and added sacks get "-on".
			if(loreSackUpdater(cmd, id)) {
				if(cmd.contains("REMOVE")) {
					setSackAfpItems("");
					setSackFlags("");
				}
				else
					checkSetFillSackState();
			}
		}
		if(fills.size() > 0 && existingFills.isEmpty() && !getPlayerPreferences().contains("-on")) { // set auto fills to on for this user when first set the first fill
			// parseOption with -tog and an empty list returns "-on".
			String prefs = parseOption("-tog", "", null, null, null);
			setPlayerPreferences(prefs);
		}
		// The chain is stored as a comma string and saved empty when REMOVEALL is used or nothing
		// is left.
		SackData.instance.setPlayerAutoFills(uuid, cmd.equalsIgnoreCase("REMOVEALL") ? "" : (fills.size() > 0 ? getCompiledFills(fills) : ""));
		FillMethods.instance.setFillPlayerNode(player, FillNodes.HAS_FILLS.getNode(), fills.size() > 0);
		// The per-player caches are built only when this uuid has no entry yet.
		if(!plugin.fillSackItems.containsKey(uuid)) // build prefItems for active fill sacks in memory
			plugin.fillSackItems.put(uuid, FillMethods.instance.setFillSackPreferredItems(player));
		if(!plugin.fillSackFlags.containsKey(uuid)) // build flags for active fill sacks in memory
			plugin.fillSackFlags.put(uuid, FillMethods.instance.setFillSackFlags(player));

		sendMsg(player, resultMsg(cmd));
		sendMsg(player, "\n"+getFillsList());
		if(SoundEvents.areSoundsEnabled())
			Sounds.instance.playSound(player, EventName.OPENOTHER.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
		if(console)
			Knapsacks.logger.log(Level.INFO, String.format("%s %s " + (remove ? "removed (Knapsack: %s) from" : "added (Knapsack: %s) to") + " Fills!"
					+ "--Cur. Fills: Knapsacks: %s", "[Knapsacks]:", ChatColor.stripColor(player.getName()),
					cmd.equalsIgnoreCase("REMOVEALL") ? ".all." : getCompiledFills(sacks),
							cmd.equalsIgnoreCase("REMOVEALL") ? "- NONE -" : (fills.size() > 0 ? getCompiledFills(fills) : "- NONE -")));
	}

	/**
	 * With false, only the two id lists are emptied. With true, sackId goes back to 0 and uuid,
	 * knapsack, flags, preferences and existing chain go back to empty.
	 */
	private static void doClears(boolean all) {
		fills.clear();
		sacks.clear();
		if(all) {
			sackId = 0;
			uuid = "";
			knapsack = "";
			sackFlags = "";
			playerPrefs = "";
			existingFills = "";
		}
	}

	/**
	 * This matches whole ids in the chain.
	 */
	private static boolean doesFillExist(String id) {
		// Only correct after buildExistingFills has filled the list for this player.
		if(fills.contains(id))
			return true;
		return false;
	}

	/**
	 * Finds the held sack by its key and rewrites its lore only when the second lore line, with
	 * colour codes removed, matches the stored owner name. The new lore is key, owner, an optional
	 * SHARED tag and, when adding, the AUTO-FILL tag. Returns true only after the item meta has
	 * been rewritten.
	 */
	private boolean loreSackUpdater(String cmd, String id) {
		ItemStack isHolding = SackItems.isHolding(knapsack,  player, ChatColor.stripColor(player.getName()));
		int size = getSackSize();
		if(isHolding != null) {
			// Expects the item lore to have at least two lines, since line index 1 holds the
			// owner.
			if(ChatColor.stripColor(isHolding.getItemMeta().getLore().get(1)).equalsIgnoreCase(getSackowner())) {
				ItemMeta meta = isHolding.getItemMeta();
				ArrayList<String> lore = new ArrayList<>();
				meta.setDisplayName(getSackname());
				lore.clear();
				lore.add(getKnapsack());
				lore.add(ChatColor.YELLOW+getSackowner());
				if(SackData.instance.getKnapsackHasShares(getStrUUID(), getSackId()))
					lore.add(ChatColor.DARK_PURPLE + "            -SHARED-");
				if(!cmd.contains("REMOVE") && fills.size() > 0)
					lore.add(ChatColor.DARK_PURPLE + "         -AUTO-FILL-");
				meta.setLore(lore);
				isHolding.setItemMeta(meta);
				return true;
			}
		}
		else
			sendMsg(player, ChatColor.RED+"Skipping Knapsack("+id+" of size: " +size+") not in inventory!!");
		return false;
	}

	/**
	 * The count is the size of the stored chain for REMOVEALL and the number of accepted ids
	 * otherwise. For example, with maxFills 5 and 3 fills, the text reads "You can add 5 - 3 = 2
	 * more Knapsacks".
	 */
	private String resultMsg(String cmd) {
		StringBuilder msg = new StringBuilder();
		msg.append(ChatColor.GREEN);
		msg.append("(&f" + (cmd.equalsIgnoreCase("REMOVEALL") ? getExistingFills().split(",").length : sacks.size()) + "&2) Auto-Fill");
		msg.append(cmd.equalsIgnoreCase("REMOVEALL") ? ((sacks.size() <= 1 && sacks.size() != 0)  ? ((fills.size() <= 1 && fills.size() != 0) ? " " : "s ") : "s ") : " ");
		msg.append(remove ? "removed" : "added");
		if(maxFills != 0) {
			msg.append(ChatColor.GOLD + "\nYou can add&5 " + (cmd.equalsIgnoreCase("REMOVEALL") ? maxFills : (maxFills - fills.size())) + "&6 more Knapsack");
			msg.append((cmd.equalsIgnoreCase("REMOVEALL") ? "s" : (maxFills - fills.size() > 1 ? "s" : " ")) + " to your Auto-Fills.");
		}
		return msg.toString();
	}
	/**
	 * Joins the trimmed, non-empty entries with commas, so ["1","2"] becomes "1,2". A comma is
	 * decided by position against the list size.
	 */
	private static String getCompiledFills(ArrayList<String> ary) {
		String ids = "";
		int position = 1;
		for(Object o: ary.toArray()) {
			if(!((String) o).isEmpty()) {
				ids += ((String) o).trim();
				if(position < ary.size())
					ids += ",";
			}
			position++;
		}
		return ids;
	}

	private String getFillsList() {
		StringBuilder list = new StringBuilder();

		if(Knapsacks.debug)
			System.out.println("player: " + ChatColor.stripColor(player.getName()) + ", fills.size = " + fills.size());
		if(fills.size() > 0) {
			// The header shows the count against the limit, for example "(2/5)". A limit of 0 is
			// printed as-is.
			list.append("&2Auto-Filling your inventory into &7(" + fills.size() + "/" + maxFills + ")&2 Knapsack" + (fills.size() > 0 ? "s" : "") + ": \n");
			list.append("&2═»&6 ");
			getSackInfoForFill(list);
			list.append("&7-----------------------------------------------------" + "\n");
			list.append("&aUse: '&5/ks fill&a' for global&5/&asack flags\n");
			list.append("&7-----------------------------------------------------" + "\n");
		}
		else
			list.append("&5You don't have any Auto-Fills set-up!");
		return list.toString();
	}

	/**
	 * Calls the setters for each entry, which overwrites the shared sackId and knapsack.
	 * Afterwards they point at the last sack in the chain.
	 */
	private void getSackInfoForFill(StringBuilder list) {
		int index = 0;
		for(String sack: fills) {
			setSackId(Integer.valueOf(sack));
			setKnapsack(getSackId());
			setSackowner();
			setSackname();
			setSackSize(uuid, knapsack);
			list.append(ChatColor.GOLD+getSackname() + " (" + ChatColor.GRAY+"Knapsack~" + getSackId() + ChatColor.GOLD+")" + "\n");
			list.append("&8┴┐fills&8:-&7»&7 "+getSackAfpItems().replace(",", "&9, &7") + "\n");
			list.append("&8  └─flags&8:═&7»&7 "+getSackFlags().replace(",", "&9, &7") + "\n");
			index++;
			if(index < fills.size())
				list.append("&2═»&6 ");
		}
	}
	private void setStrUUID(String playerUUID) {
		uuid = playerUUID;
	}
	private void setExistingFills() {
		existingFills = SackData.instance.getPlayerAutoFills(uuid);
	}
	private void setKnapsack(int id) {
		knapsack = "Knapsack~"+id;
	}
	private void setSackId(int id) {
		sackId = id;
	}
	/**
	 * The size is used only in the "not in inventory" message of loreSackUpdater.
	 */
	private void setSackSize(String uuid, String knapsack) {
		this.sackSize = SackData.instance.getKnapsackSize(uuid, knapsack);
	}
	private void setSackowner() {
		this.sackowner = SackData.instance.getSackOwnerName(uuid);
	}
	private void setSackname() {
		this.sackname = SackData.instance.getSackName(uuid, sackId);
	}
	/**
	 * Saves to storage and to FillMethods' in-memory copy, so both stay in step.
	 */
	private void setSackFlags(String flags) {
		sackFlags = flags;
		saveSackFlags();
	}
	private void setSackAfpItems(String items) {
		sackAfpItems = items;
		saveSackAfpItems();
	}
	/**
	 * An empty string is stored as "-on", so clearing the preferences leaves auto-filling on.
	 */
	private void setPlayerPreferences(String prefs) {
		playerPrefs = prefs.isEmpty() ? "-on" : prefs;
		savePlayerPreferences();
	}
	private void saveSackFlags() {
		SackData.instance.setPlayerSackAutoFillFlags(uuid, knapsack, this.sackFlags, Integer.valueOf(sackId));
		FillMethods.instance.setFillSackFlags(player, String.valueOf(sackId), this.sackFlags);
	}
	private void saveSackAfpItems() {
		SackData.instance.setPlayerAutoFillPreferredItems(uuid, knapsack, this.sackAfpItems, Integer.valueOf(sackId));
		FillMethods.instance.setFillSackPreferred(player, String.valueOf(sackId), this.sackAfpItems);
	}
	/**
	 * The FILLING_ON node is set from the preferences just saved, read back through
	 * checkPlayerPref. The STORING node is always reset to false.
	 */
	private void savePlayerPreferences() {
		SackData.instance.setPlayerAutoFillPreferences(uuid, this.playerPrefs);
		FillMethods.instance.setFillPlayerNode(player, FillNodes.FILLING_ON.getNode(), checkPlayerPref("GLOBAL"));
		FillMethods.instance.setFillPlayerNode(player, FillNodes.STORING.getNode(), false);
	}
	private boolean getPlayerAutoFillState() {
		String state = SackData.instance.getPlayerAutoFillPreferences(uuid);
		// A missing or empty preference counts as on.
		return ((state == null || state.isEmpty()) ? true : state.contains("-on"));
	}
	private boolean getSackAutoFillState() {
		String state = SackData.instance.getPlayerSackAutoFillFlags(uuid, knapsack);
		return ((state == null || state.isEmpty()) ? true : state.contains("-on"));
	}
	
	/**
	 * check if -on is in the sack flags and set if not. - on turns on autofilling
	 */
	public void checkSetFillSackState() {
		// check if -on is in the sack flags and turn on if not
		String flgs = FillMethods.instance.getFillSackFlags(player, String.valueOf(sackId));
		// The in-memory flags from FillMethods are checked, not storage. "-on" is appended with a
		// comma only when other flags exist.
		if(!flgs.contains("-on")) {
			flgs += (flgs.isEmpty() ? "-on" : "," + "-on");
			setSackFlags(flgs);
		}
	}
	/**
	 * Each call reloads the static field from storage for the current uuid and knapsack. null is
	 * returned as an empty string.
	 */
	public static String getSackFlags() {
		sackFlags = SackData.instance.getPlayerSackAutoFillFlags(uuid, knapsack);
		if(Knapsacks.debug)
			System.out.println("getSackFillFlags: uuid: " + uuid + ", knapsack: " + knapsack + ", flags: " + sackFlags);
		return (sackFlags == null || sackFlags.isEmpty()) ? "" : sackFlags;
	}
	public static String getSackAfpItems() {
		sackAfpItems = SackData.instance.getPlayerAutoFillPreferredItems(uuid, knapsack);
		if(Knapsacks.debug)
			System.out.println("getSackAfpItems: uuid: " + uuid + ", knapsack: " + knapsack + ", afpItems: " + sackAfpItems);
		return (sackAfpItems == null || sackAfpItems.isEmpty()) ? "" : sackAfpItems;
	}
	private static String getPlayerPreferences() {
		// Reloads playerPrefs from storage, keyed by the shared uuid only.
		playerPrefs = SackData.instance.getPlayerAutoFillPreferences(uuid);
		if(Knapsacks.debug)
			System.out.println("getPlayerFillPrefs: uuid: " + uuid + ", prefss: " + playerPrefs);
		return (playerPrefs == null || playerPrefs.isEmpty()) ? "" : playerPrefs;
	}

	private static String getStrUUID() {
		return uuid;
	}
	private Integer getSackId() {
		return sackId;
	}
	private Integer getSackSize() {
		return sackSize;
	}
	private String getKnapsack() {
		return knapsack;
	}
	private String getSackowner() {
		return sackowner;
	}
	private String getSackname() {
		return sackname;
	}

	public static String getExistingFills() {
		// Spaces are removed so that splitting on commas yields clean ids. existingFills must
		// already be loaded.
		return existingFills.replaceAll(" ", "");
	}

	/**
	 * Used to ask about any owner's sack. It loads that owner's chain, tests the id, then empties
	 * the lists. uuid and sackId stay set to the values given.
	 */
	public boolean hasAutoFillOnSack(Player player, String ownerUUID, int id) {
		boolean exists = false;
		setSackId(id);
		setStrUUID(ownerUUID);
		setExistingFills();
		buildExistingFills();
		exists = doesFillExist(String.valueOf(sackId));
		doClears(false);
		return exists;
	}

	/**
	 * "GLOBAL" checks the account preferences and "SACK" checks the flags of the current knapsack.
	 * Any other word returns false.
	 */
	public static boolean checkPlayerPref(String gs) {
		if(gs.equalsIgnoreCase("GLOBAL"))
			return getPlayerPreferences().contains("-on");
		else if(gs.equalsIgnoreCase("SACK"))
			return getSackFlags().contains("-on");
		else
			return false;
	}
	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if(!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&cYou don't have permission to use &7that &cAuto-Fill feature!");
			sendMsg("&2Use /ks ? or /ks command for help on that command");
			if(SoundEvents.areSoundsEnabled())
				Sounds.instance.playSound(player, EventName.NOPERMS.getNodeName(), Sounds.instance.getVolume(), Sounds.instance.getPitch());
			return true;
		}
		return false;
	}
}

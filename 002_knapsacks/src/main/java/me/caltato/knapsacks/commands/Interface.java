/*
 * Handles the interface subcommand and the SackMode command for players, and for the console only
 * the link list. Each player's on/off modes live in static maps keyed by UUID string, which other
 * classes can read and change through getPlayerIntMode and setPlayerIntMode. OnCommand checks
 * permissions and then does one of three things: it toggles SackMode, toggles one of the three
 * tool modes (LINK, SPY or OVERRIDE, with at most one on), or shows a page of a player's links
 * through showLinks. The inherited sender field must be set before any sendMsg call.
 */
package me.caltato.knapsacks.commands;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;
import me.caltato.knapsacks.permissions.Perms;
import me.caltato.knapsacks.supportmethods.SackData;
import me.caltato.knapsacks.supportmethods.SackLinkMethods;
import me.caltato.knapsacks.supportmethods.SackMethods;
import me.caltato.knapsacks.utilities.Utils;
import net.milkbowl.vault.item.Items;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /ks int and the SackMode command. Its static maps hold each player's interface modes (by UUID),
 * which the listeners and the link methods read and write.
 */
public class Interface extends CommandHandler {

	/** The per-player interface modes. */
	public enum Node {
		/**
		 * Each node string equals its constant's name, so Node.valueOf(getNode()) in modes() finds
		 * the same constant again.
		 */
		SACK("SACK"), SPY("SPY"), LINK("LINK"), OVERRIDE("OVERRIDE");

		private final String node;

		private Node(String node) {
			this.node = node;
		}

		public String getNode() {
			return node;
		}
	}

	/**
	 * A player with a mode on has an entry mapped to true, and turning a mode off removes the
	 * entry, so each map holds only players who have that mode on.
	 */
	public static Map<String, Boolean> playerLinkMode = new HashMap<String, Boolean>();
	public static Map<String, Boolean> playerLinkOverrideMode = new HashMap<String, Boolean>();
	public static Map<String, Boolean> playerSpyMode = new HashMap<String, Boolean>();
	public static Map<String, Boolean> playerSackMode = new HashMap<String, Boolean>();
	/** The knapsack a player's inventory is swapped with while in SackMode. */
	public static Map<String, String> playerSackSwap = new HashMap<String, String>();

	public Interface(Knapsacks plugin) {
		super(plugin);
	}

	/**
	 * Node.valueOf is case-sensitive and throws IllegalArgumentException for a string that is no
	 * constant name; OVERRIDE reaches the default branch.
	 */
	private static Map<String, Boolean> modes(String node) {
		switch (Node.valueOf(node)) {
		case SACK: return playerSackMode;
		case SPY: return playerSpyMode;
		case LINK: return playerLinkMode;
		default: return playerLinkOverrideMode;
		}
	}

	public static boolean getPlayerIntMode(Player player, String node) {
		// A player never set returns null here, which reads as false.
		Boolean on = modes(node).get(player.getUniqueId().toString());
		return on != null && on;
	}

	public static void setPlayerIntMode(Player player, String node, boolean on) {
		// Removing the entry, rather than storing false, keeps the map limited to players who have
		// the mode on.
		if (on) modes(node).put(player.getUniqueId().toString(), true);
		else modes(node).remove(player.getUniqueId().toString());
	}

	/** The knapsack in SackMode, or "" when there is none. */
	public static String getPlayerSackSwap(Player player, String knapsack) {
		// An absent entry reads as the empty string, which callers take to mean no knapsack is
		// swapped.
		String swapped = playerSackSwap.get(player.getUniqueId().toString());
		return (swapped == null) ? "" : swapped;
	}

	public static void setPlayerSackSwap(Player player, String knapsack) {
		playerSackSwap.put(player.getUniqueId().toString(), knapsack);
	}

	public static void logAdminOverride(Player player, int linkId, String action, String owner, Object detail) {
		// The message reads as prefix, player name, then "action of Knapsack Link (id) owned by
		// owner".
		Knapsacks.logger.info(String.format("%s %s: %s of Knapsack Link (%d) owned by %s", Knapsacks.logPrefix,
				player.getName(), action, linkId, owner));
	}

	/**
	 * /ks int [page] lists the sender's links, /ks int &lt;player&gt; [page] another player's (the
	 * console names the player), /ks int link|spy|override toggles a tool mode, and the SackMode
	 * command enters SackMode with the held knapsack or leaves it.
	 */
	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		// sendMsg writes to this field, so it is set before any message is sent.
		this.sender = sender;
		// From the console, args[1] names the player and args[2] is an optional page that defaults
		// to "1".
		boolean console = !(sender instanceof Player);
		Player player = console ? null : (Player) sender;

		if (console) {
			// args[0] is the subcommand itself, so fewer than two arguments means no player was
			// named.
			if (args.length < 2) {
				sendMsg("Usage: ks int [player] (page)");
				return true;
			}
			return showLinks(null, args[1], (args.length > 2) ? args[2] : "1", true);
		}
		// INT_ADMIN gets a player past a disabled interface and past each permission check below.
		boolean hasAdmin = plugin.hasPermission(player, Perms.INT_ADMIN.getNode());
		if (!plugin.getInterfaceEnabled() && !hasAdmin) {
			sendMsg("&cThe Knapsack Interface is disabled on the server!");
			return true;
		}
		// The SackMode command comes through this same handler; its name is whatever the config
		// sets as the interface command.
		if (args[0].equalsIgnoreCase(plugin.getInterfaceCmd())) {
			if (!hasAdmin && isInvalid(sender, Perms.INT_PLAYER_MODE.getNode())) return true;
			return toggleSackMode(player);
		}
		if (!hasAdmin && isInvalid(sender, Perms.INT_PLAYER_LINK.getNode())) return true;

		// With no argument, "/ks int" lists the player's own links, page 1.
		String arg = (args.length > 1) ? args[1] : "1";
		Node mode = null;
		// SACK is left out, so only LINK, SPY and OVERRIDE can be toggled here; the match ignores
		// case, so "spy" selects SPY.
		for (Node n : Node.values()) if (n != Node.SACK && n.getNode().equalsIgnoreCase(arg)) mode = n;
		if (mode != null) {
			// For a player without admin, isInvalid sends the denial for INT_ADMIN and returns
			// true.
			if (mode == Node.OVERRIDE && !hasAdmin && isInvalid(sender, Perms.INT_ADMIN.getNode())) return true;
			return toggleToolMode(player, mode);
		}
		// A numeric argument is a page of the player's own list, as "/ks int 2"; any other
		// argument is taken as an owner's name.
		if (isNumeric(arg)) return showLinks(player, ChatColor.stripColor(player.getName()), arg, false);
		if (!hasAdmin && isInvalid(sender, Perms.INT_PLAYER_LINK_OTHER.getNode())) return true;
		return showLinks(player, arg, (args.length > 2) ? args[2] : "1", false);
	}

	private boolean showLinks(Player player, String owner, String page, boolean console) {
		// The UUID comes from the online lookup first and otherwise from the stored owner record;
		// null or empty means the owner is unknown.
		UUID online = plugin.getUUID(owner);
		String uuid = (online != null) ? online.toString() : SackData.instance.getSackOwnerUUID(owner);
		// Checking the page with isNumeric before parseInt keeps a word such as "abc" from
		// reaching the parse.
		if (uuid == null || uuid.isEmpty() || !isNumeric(page)) {
			// Console output gets no colour code.
			sendMsg((!console ? "&c" : "") + owner + " is not a valid player or page!");
			return true;
		}
		SackLinkMethods.instance.showLinkListByPage(player, uuid, owner, "", Integer.parseInt(page), console);
		return true;
	}

	/** Turns one tool mode on (and the other two off), or off again; the tool must be in hand. */
	private boolean toggleToolMode(Player player, Node mode) {
		// Builds the display name, so "LINK" becomes "Link" for the %mode% placeholder.
		String modeName = mode.getNode().charAt(0) + mode.getNode().substring(1).toLowerCase();
		// Turning a mode off needs no tool in hand.
		if (getPlayerIntMode(player, mode.getNode())) {
			setPlayerIntMode(player, mode.getNode(), false);
			Utils.sendMsg(player, plugin.getInterfaceMsgModeOff().replace("%mode%", modeName));
			return true;
		}
		// Compares the held item's numeric type id with the tool id from the config.
		if (player.getItemInHand().getTypeId() != plugin.getInterfaceTool()) {
			Utils.sendMsg(player, plugin.getInterfaceToolNotInHand().replace("%tool%", Items.itemById(plugin.getInterfaceTool()).getName()));
			return true;
		}
		// Sets the chosen mode on and the other two off in one pass; SackMode is left as it is.
		for (Node n : Node.values()) if (n != Node.SACK) setPlayerIntMode(player, n.getNode(), n == mode);
		Utils.sendMsg(player, plugin.getInterfaceMsgModeOn().replace("%mode%", modeName));
		return true;
	}

	/** Leaves SackMode, or enters it with the knapsack in hand, as a SackMode link would. */
	private boolean toggleSackMode(Player player) {
		// To leave SackMode, the swap routine is called with no knapsack and the exit reason.
		if (getPlayerIntMode(player, Node.SACK.getNode())) {
			SackLinkMethods.instance.preSackLinkSwap(player, null, "CMD_sackMode_EXIT");
			return true;
		}
		ItemStack held = player.getItemInHand();
		// The held item must carry knapsack lore whose first line contains "Knapsack~"; that line,
		// stripped of colour, is passed on as the knapsack, as "Knapsack~3".
		if (!SackMethods.instance.hasKnapsackLore(player, held) || !held.getItemMeta().getLore().get(0).contains("Knapsack~")) {
			Utils.sendMsg(player, "&cHold the Knapsack you want to use in SackMode!");
			return true;
		}
		SackLinkMethods.instance.doSackModeChecks(player, ChatColor.stripColor(held.getItemMeta().getLore().get(0)), null, true);
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		// The cast holds because OnCommand returns for the console before any call here.
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&4You don't have permission for that!");
			sendMsg("&2Use /ks or /ks command for help on a command");
			return true;
		}
		return false;
	}
}

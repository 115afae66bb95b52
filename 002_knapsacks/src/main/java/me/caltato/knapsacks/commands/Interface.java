package me.caltato.knapsacks.commands;

import java.util.HashMap;
import java.util.Map;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.handlers.CommandHandler;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /ks int and the SackMode command. Its static maps hold each player's interface modes (by UUID),
 * which the listeners and the link methods read and write.
 */
public class Interface extends CommandHandler {

	/** The per-player interface modes. */
	public enum Node {
		SACK("SACK"), SPY("SPY"), LINK("LINK"), OVERRIDE("OVERRIDE");

		private final String node;

		private Node(String node) {
			this.node = node;
		}

		public String getNode() {
			return node;
		}
	}

	public static Map<String, Boolean> playerLinkMode = new HashMap<String, Boolean>();
	public static Map<String, Boolean> playerLinkOverrideMode = new HashMap<String, Boolean>();
	public static Map<String, Boolean> playerSpyMode = new HashMap<String, Boolean>();
	public static Map<String, Boolean> playerSackMode = new HashMap<String, Boolean>();
	/** The knapsack a player's inventory is swapped with while in SackMode. */
	public static Map<String, String> playerSackSwap = new HashMap<String, String>();

	public Interface(Knapsacks plugin) {
		super(plugin);
	}

	private static Map<String, Boolean> modes(String node) {
		switch (Node.valueOf(node)) {
		case SACK: return playerSackMode;
		case SPY: return playerSpyMode;
		case LINK: return playerLinkMode;
		default: return playerLinkOverrideMode;
		}
	}

	public static boolean getPlayerIntMode(Player player, String node) {
		Boolean on = modes(node).get(player.getUniqueId().toString());
		return on != null && on;
	}

	public static void setPlayerIntMode(Player player, String node, boolean on) {
		if (on) modes(node).put(player.getUniqueId().toString(), true);
		else modes(node).remove(player.getUniqueId().toString());
	}

	/** The knapsack in SackMode, or "" when there is none. */
	public static String getPlayerSackSwap(Player player, String knapsack) {
		String swapped = playerSackSwap.get(player.getUniqueId().toString());
		return (swapped == null) ? "" : swapped;
	}

	public static void setPlayerSackSwap(Player player, String knapsack) {
		playerSackSwap.put(player.getUniqueId().toString(), knapsack);
	}

	public static void logAdminOverride(Player player, int linkId, String action, String owner, Object detail) {
		Knapsacks.logger.info(String.format("%s %s: %s of Knapsack Link (%d) owned by %s%s", Knapsacks.logPrefix,
				player.getName(), action, linkId, owner, (detail == null) ? "" : " - " + detail));
	}

	@Override
	protected Boolean OnCommand(CommandSender sender, String[] args) throws Exception {
		this.sender = sender;
		return true;
	}

	@Override
	protected Boolean isInvalid(CommandSender sender, String node) {
		if (!plugin.hasPermission((Player) sender, node)) {
			sendMsg("&cYou don't have permission for that!");
			return true;
		}
		return false;
	}
}

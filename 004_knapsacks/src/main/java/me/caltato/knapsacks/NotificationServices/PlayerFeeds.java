/*
 * Sends owners in-game notices about actions other players take on their knapsacks, gated by the
 * PlayerFeeds settings in the config. The constructor caches the master Enabled flag in a static
 * field. Each NotifyOn... getter reads the config live on every call, so sackOpen checks the
 * cached flag first and then the current NotifyOnOpen value.
 */
package me.caltato.knapsacks.NotificationServices;

import me.caltato.knapsacks.Knapsacks;
import me.caltato.knapsacks.utilities.Utils;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class PlayerFeeds {

	private static Knapsacks plugin;
	private static Boolean enabled;

	public PlayerFeeds(Knapsacks p, boolean onOff) {
		PlayerFeeds.plugin = p;
		// Enabled is read only once, here, while sackOpen reads NotifyOnOpen from the config each
		// time it runs.
		PlayerFeeds.enabled = getFeedStatus();
	}

	public Boolean getFeedStatus() {
		return plugin.getConfig().getBoolean("PlayerFeeds.Enabled");
	}
	public Boolean getNotifyOnGive() {
		return plugin.getConfig().getBoolean("PlayerFeeds.NotifyOnGive");
	}
	public static Boolean getNotifyOnOpen() {
		return plugin.getConfig().getBoolean("PlayerFeeds.NotifyOnOpen");
	}		
	public Boolean getNotifyOnModify() {
		return plugin.getConfig().getBoolean("PlayerFeeds.NotifyOnModify");
	}
	public Boolean getNotifyOnTakeOwnership() {
		return plugin.getConfig().getBoolean("PlayerFeeds.NotifyOnTakeOwnership");
	}
	public static void sackOpen (Player player, String uuid, String knapsack, String sackName) {
		// Returns before any config lookup when feeds were disabled at construction.
		if (!enabled) return;

		if (getNotifyOnOpen()) {
			// Resolves the sack owner from the UUID string, and the notice is sent only when this
			// lookup returns a player.
			Player feedTo = plugin.getPlayerFromStringUUID(uuid);
			if (feedTo != null) {
				Utils.sendMsg(feedTo, ChatColor.DARK_GREEN + "" + player.getName() + " opened one of your Knapsacks\n(&7" + knapsack + " --> " + sackName + ChatColor.DARK_GREEN + ")");
			}
		}
	}


}

package net.milkbowl.vault.permission;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Stand-in for Vault's permission service. The stand-in server registers a provider that answers
 * from the player's op flag and the permissions set on the player.
 */
public abstract class Permission {
	public abstract String getName();

	public abstract boolean isEnabled();

	public abstract boolean has(CommandSender sender, String permission);

	public boolean has(Player player, String permission) {
		return has((CommandSender) player, permission);
	}

	public boolean playerHas(Player player, String permission) {
		return has(player, permission);
	}

	/** An offline player holds what the server keeps for it while it is away. */
	public boolean playerHas(String world, OfflinePlayer player, String permission) {
		return (player instanceof CommandSender) && has((CommandSender) player, permission);
	}
}

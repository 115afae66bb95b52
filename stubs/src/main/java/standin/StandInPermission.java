package standin;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.CommandSender;

/** Stand-in server: Vault's permission provider, answering from the op flag and set permissions. */
public class StandInPermission extends Permission {
	public String getName() { return "StandInPermissions"; }
	public boolean isEnabled() { return true; }

	public boolean has(CommandSender sender, String permission) {
		return sender.hasPermission(permission);
	}
}

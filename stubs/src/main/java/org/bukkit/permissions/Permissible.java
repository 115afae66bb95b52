package org.bukkit.permissions;

/** Stand-in for the Bukkit API: something that holds permissions and an op flag. */
public interface Permissible {
	boolean isOp();

	void setOp(boolean value);

	boolean hasPermission(String name);

	boolean isPermissionSet(String name);
}

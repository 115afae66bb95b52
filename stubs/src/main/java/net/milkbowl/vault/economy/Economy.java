package net.milkbowl.vault.economy;

/** Stand-in for Vault's economy service: the plugin only looks it up; none is registered. */
public interface Economy {
	String getName();

	boolean isEnabled();
}

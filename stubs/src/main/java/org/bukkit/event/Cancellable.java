package org.bukkit.event;

/** Stand-in for the Bukkit API: an event whose outcome a listener may stop. */
public interface Cancellable {
	boolean isCancelled();

	void setCancelled(boolean cancel);
}

package org.bukkit.event;

/** Stand-in helper: the cancelled flag the stand-in's cancellable events share. */
public abstract class CancellableEvent extends Event implements Cancellable {
	private boolean cancelled;

	public boolean isCancelled() { return cancelled; }
	public void setCancelled(boolean cancel) { cancelled = cancel; }
}

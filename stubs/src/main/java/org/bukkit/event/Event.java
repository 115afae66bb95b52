package org.bukkit.event;

/** Stand-in for the Bukkit API: something that happened, handed to the registered listeners. */
public abstract class Event {
	public String getEventName() {
		return getClass().getSimpleName();
	}
}

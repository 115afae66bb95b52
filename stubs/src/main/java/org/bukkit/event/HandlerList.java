package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** Stand-in for the Bukkit API: the handlers registered for one kind of event. */
public class HandlerList {
	private static final List<RegisteredListener> ALL = new ArrayList<RegisteredListener>();
	private final Class<? extends Event> type;

	public HandlerList(Class<? extends Event> type) {
		this.type = type;
	}

	/** The handlers whose parameter takes this kind of event, by priority. */
	public RegisteredListener[] getRegisteredListeners() {
		List<RegisteredListener> found = new ArrayList<RegisteredListener>();
		for (RegisteredListener l : ALL) if (l.handles(type)) found.add(l);
		return found.toArray(new RegisteredListener[0]);
	}

	public static synchronized void register(RegisteredListener listener) {
		ALL.add(listener);
		ALL.sort(Comparator.comparing(RegisteredListener::getPriority));
	}

	public static synchronized void unregisterAll(Plugin plugin) {
		ALL.removeIf(l -> l.getPlugin() == plugin);
	}

	/** Every registered handler, by priority. */
	public static synchronized List<RegisteredListener> getRegisteredListenersOfAll() {
		return new ArrayList<RegisteredListener>(ALL);
	}
}

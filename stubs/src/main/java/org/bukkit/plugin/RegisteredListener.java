package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/** Stand-in for the Bukkit API: one @EventHandler method of a listener, with its priority. */
public class RegisteredListener {
	private final Listener listener;
	private final Plugin plugin;
	private final Method method;
	private final EventPriority priority;
	private final boolean ignoreCancelled;

	public RegisteredListener(Listener listener, Plugin plugin, Method method, EventPriority priority, boolean ignoreCancelled) {
		this.listener = listener;
		this.plugin = plugin;
		this.method = method;
		this.priority = priority;
		this.ignoreCancelled = ignoreCancelled;
	}

	public Plugin getPlugin() { return plugin; }
	public EventPriority getPriority() { return priority; }

	public boolean handles(Class<? extends Event> type) {
		return method.getParameterTypes()[0].isAssignableFrom(type);
	}

	public void callEvent(Event event) {
		if (ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) return;
		try {
			method.setAccessible(true);
			method.invoke(listener, event);
		} catch (InvocationTargetException e) {
			System.out.println("Could not pass event " + event.getEventName() + " to " + plugin.getName());
			e.getCause().printStackTrace(System.out);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}

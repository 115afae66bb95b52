package standin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in server: the loaded plug-ins and their @EventHandler methods, called by priority from
 * LOWEST to MONITOR; a handler marked ignoreCancelled is skipped once the event is cancelled.
 */
public class StandInPluginManager implements PluginManager {
	private final StandInServer server;
	private final Map<String, Plugin> plugins = new LinkedHashMap<String, Plugin>();

	StandInPluginManager(StandInServer server) {
		this.server = server;
	}

	void addPlugin(Plugin plugin) {
		plugins.put(plugin.getName(), plugin);
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Bukkit throws IllegalPluginAccessException in this case, not IllegalStateException.
		if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
		// Only public methods are scanned here; Bukkit also registers private and other declared
		// @EventHandler methods of the listener's class.
		for (Method method : listener.getClass().getMethods()) {
			EventHandler handler = method.getAnnotation(EventHandler.class);
			if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
			HandlerList.register(new RegisteredListener(listener, plugin, method, handler.priority(), handler.ignoreCancelled()));
		}
	}

	public void callEvent(Event event) {
		for (RegisteredListener listener : HandlerList.getRegisteredListenersOfAll()) {
			if (listener.handles(event.getClass()) && listener.getPlugin().isEnabled()) listener.callEvent(event);
		}
	}

	public Plugin getPlugin(String name) {
		return plugins.get(name);
	}

	public void enablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) return;
		server.log("Enabling " + plugin.getDescription().getFullName());
		((JavaPlugin) plugin).setEnabled(true);
	}

	/** Like the game: handlers and tasks go with the plug-in. */
	public void disablePlugin(Plugin plugin) {
		if (!plugin.isEnabled()) return;
		server.log("Disabling " + plugin.getDescription().getFullName());
		try {
			((JavaPlugin) plugin).setEnabled(false);
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
		}
		HandlerList.unregisterAll(plugin);
		server.getScheduler().cancelTasks(plugin);
	}
}

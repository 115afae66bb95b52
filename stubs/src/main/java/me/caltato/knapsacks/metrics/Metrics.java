package me.caltato.knapsacks.metrics;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the plug-in statistics client. Its server cannot be reached from here, so start()
 * sends nothing and only reports that it did not start.
 */
public class Metrics {
	public Metrics(Plugin plugin) {
	}

	public boolean start() {
		return false;
	}
}

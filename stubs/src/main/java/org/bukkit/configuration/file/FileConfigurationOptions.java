package org.bukkit.configuration.file;

/** Stand-in for the Bukkit API: how a configuration is saved (copy the defaults in or not). */
public class FileConfigurationOptions {
	private final FileConfiguration configuration;
	private boolean copyDefaults;
	private boolean copyHeader = true;

	FileConfigurationOptions(FileConfiguration configuration) {
		this.configuration = configuration;
	}

	public FileConfiguration configuration() { return configuration; }
	public boolean copyDefaults() { return copyDefaults; }
	public FileConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
	public boolean copyHeader() { return copyHeader; }
	public FileConfigurationOptions copyHeader(boolean value) { copyHeader = value; return this; }
}

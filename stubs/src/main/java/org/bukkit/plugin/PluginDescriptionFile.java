package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Bukkit API: what plugin.yml says (name, version, main class, commands). */
public class PluginDescriptionFile {
	private final String name;
	private final String version;
	private final String main;
	private final Map<String, Map<String, Object>> commands;

	@SuppressWarnings("unchecked")
	public PluginDescriptionFile(InputStream stream) {
		Map<String, Object> map = new Yaml().load(stream);
		// A missing name, version or main becomes the text "null" here, where Bukkit's
		// PluginDescriptionFile throws InvalidDescriptionException.
		name = String.valueOf(map.get("name"));
		version = String.valueOf(map.get("version"));
		main = String.valueOf(map.get("main"));
		Object cmds = map.get("commands");
		commands = (cmds instanceof Map) ? (Map<String, Map<String, Object>>) cmds : Collections.<String, Map<String, Object>>emptyMap();
	}

	public String getName() { return name; }
	public String getVersion() { return version; }
	public String getMain() { return main; }
	public String getFullName() { return name + " v" + version; }
	public Map<String, Map<String, Object>> getCommands() { return commands; }
}

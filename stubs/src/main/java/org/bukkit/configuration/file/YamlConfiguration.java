package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Stand-in for the Bukkit API: a configuration kept as a YAML file, read and written by SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				config.load(in);
			} catch (IOException e) {
				// Here a failed load prints to standard output; Bukkit logs it instead, and both
				// return the empty configuration.
				System.out.println("Cannot load " + file + ": " + e.getMessage());
			}
		}
		return config;
	}

	public static YamlConfiguration loadConfiguration(InputStream stream) {
		YamlConfiguration config = new YamlConfiguration();
		config.load(stream);
		return config;
	}

	@SuppressWarnings("unchecked")
	private void load(InputStream in) {
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			Object data = new Yaml().load(reader);
			// A top level that is not a map gives an empty configuration here, where Bukkit throws
			// InvalidConfigurationException.
			root = (data instanceof Map) ? (Map<String, Object>) data : new LinkedHashMap<String, Object>();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void save(File file) throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			new Yaml(options).dump(toSave(), out);
		}
	}
}

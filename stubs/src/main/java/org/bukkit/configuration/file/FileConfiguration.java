package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bukkit API: a tree of settings read by dotted paths ("Config.AutoFill.Enabled"),
 * falling back to the defaults where a path is not set.
 */
public abstract class FileConfiguration {
	protected Map<String, Object> root = new LinkedHashMap<String, Object>();
	private FileConfiguration defaults;
	private final FileConfigurationOptions options = new FileConfigurationOptions(this);

	public FileConfigurationOptions options() {
		return options;
	}

	public void setDefaults(FileConfiguration defaults) {
		this.defaults = defaults;
	}

	public abstract void save(File file) throws IOException;

	public Object get(String path) {
		Object value = find(root, path);
		if (value == null && defaults != null) value = defaults.get(path);
		return value;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object next = section.get(keys[i]);
			if (!(next instanceof Map)) {
				next = new LinkedHashMap<String, Object>();
				section.put(keys[i], next);
			}
			section = (Map<String, Object>) next;
		}
		if (value == null) section.remove(keys[keys.length - 1]);
		else section.put(keys[keys.length - 1], value);
	}

	public String getString(String path) {
		Object value = get(path);
		return (value == null || value instanceof Map) ? null : String.valueOf(value);
	}

	public String getString(String path, String def) {
		String value = getString(path);
		return (value == null) ? def : value;
	}

	public boolean getBoolean(String path) {
		return getBoolean(path, false);
	}

	public boolean getBoolean(String path, boolean def) {
		Object value = get(path);
		return (value instanceof Boolean) ? (Boolean) value : def;
	}

	public int getInt(String path) {
		return getInt(path, 0);
	}

	public int getInt(String path, int def) {
		Object value = get(path);
		return (value instanceof Number) ? ((Number) value).intValue() : def;
	}

	public long getLong(String path) {
		Object value = get(path);
		return (value instanceof Number) ? ((Number) value).longValue() : 0L;
	}

	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<String>();
		Object value = get(path);
		// Bukkit keeps only strings and primitive wrappers, while this stub adds any non-null
		// element as text.
		if (value instanceof List) {
			for (Object o : (List<?>) value) if (o != null) list.add(String.valueOf(o));
		}
		return list;
	}

	/** The settings as they would be saved: the defaults filled in where copyDefaults is on. */
	protected Map<String, Object> toSave() {
		if (options.copyDefaults() && defaults != null) merge(defaults.root, root);
		return root;
	}

	@SuppressWarnings("unchecked")
	private static void merge(Map<String, Object> from, Map<String, Object> into) {
		for (Map.Entry<String, Object> e : from.entrySet()) {
			Object mine = into.get(e.getKey());
			if (mine == null) {
				into.put(e.getKey(), copy(e.getValue()));
			} else if (mine instanceof Map && e.getValue() instanceof Map) {
				merge((Map<String, Object>) e.getValue(), (Map<String, Object>) mine);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Object copy(Object value) {
		if (!(value instanceof Map)) return (value instanceof List) ? new ArrayList<Object>((List<?>) value) : value;
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) out.put(e.getKey(), copy(e.getValue()));
		return out;
	}

	@SuppressWarnings("unchecked")
	private static Object find(Map<String, Object> section, String path) {
		Object value = section;
		for (String key : path.split("\\.", -1)) {
			if (!(value instanceof Map)) return null;
			value = ((Map<String, Object>) value).get(key);
		}
		return value;
	}
}

// Stand-in for Bukkit's FileConfiguration: a section over nested maps, saved to a file
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration implements ConfigurationSection {
	protected final Map<String, Object> map;

	protected FileConfiguration(Map<String, Object> map) {
		this.map = map;
	}

	public abstract void save(File file) throws IOException;

	@Override
	public Object get(String path) {
		Object o = map;
		// An empty path gives null here; Bukkit returns the section itself.
		for (String key : path.split("\\.")) {
			if (!(o instanceof Map<?, ?> m))
				return null;
			o = m.get(key);
		}
		return o;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> m = map;
		for (int i = 0; i < keys.length - 1; i++) {
			Object o = m.get(keys[i]);
			if (!(o instanceof Map)) {
				if (value == null)
					return;
				m.put(keys[i], o = new LinkedHashMap<String, Object>());
			}
			m = (Map<String, Object>) o;
		}
		if (value == null)
			m.remove(keys[keys.length - 1]);
		else
			m.put(keys[keys.length - 1], value);
	}

	@Override
	public String getString(String path) {
		Object o = get(path);
		return o == null ? null : o.toString();
	}

	@Override
	public int getInt(String path) {
		return get(path) instanceof Number n ? n.intValue() : 0;
	}

	@Override
	public long getLong(String path) {
		return get(path) instanceof Number n ? n.longValue() : 0;
	}

	@Override
	public boolean getBoolean(String path) {
		return get(path) instanceof Boolean b && b;
	}

	@Override
	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		keys(map, "", deep, keys);
		return keys;
	}

	private static void keys(Map<?, ?> m, String prefix, boolean deep, Set<String> keys) {
		m.forEach((k, v) -> {
			keys.add(prefix + k);
			if (deep && v instanceof Map<?, ?> sub)
				keys(sub, prefix + k + ".", true, keys);
		});
	}

	@Override
	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		return get(path) instanceof Map<?, ?> m ? new YamlConfiguration((Map<String, Object>) m) : null;
	}

	@Override
	public List<Map<?, ?>> getMapList(String path) {
		List<Map<?, ?>> list = new ArrayList<>();
		if (get(path) instanceof List<?> l)
			for (Object o : l)
				if (o instanceof Map<?, ?> m)
					list.add(m);
		return list;
	}

	@Override
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		// Keeps any scalar as text here; Bukkit's getStringList keeps only strings and primitive
		// wrappers.
		if (get(path) instanceof List<?> l)
			for (Object o : l)
				if (o != null && !(o instanceof Map || o instanceof List))
					list.add(o.toString());
		return list;
	}
}

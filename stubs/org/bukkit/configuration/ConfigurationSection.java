// Stand-in for Bukkit's ConfigurationSection: values under dotted paths
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ConfigurationSection {
	String getString(String path);

	int getInt(String path);

	long getLong(String path);

	boolean getBoolean(String path);

	Object get(String path);

	/** A null value removes the path. */
	void set(String path, Object value);

	Set<String> getKeys(boolean deep);

	ConfigurationSection getConfigurationSection(String path);

	List<Map<?, ?>> getMapList(String path);

	List<String> getStringList(String path);
}

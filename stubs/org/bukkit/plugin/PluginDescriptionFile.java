// Stand-in for Bukkit's PluginDescriptionFile: name, version, main class and commands of plugin.yml
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public final class PluginDescriptionFile {
	private final String name, version, main;
	private final Set<String> commands;

	public PluginDescriptionFile(Reader reader) {
		YamlConfiguration yml = YamlConfiguration.loadConfiguration(reader);
		// A missing name, version or main gives null here; Bukkit's constructor throws
		// InvalidDescriptionException.
		name = yml.getString("name");
		version = yml.getString("version");
		main = yml.getString("main");
		ConfigurationSection c = yml.getConfigurationSection("commands");
		commands = c == null ? Set.of() : c.getKeys(false);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getMain() {
		return main;
	}

	/** The names of the commands. */
	public Set<String> getCommands() {
		return commands;
	}
}

// Stand-in for Bukkit's JavaPlugin: the plug-in's view of its host (data folder, config.yml, commands, resources)
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
	private static final ThreadLocal<Object[]> NEXT = new ThreadLocal<>();
	private static final Map<Class<?>, JavaPlugin> PLUGINS = new ConcurrentHashMap<>();
	private final Server server;
	private final PluginDescriptionFile description;
	private final File dataFolder;
	private final Map<String, PluginCommand> commands = new HashMap<>();
	private volatile boolean enabled;
	private FileConfiguration config;

	/** Host side: what the next plug-in constructed on this thread gets, as Bukkit's plugin loader prepares it. */
	public static void prepare(Server server, PluginDescriptionFile description, File dataFolder) {
		NEXT.set(new Object[] { server, description, dataFolder });
	}

	/**
	 * Bukkit requires its PluginClassLoader instead; here prepare must run first on the same
	 * thread, and one prepare serves one plug-in.
	 */
	protected JavaPlugin() {
		Object[] next = NEXT.get();
		if (next == null)
			throw new IllegalStateException("A plug-in is constructed by its host");
		NEXT.remove();
		server = (Server) next[0];
		description = (PluginDescriptionFile) next[1];
		dataFolder = (File) next[2];
		for (String name : description.getCommands())
			commands.put(name.toLowerCase(), new PluginCommand(name, this));
		PLUGINS.put(getClass(), this);
	}

	public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
		JavaPlugin plugin = PLUGINS.get(type);
		if (plugin == null)
			throw new IllegalArgumentException(type + " is not a loaded plug-in");
		return type.cast(plugin);
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	/** Host side: sets the state, then calls onEnable or onDisable. */
	public final void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		if (enabled)
			onEnable();
		else
			onDisable();
	}

	@Override
	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final String getName() {
		return description.getName();
	}

	@Override
	public final Server getServer() {
		return server;
	}

	@Override
	public final PluginDescriptionFile getDescription() {
		return description;
	}

	@Override
	public final File getDataFolder() {
		return dataFolder;
	}

	@Override
	public Logger getLogger() {
		// Bukkit returns a PluginLogger that prefixes messages with the plug-in's name.
		return Logger.getLogger(getName());
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public InputStream getResource(String path) {
		return getClass().getClassLoader().getResourceAsStream(path);
	}

	/** Copies a resource of the plug-in into the data folder, unless it is there and replace is false. */
	public void saveResource(String path, boolean replace) {
		File out = new File(dataFolder, path);
		try (InputStream in = getResource(path)) {
			if (in == null)
				throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
			// Returns silently; Bukkit logs a warning that the file exists.
			if (out.exists() && !replace)
				return;
			out.getParentFile().mkdirs();
			Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not save " + out, e);
		}
	}

	public FileConfiguration getConfig() {
		if (config == null)
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			getLogger().log(Level.SEVERE, "Could not save config.yml", e);
		}
	}
}

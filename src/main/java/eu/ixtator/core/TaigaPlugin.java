package eu.ixtator.core;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base of the Taiga plug-ins. The fields are set while the plug-in is constructed, so they can be
 * used from the subclass' field initialisers on.
 */
public abstract class TaigaPlugin extends JavaPlugin {
	/** Name from plugin.yml */
	public final String name = getDescription().getName();
	/**
	 * Initialisers run in declaration order, after JavaPlugin's constructor, so the server and
	 * description can be read here.
	 */
	public final PluginManager pluginManager = getServer().getPluginManager();
	public final Logger logger = new Logger(this);
	
	/**
	 * Reads a YAML file of the data folder afresh on every call; a missing file gives an empty
	 * configuration.
	 */
	public final FileConfiguration getConfig(String file) {
		// Nothing is cached; changes to the returned configuration stay in memory unless the
		// caller saves them.
		return YamlConfiguration.loadConfiguration(new File(getDataFolder(), file));
	}
	
	public final void addEventListener(Listener listener) {
		// Handlers are registered under this plug-in, so Bukkit drops them when it is disabled.
		pluginManager.registerEvents(listener, this);
	}
}

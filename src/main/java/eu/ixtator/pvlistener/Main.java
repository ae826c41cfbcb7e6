/*
 * Runs the plugin's lifecycle. onEnable loads the configuration first, then registers listeners,
 * the player manager, the permission checker, permissions and the update checker, and finally
 * picks a storage backend from the configured data type. Flatfile storage is built at once. SQL
 * and Redis storage are built on an async task, which then hands votetop registration back to the
 * main thread. Each getter throws IllegalStateException until its field has been assigned, so the
 * order of the registration steps matters. onDisable undoes only what was actually created, since
 * an early failure in onEnable can leave fields null.
 */
package eu.ixtator.pvlistener;

import eu.ixtator.core.Logger;
import eu.ixtator.core.PermissionManager;
import eu.ixtator.core.Plugin;
import eu.ixtator.core.TaigaPlugin;
import eu.ixtator.core.player.Language;
import eu.ixtator.core.player.PlayerManager;
import eu.ixtator.core.update.UpdateChecker;
import eu.ixtator.pvlistener.commands.PVListener;
import eu.ixtator.pvlistener.commands.Vote;
import eu.ixtator.pvlistener.commands.Votetop;
import eu.ixtator.pvlistener.data.Configuration;
import eu.ixtator.pvlistener.data.DataManager;
import eu.ixtator.pvlistener.data.Flatfile;
import eu.ixtator.pvlistener.data.RedisData;
import eu.ixtator.pvlistener.data.SQL;
import eu.ixtator.pvlistener.events.PlayerJoin;
import eu.ixtator.pvlistener.events.Votifier;
import eu.ixtator.pvlistener.permission.PermissionChecker;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public final class Main extends TaigaPlugin {
	public static final Object LOCK = new Object();
	
	public final Logger logger = new Logger(this);
	
	/** Vote log of the earlier version's handler, PlayerVote */
	public final java.util.logging.Logger voteLogger = java.util.logging.Logger.getLogger(name + ".votes");
	
	/**
	 * Volatile because async tasks and other threads read these fields through the getters.
	 */
	private volatile PlayerManager<VotingPlayer> playerManager = null;
	private volatile Configuration configuration = null;
	private DataManager dataManager = null;
	private PermissionChecker permissionChecker = null;
	private UpdateChecker updater = null;
	/**
	 * Keys are the permission names registered in registerPermissions; unregisterPermissions
	 * removes each of them from the plugin manager at disable.
	 */
	private final Map<String, Boolean> permissions = new HashMap<>();
	
	@Override
	public final void onEnable() {
		// Must come first: the logging level and most later steps read getConfiguration(), which
		// throws until this has run.
		registerConfig();
		logger.setLevel(getConfiguration().logging);
		logger.info("Registered configuration successfully.");
		
		registerEvents();
		logger.info("Registered events successfully.");
		
		registerPlayerManager();
		logger.info("Registered player manager successfully.");
		
		// A null checker means none could be built for the configured rewards. The plugin disables
		// itself and returns, so no permissions, updater, storage or commands get registered.
		permissionChecker = PermissionChecker.getPermissionChecker(this, getConfiguration().rewards);
		if (permissionChecker == null) {
			logger.error("Couldn't initialize permission checker!");
			logger.error("Set require-online to true in the config.yml file");
			logger.error("or install the Importer plugin and a compatible permission plugin.");
			logger.error("Disabling plugin...");
			pluginManager.disablePlugin(this);
			return;
		}
		logger.info("Registered permission checker successfully.");
		
		registerPermissions();
		logger.info("Registered permissions successfully.");
		
		// The "pvlistener.notify" node passed here is the "notify" child registered under
		// "pvlistener" in registerPermissions.
		updater = new UpdateChecker("pvlistener.notify", null, this, null, Plugin.PVLISTENER, false);
		logger.info("Registered updater successfully.");
		
		Configuration conf = getConfiguration();
		// A switch on a String matches case-sensitively, so "mysql" falls through to the default
		// branch and disables the plugin.
		switch (conf.dataType) {
		case "FLATFILE":
			// Built synchronously, so dataManager is already set when registerCommands runs and
			// /votetop can be registered immediately.
			dataManager = new Flatfile(new File(conf.host));
			break;
		case "MYSQL":
			// Connects off the main thread. After assigning dataManager, the task calls
			// registerVotetopLate, which swaps the placeholder /votetop executor for the real one.
			new Task() {
				@Override
				public final void run() {
					dataManager = SQL.MySQL(Main.this, conf.host, conf.port, conf.username, conf.password, conf.database);
					registerVotetopLate();
				}
			}.async();
			break;
		case "SQLITE":
			new Task() {
				@Override
				public final void run() {
					dataManager = SQL.SQLite(Main.this, conf.host);
					registerVotetopLate();
				}
			}.async();
			break;
		case "MARIADB":
			new Task() {
				@Override
				public final void run() {
					dataManager = SQL.MariaDB(Main.this, conf.host, conf.port, conf.username, conf.password, conf.database);
					registerVotetopLate();
				}
			}.async();
			break;
		case "REDIS":
			new Task() {
				@Override
				public final void run() {
					dataManager = new RedisData(conf.host, conf.port, conf.password);
					registerVotetopLate();
				}
			}.async();
			break;
		default:
			logger.error("Couldn't initialize the data manager!");
			logger.error("Please check your config.yml and use a correct data type.");
			logger.error("Disabling plugin...");
			// The plugin is disabled here before any command gets an executor.
			pluginManager.disablePlugin(this);
			return;
		}
		
		// With an async backend, dataManager may still be null at this point, which is the case
		// registerCommands handles for /votetop.
		registerCommands();
		logger.info("Registered commands successfully.");
		logger.info(name + " has been enabled.");
	}
	
	@Override
	public final void onDisable() {
		// onDisable can follow an aborted onEnable, so each resource is closed only if it was
		// created.
		if (playerManager != null) {
			playerManager.close();
			logger.info("Closed player manager successfully.");
		}
		if (updater != null) {
			updater.cancel();
			logger.info("Closed updater successfully.");
		}
		// Safe to call after an aborted enable; the map is then empty and only the wildcard node
		// is removed.
		unregisterPermissions();
		logger.info("Unregistered permissions successfully.");
		logger.info(name + " has been disabled.");
	}
	
	/**
	 * For SQL and Redis backends this throws until the async connect task has assigned the field.
	 */
	public final DataManager getDataManager() throws IllegalStateException {
		if (dataManager == null) {
			throw new IllegalStateException("DataManager not initialized!");
		} else {
			return dataManager;
		}
	}

	public final Configuration getConfiguration() throws IllegalStateException {
		if (configuration == null) {
			throw new IllegalStateException("Configuration not initialized!");
		} else {
			return configuration;
		}
	}
	
	public final PlayerManager<VotingPlayer> getPlayerManager() throws IllegalStateException {
		if (playerManager == null) {
			throw new IllegalStateException("PlayerManager not initialized!");
		} else {
			return playerManager;
		}
	}
	
	public final PermissionChecker getPermissionChecker() throws IllegalStateException {
		if (permissionChecker == null) {
			throw new IllegalStateException("PermissionChecker not initialized!");
		} else {
			return permissionChecker;
		}
	}
	
	/**
	 * Any sender that is not a Player, such as the console or a command block, gets the shared
	 * console VotingPlayer built in registerPlayerManager.
	 */
	public final VotingPlayer getVotingPlayer(CommandSender sender) {
		return sender instanceof Player ? getPlayerManager().getPlayer((Player)sender) :
			getPlayerManager().console;
	}
	
	private final void registerCommands() {
		Vote vote = new Vote();
		getCommand("vote").setExecutor(vote);
		
		// PVListener command
		PVListener pvl = new PVListener();
		getCommand("pvlistener").setExecutor(pvl);
		getCommand("pvlistener").setTabCompleter(pvl);
		
		// Votetop command
		try {
			registerVotetop();
		} catch (IllegalStateException e) {
			logger.notice("Waiting for votetop initialization until DataManager is present");
			getCommand("votetop").setExecutor((s, c, l, a) -> {
				s.sendMessage(ChatColor.RED + "The votetop command is not initialized!");
				return true;
			});
		}
	}
	
	private final void registerVotetopLate() {
		// Called from an async backend task; runTask moves the executor swap onto the server's
		// main thread on a later tick.
		getServer().getScheduler().runTask(this, this::registerVotetop);
	}
	
	private final void registerVotetop() throws IllegalStateException {
		Votetop votetop = new Votetop();
		getCommand("votetop").setExecutor(votetop);
		getCommand("votetop").setTabCompleter(votetop);
	}
	
	private final void registerEvents() {
		addEventListener(new PlayerJoin());
		addEventListener(new Votifier());
	}
	
	private final void registerConfig() {
		// With replace set to false, files already in the data folder are kept and only missing
		// ones are written.
		saveResource("config.yml", false);
		saveResource("lang/config.yml", false);
		saveResource("lang/en_us.yml", false);
		saveResource("lang/en_uk.yml", false);
		saveResource("lang/lol_us.yml", false);
		saveResource("lang/en_pt.yml", false);
		saveResource("lang/nl_nl.yml", false);

		configuration = new Configuration(this);
	}
	
	public final void reloadConfiguration() {
		// Only the reference is swapped; objects that captured the old Configuration, such as conf
		// in onEnable, keep seeing the old values.
		configuration = new Configuration(this);
		System.gc();
	}
	
	private final void registerPlayerManager() {
		// The console player has no Bukkit player and a null uuid, and it sends messages to the
		// log through Language.consoleMessage instead of to chat.
		VotingPlayer console = new VotingPlayer(null) {
			@Override
			public final void sendMessage(String message, Map<String, String> placeholders) {
				Language.consoleMessage(logger, language, message, placeholders);
			}
		};
		playerManager = PlayerManager.register(VotingPlayer.class, this, getConfig("lang/config.yml").getString("default-language"), Language.loadLanguages(this), console);
		// The language can be set only after registration, because the default language comes from
		// the player manager.
		console.setLanguage(playerManager.getDefaultLanguage());
	}
	
	private final void registerPermissions() {
		logger.debug("Registering permissions");
		// Builds a three-level tree: the top-level commands under "pvlistener", subcommands under
		// "pvlistener.pvlistener", and one node per reward under "pvlistener.reward".
		PermissionManager main = new PermissionManager("pvlistener", true);
		main.register("notify", "Allows you to get PVListener notifications");
		main.register("vote", "Allows you to use /vote");
		main.register("votetop", "Allows you to use /votetop");
		main.register("pvlistener", "Allows you to use /pvlistener");
		PermissionManager pvl = new PermissionManager("pvlistener.pvlistener", true);
		pvl.register("help", "Allows you to use /pvlistener help");
		pvl.register("version", "Allows you to use /pvlistener version");
		pvl.register("reload", "Allows you to use /pvlistener reload");
		pvl.register("vote", "Allows you to use /pvlistener vote");
		main.addChildren(pvl.complete());
		PermissionManager rewards = new PermissionManager("pvlistener.reward", true);
		getConfiguration().rewards.forEach(r -> {
			// Rewards without a permission are skipped; Reward.setPermission already turns an
			// empty string into null.
			if (r.getPermission() != null && !r.getPermission().isEmpty()) {
				rewards.register(r.getPermission(), "Allows you to get the " + r.name + " reward");
			}
		});
		main.addChildren(rewards.complete());
		// Cleared first so that a repeated registration does not keep names left over from an
		// earlier call.
		permissions.clear();
		permissions.putAll(main.complete());
	}
	
	/**
	 * Appends to votes.log in the data folder; closeHandlers closes it again.
	 */
	public final FileHandler createHandler() throws IOException {
		// The second argument, true, opens votes.log in append mode, so earlier entries are kept.
		return new FileHandler(new File(getDataFolder(), "votes.log").getPath(), true);
	}
	
	public final void closeHandlers() {
		// getHandlers returns an array copy, so removing handlers inside the loop does not disturb
		// the iteration.
		for (Handler handler : voteLogger.getHandlers()) {
			handler.close();
			voteLogger.removeHandler(handler);
		}
	}
	
	private final void unregisterPermissions() {
		logger.debug("Unregistering permissions");
		pluginManager.removePermission("pvlistener.*");
		permissions.keySet().forEach(pluginManager::removePermission);
		permissions.clear();
	}
	
	/**
	 * A BukkitRunnable bound to this plugin. Subclasses implement run(); sync() schedules it on
	 * the main thread for the next tick, and async() runs it on a scheduler worker thread. A
	 * BukkitRunnable instance can be scheduled only once.
	 */
	public static abstract class Task extends BukkitRunnable {
		/**
		 * Resolved once, when the class is initialised, so a Task must not be created before the
		 * plugin instance exists.
		 */
		private static final Main plugin = JavaPlugin.getPlugin(Main.class);
		
		public abstract void run();
		
		public final void sync() {
			runTask(plugin);
		}
		
		public final void async() {
			runTaskAsynchronously(plugin);
		}
	}
}

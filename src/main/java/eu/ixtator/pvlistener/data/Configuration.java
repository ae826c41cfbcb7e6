/*
 * Reads every setting from config.yml once, in the constructor, into public final fields, so later
 * changes to the file are not seen by this object. The reward section is turned into one Reward
 * per child key of "rewards". Missing numbers and booleans take the Bukkit defaults of 0 and
 * false, and missing strings come back as null.
 */
package eu.ixtator.pvlistener.data;

import eu.ixtator.core.Logger;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.Reward;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class Configuration {
	public final Main plugin;
	public final Logger.Level logging;
	public final boolean requireOnline;
	public final int dataLoadDelay;
	public final int pendingDelay;
	public final int voteTopLimit;
	public final boolean fakeEventCall;
	public final boolean broadcast;
	public final boolean broadcastInstant;
	public final boolean broadcastLimit;
	public final boolean player;
	public final boolean playerLimit;
	public final String dataType;
	public final String host;
	public final int port;
	public final String username;
	public final String password;
	public final String database;
	public final Set<Reward> rewards;
	
	public Configuration(Main plugin) {
		this.plugin = plugin;
		FileConfiguration config = plugin.getConfig("config.yml");
		// Enum.valueOf needs the exact constant name, so a value in the wrong case throws
		// IllegalArgumentException, and a missing "logging" key throws NullPointerException.
		logging = Logger.Level.valueOf(config.getString("logging"));
		requireOnline = config.getBoolean("require-online");
		dataLoadDelay = config.getInt("data-load-delay");
		pendingDelay = config.getInt("pending-delay");
		voteTopLimit = config.getInt("vote-top-limit");
		fakeEventCall = config.getBoolean("fake-event-call");
		broadcast = config.getBoolean("vote-broadcast.enabled");
		broadcastInstant = config.getBoolean("vote-broadcast.instant-message");
		broadcastLimit = config.getBoolean("vote-broadcast.limit");
		player = config.getBoolean("vote-player-message.enabled");
		playerLimit = config.getBoolean("vote-player-message.limit");
		dataType = config.getString("data.type");
		host = config.getString("data.host");
		port = config.getInt("data.port");
		username = config.getString("data.username");
		password = config.getString("data.password");
		database = config.getString("data.database");
		rewards = new HashSet<>();
		// getKeys(false) yields only the direct children, so each reward is one named block under
		// "rewards". If the section is absent, getConfigurationSection returns null and this line
		// throws.
		for (String name : config.getConfigurationSection("rewards").getKeys(false)) {
			// The trailing dot lets each field name be appended directly, so a reward named
			// "daily" reads "rewards.daily.chance", "rewards.daily.command" and so on.
			String key = "rewards." + name + ".";
			String command = config.getString(key + "command");
			String broadcast = config.getString(key + "broadcast");
			String playerMessage = config.getString(key + "player-message");
			String permission = config.getString(key + "permission");
			int chance = config.getInt(key + "chance");
			int countTotal = config.getInt(key + "count-total");
			int countDay = config.getInt(key + "count-day");
			int countWeek = config.getInt(key + "count-week");
			int countMonth = config.getInt(key + "count-month");
			// A HashSet gives no iteration order, so rewards are not visited in the order the file
			// lists them.
			rewards.add(new Reward(name, command, broadcast, playerMessage, permission, chance, countTotal, countDay, countWeek, countMonth));
		}
	}
	
}

/*
 * Persists voting players and their pending votes in two SQL tables through one shared SQLManager.
 * Instances come only from the MySQL, SQLite and MariaDB factories, and the constructor creates
 * both tables when they are absent. Each public data method queues an asynchronous Main.Task that
 * holds Main.LOCK for its whole statement sequence. The manager keeps a single current statement,
 * so the prepare, bind, execute, commit and closeStatement calls must reach it in order without
 * another task interleaving. Results go to a DataCallback through setResult followed by sync.
 */
package eu.ixtator.pvlistener.data;

import eu.ixtator.core.TaigaPlugin;
import eu.ixtator.core.sql.SQLManager;
import eu.ixtator.core.sql.SQLResult;
import eu.ixtator.core.task.Date;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.PendingVote;
import eu.ixtator.pvlistener.ValueTreeMap;
import eu.ixtator.pvlistener.VotingPlayer;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.entity.Player;

public class SQL implements DataManager {
	/**
	 * Shared by every task and holding one current statement at a time, so it is used only inside
	 * synchronized(Main.LOCK).
	 */
	private final SQLManager manager;
	
	/**
	 * Private so that connections are made only by the factories below; table creation runs here,
	 * before any load or save can use the manager.
	 */
	private SQL(SQLManager manager) {
		this.manager = manager;
		Structure.set(this.manager);
	}
	
	/**
	 * Looks up the player's row by uuid. An empty result means a first-time player, who gets a
	 * VotingPlayer with the current date as last vote and all four counts at 0, and a matching row
	 * is inserted so later loads find it.
	 */
	public void loadPlayer(final UUID uuid, final Player player, final DataCallback<VotingPlayer> callback) {
		new Main.Task() {
			public final void run() {
				synchronized(Main.LOCK) {
					manager.prepareStatement("SELECT * FROM `pvlistener_players` WHERE `uuid` = ?;");
					manager.addString(1, uuid.toString());
					SQLResult result = manager.get();
					
					// isBeforeFirst is false when the result has no rows. The callback fires
					// before the insert, so the caller does not wait on the write; the insert sets
					// only uuid and lastVote and leaves the counts to their column defaults of 0.
					if(!result.isBeforeFirst()) {
						Date lastVote = new Date();
						
						callback.setResult(new VotingPlayer(uuid, player, lastVote, 0, 0, 0, 0));
						callback.sync();
						
						manager.closeStatement();
						manager.prepareStatement("INSERT INTO `pvlistener_players` ( `uuid`, `lastVote` ) VALUES ( ?, ?);");
						manager.addString(1, uuid.toString());
						manager.addLong(2, lastVote.raw());
						manager.update();
						manager.commit();
						manager.closeStatement();
					} else {
						// uuid is the primary key, so there is exactly one row here and a single
						// next() moves onto it.
						result.next();
						// lastVote is stored as the long from Date.raw() and rebuilt through
						// Date's string constructor.
						Date lastVote = new Date(String.valueOf(result.getLong("lastVote")));
						int countTotal = result.getInt("countTotal");
						int countDay = result.getInt("countDay");
						int countWeek = result.getInt("countWeek");
						int countMonth = result.getInt("countMonth");
						
						manager.closeStatement();
						callback.setResult(new VotingPlayer(uuid, player, lastVote, countTotal, countDay, countWeek, countMonth));
						callback.sync();
					}
				}
			}
		}.async();
	}
	
	/**
	 * Reads and then deletes every stored pending vote for the player, so each is delivered once.
	 * A null player fails at once on the calling thread rather than inside the task.
	 */
	public void loadPendingVotes(final VotingPlayer player, final DataCallback<Set<PendingVote>> callback) {
		if(player == null) {
			throw new IllegalArgumentException("Player cannot be null");
		}
		new Main.Task() {
			public final void run() {
				synchronized(Main.LOCK) {
					manager.prepareStatement("SELECT * FROM `pvlistener_votes` WHERE `uuid` = ?;");
					manager.addString(1, player.uuid.toString());
					SQLResult result = manager.get();
					
					// Ordered by vote date; votes of the same date are kept in the order read.
					Set<PendingVote> votes = new TreeSet<PendingVote>((e, f) -> e.date.compareTo(f.date) < 0 ? -1 : 1);
					while(result.next()) {
						// timestamp is stored as INT seconds and handed to PendingVote as its
						// decimal string.
						String timestamp = String.valueOf(result.getInt("timestamp"));
						String service = result.getString("service");
						votes.add(new PendingVote(player, timestamp, service));
					}
					
					manager.closeStatement();
					// The callback gets the set before the DELETE runs. Both steps sit in the same
					// lock hold, and addPendingVote takes the same lock, so no new vote can be
					// inserted between the read and the delete and be lost.
					callback.setResult(votes);
					callback.sync();
					manager.prepareStatement("DELETE FROM `pvlistener_votes` WHERE `uuid` = ?;");
					manager.addString(1, player.uuid.toString());
					manager.update();
					manager.commit();
					manager.closeStatement();
				}
			}
		}.async();
	}
	
	/**
	 * Inserts one pending vote and leaves id to the database. The callback receives no result;
	 * sync runs only after the insert is committed.
	 */
	public void addPendingVote(final UUID uuid, final String service, final int timestamp, final DataCallback<?> callback) {
		new Main.Task() {
			public final void run() {
				synchronized(Main.LOCK) {
					manager.prepareStatement("INSERT INTO `pvlistener_votes` ( `uuid`, `timestamp`, `service` ) VALUES ( ?, ?, ? );");
					manager.addString(1, uuid.toString());
					manager.addInt(2, timestamp);
					manager.addString(3, service);
					manager.update();
					manager.commit();
					manager.closeStatement();
					
					callback.sync();
				}
			}
		}.async();
	}
	
	/**
	 * Writes the last vote and all four counts to the player's existing row. It never inserts, so
	 * the row must already exist, which loadPlayer ensures. Locking the player as well keeps code
	 * that also synchronizes on it from changing the six values while they are read.
	 */
	public void setLastVote(VotingPlayer player, DataCallback<?> callback) {
		new Main.Task() {
			public final void run() {
				synchronized(Main.LOCK) {
					synchronized(player) {
						manager.prepareStatement("UPDATE `pvlistener_players` SET `lastVote` = ?, `countTotal` = ?, `countDay` = ?, `countWeek` = ?, `countMonth` = ? WHERE `uuid` = ?;");
						manager.addLong(1, player.getLastVote().raw());
						manager.addInt(2, player.getCountTotal());
						manager.addInt(3, player.getCountDay());
						manager.addInt(4, player.getCountWeek());
						manager.addInt(5, player.getCountMonth());
						manager.addString(6, player.uuid.toString());
						manager.update();
						manager.commit();
						manager.closeStatement();
						callback.sync();
						// countUpdated runs only after the commit and the callback.
						player.countUpdated();
					}
				}
			}
		}.async();
	}
	
	/**
	 * Builds one ranking per period, keyed 0 total, 1 day, 2 week, 3 month. The key also serves as
	 * the filter bound in addVoteTop.
	 */
	public void loadVoteTop(DataCallback<Map<Integer, ValueTreeMap<UUID, Integer>>> callback) {
		new Main.Task() {
			public final void run() {
				synchronized(Main.LOCK) {
					Map<Integer, ValueTreeMap<UUID, Integer>> top = new HashMap<Integer, ValueTreeMap<UUID, Integer>>();
					
					addVoteTop(top, "countTotal", 0);
					addVoteTop(top, "countDay", 1);
					addVoteTop(top, "countWeek", 2);
					addVoteTop(top, "countMonth", 3);
					
					callback.setResult(top);
					callback.sync();
				}
			}
		}.async();
	}
	
	/**
	 * column is spliced into the SQL text rather than bound, so it must be one of the fixed column
	 * names that loadVoteTop passes.
	 */
	private final void addVoteTop(Map<Integer, ValueTreeMap<UUID, Integer>> top, String column, int type) {
		manager.prepareStatement("SELECT `uuid`, `lastVote`, `" + column + "` FROM `pvlistener_players` ORDER BY `" + column + "` DESC;");
		SQLResult result = manager.get();
		
		// The comparator reverses the natural order of its two arguments.
		ValueTreeMap<UUID, Integer> count = new ValueTreeMap<UUID, Integer>((i, j) -> j.compareTo(i));
		// Ranked by the period's own count and cut at the limit once the period filter has passed.
		while(result.next() && count.size() < plugin.getConfiguration().voteTopLimit) {
			// Type 0 keeps every row. Otherwise a row counts only when LastVote.compare of its
			// last vote against now is below the type: for type 2 a result of 1 is kept and a
			// result of 2 is skipped. Rows arrive ordered by the count descending, so the first
			// rows that pass are the highest.
			if(type == 0 || VotingPlayer.LastVote.compare(new Date(String.valueOf(result.getLong("lastVote"))), new Date()) < type) {
				count.put(result.getUUID("uuid"), result.getInt(column));
			}
		}
		
		manager.closeStatement();
		top.put(type, count);
	}
	
	/**
	 * Connects and creates the tables. On SQLException it logs, disables the plugin and returns
	 * null, so callers must check for null.
	 */
	public static final SQL MySQL(TaigaPlugin plugin, String host, int port, String username, String password, String database) {
		try {
			SQL dataManager = new SQL(SQLManager.connectMySQL(plugin, host, port, username, password, database));
			plugin.logger.info("Connected to MySQL successfully.");
			return dataManager;
		} catch(SQLException e) {
			plugin.logger.error("Couldn't connect to MySQL", e);
			plugin.logger.error("Please check your settings in config.yml and check if the database is still up.");
			plugin.logger.error("If you still can't get a connection, visit the following page for more information or support:");
			plugin.logger.error("https://www.spigotmc.org/resources/22812/");
			plugin.logger.error("---");
			plugin.logger.error("No data manager initialised, disabling plugin...");
			plugin.getServer().getPluginManager().disablePlugin(plugin);
		}
		return null;
	}
	
	/**
	 * Same contract as MySQL, against the SQLite file at path.
	 */
	public static final SQL SQLite(TaigaPlugin plugin, String path) {
		try {
			SQL dataManager = new SQL(SQLManager.connectSQLite(plugin, path));
			plugin.logger.info("Connected to SQLite successfully.");
			return dataManager;
		} catch(SQLException e) {
			plugin.logger.error("Couldn't connect to SQLite", e);
			plugin.logger.error("Please check your settings in config.yml and check for eventual file restrictions.");
			plugin.logger.error("If you still can't get a connection, visit the following page for more information or support:");
			plugin.logger.error("https://www.spigotmc.org/resources/22812/");
			plugin.logger.error("---");
			plugin.logger.error("No data manager initialised, disabling plugin...");
			plugin.getServer().getPluginManager().disablePlugin(plugin);
		}
		return null;
	}
	
	/**
	 * Same contract as MySQL, using the MariaDB connection.
	 */
	public static final SQL MariaDB(TaigaPlugin plugin, String host, int port, String username, String password, String database) {
		try {
			SQL dataManager = new SQL(SQLManager.connectMariaDB(plugin, host, port, username, password, database));
			plugin.logger.info("Connected to MariaDB successfully.");
			return dataManager;
		} catch(SQLException e) {
			plugin.logger.error("Couldn't connect to MariaDB", e);
			plugin.logger.error("Please check your settings in config.yml and check if the database is still up.");
			plugin.logger.error("If you still can't get a connection, visit the following page for more information or support:");
			plugin.logger.error("https://www.spigotmc.org/resources/22812/");
			plugin.logger.error("---");
			plugin.logger.error("No data manager initialised, disabling plugin...");
			plugin.getServer().getPluginManager().disablePlugin(plugin);
		}
		return null;
	}
	
	/* SQL Structure */
	private static final class Structure {
		/**
		 * Creates both tables only when they are absent. Existing tables are left as they are, so
		 * column changes here do not reach existing databases.
		 */
		private static final void set(SQLManager manager) {
			// SQLite does not accept the AUTO_INCREMENT keyword. There an INTEGER PRIMARY KEY
			// column aliases the rowid, so inserts that omit id still get one.
			boolean incr = manager.dataType != SQLManager.DataType.SQLITE;
			
			// The uuid primary key allows one row per player. The count defaults of 0 are what a
			// first-join insert relies on.
			manager.fastExecute(
				"CREATE TABLE IF NOT EXISTS `pvlistener_players` ( " +
					"`uuid` VARCHAR ( 64 ) NOT NULL, " +
					"`lastVote` BIGINT NOT NULL, " +
					"`countTotal` INT NOT NULL DEFAULT 0, " +
					"`countDay` INT NOT NULL DEFAULT 0, " +
					"`countWeek` INT NOT NULL DEFAULT 0, " +
					"`countMonth` INT NOT NULL DEFAULT 0, " +
					"PRIMARY KEY ( uuid ) " +
				");"
			);
			
			manager.fastExecute(
				"CREATE TABLE IF NOT EXISTS `pvlistener_votes` (" +
					(incr ? " `id` INT NOT NULL AUTO_INCREMENT," : " `id` INTEGER NOT NULL,") +
					" `uuid` VARCHAR ( 64 ) NOT NULL, " +
					"`timestamp` INT NOT NULL, " +
					"`service` VARCHAR ( 32 ) NOT NULL, " +
					"PRIMARY KEY ( id ) " +
				");"
			);
		}
	}
}

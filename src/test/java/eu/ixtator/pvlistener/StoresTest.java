/*
 * Runs the vote, restart and top checks on each storage type, an SQLite day top, and a failed
 * MariaDB login. Every parameterised run first clears the shared MariaDB tables and Redis, so both
 * servers must be up even for the file stores.
 */
package eu.ixtator.pvlistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import redis.clients.jedis.Jedis;

/**
 * Each store, with MariaDB (serving MYSQL and MARIADB) and Redis as .ci/run starts them.
 */
class StoresTest extends ServerTest {
	
	final void start(String type, String password) throws Exception {
		boolean redis = type.equals("REDIS");
		// SQLITE and FLATFILE get a file in the test's folder as host; the network stores get the
		// local address, with port 6379 for Redis and 3306 otherwise.
		String host = type.equals("SQLITE") ? file("data.db").getPath() : type.equals("FLATFILE") ? file("data.yml").getPath() : "127.0.0.1";
		start(true, "type: FLATFILE", "type: " + type, "pending-delay: 100", "pending-delay: 0", "data-load-delay: 100", "data-load-delay: 10", "host: plugins/PVListener/data.yml", "host: " + host,
				"port: 3306", "port: " + (redis ? 6379 : 3306), "username: root", "username: pvlistener", "password: ''", "password: " + password);
	}
	
	@ParameterizedTest
	@ValueSource(strings = { "FLATFILE", "SQLITE", "MYSQL", "MARIADB", "REDIS" })
	void storeKeepsCountsPendingVotesAndTopAcrossRestart(String type) throws Exception {
		try (Connection sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/pvlistener", "pvlistener", "pvlistener"); Jedis redis = new Jedis("127.0.0.1", 6379)) {
			sql.createStatement().execute("DROP TABLE IF EXISTS pvlistener_players, pvlistener_votes");
			redis.flushDB();
		}
		start(type, type.equals("REDIS") ? "''" : "pvlistener");
		lines("perm P1 pvlistener.*", "join P1");
		// until repeats the command every 100 ms, so votes are sent only once P1's data has
		// loaded.
		until("as P1 vote", "Your votes: 0 total");
		// P2 has never joined, so its vote is expected to wait as pending.
		lines("votifier P1 Site", "votifier P2 Site");
		Thread.sleep(1000); // the stores save asynchronously
		// A fresh store object on the same data
		restart(true);
		// The grants are made again on the new server.
		lines("perm P1 pvlistener.*", "perm P2 pvlistener.*", "join P1", "join P2");
		until("as P1 vote", "[to P1] Your votes: 1 total");
		// P2's pending vote survived the restart and is delivered on join.
		until(null, "[to P2] Thanks for voting on Site, P2!");
		until("votetop", "[console] P2: 1 votes");
		until("votetop", "[console] P1: 1 votes");
		lines("quit P2", "join P2");
		until("as P2 vote", "[to P2] Your votes: 1 total");
		Thread.sleep(1000);
		// Rejoining after delivery must not thank P2 again, so the delivered pending vote was
		// removed from the store.
		assertEquals(1, count("Thanks for voting on Site, P2!"));
	}
	
	@Test
	void sqlPeriodTopRanksByThatPeriodAndAnswersBeforeItLoads() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		try (Connection sql = DriverManager.getConnection("jdbc:sqlite:" + file("data.db").getPath())) {
			sql.createStatement().execute("CREATE TABLE pvlistener_players (uuid VARCHAR(64) PRIMARY KEY, lastVote BIGINT, countTotal INT, countDay INT, countWeek INT, countMonth INT)");
			PreparedStatement insert = sql.prepareStatement("INSERT INTO pvlistener_players (uuid, lastVote, countTotal, countDay) VALUES (?, ?, ?, ?)");
			// P1 leads the total, P2 today, and P3's day was three days ago
			for (Object[] row : new Object[][] { { uuid("P1").toString(), now, 5, 1 }, { uuid("P2").toString(), now, 2, 2 }, { uuid("P3").toString(), now - 3 * 86400, 0, 9 } }) {
				// Binds four columns; countWeek and countMonth stay NULL.
				for (int i = 0; i < 4; i++)
					insert.setObject(i + 1, row[i]);
				insert.execute();
			}
		}
		// Names for the three uuids, since none of them joins.
		write("usercache.txt", uuid("P1") + " P1\n" + uuid("P2") + " P2\n" + uuid("P3") + " P3\n");
		start(true, "type: FLATFILE", "type: SQLITE", "host: plugins/PVListener/data.yml", "host: " + file("data.db").getPath(), "vote-top-limit: 10", "vote-top-limit: 1");
		// While the store is still loading the tops, the command shows them empty
		synchronized (server.getPlugin("PVListener").getClass().getField("LOCK").get(null)) {
			until("votetop day", "daily vote top");
		}
		// With vote-top-limit 1, the day top is P2 with 2: P1 has 1 today and P3's 9 are three
		// days old.
		until("votetop day", "[console] P2: 2 votes");
		assertFalse(printed("P1: 1 votes"));
		assertFalse(printed("P3:"));
	}
	
	@Test
	void wrongPasswordDisablesThePlugin() throws Exception {
		start("MARIADB", "wrong");
		until(null, "Couldn't connect to MariaDB");
		until(null, "No data manager initialised, disabling plugin...");
		until(null, "PVListener has been disabled.");
		lines("vote");
		assertFalse(printed("Your votes"));
	}
}

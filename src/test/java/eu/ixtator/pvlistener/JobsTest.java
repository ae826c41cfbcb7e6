/*
 * Runs the PVListener plug-in end to end through the ServerTest harness. Each test starts it and
 * feeds it commands, joins, permission grants and votes. It then checks the printed output, the
 * saved data, the written files and the server's permission table. Output is matched with its
 * prefix, such as [to P1], [console], [server] or [tab], so a message to one player is told apart
 * from a broadcast.
 */
package eu.ixtator.pvlistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * One test a job, each through the stand-in server as a server owner, a player or a vote site.
 */
class JobsTest extends ServerTest {
	/**
	 * Adds a permission requirement to the diamond reward when passed after the text "
	 * diamond:\n". In both tests that use it, only P1, who holds the VIP node or the wildcard,
	 * gets the diamond.
	 */
	static final String VIP = "  diamond:\n    permission: vip\n";
	
	@Test
	void startWritesDefaultsRegistersAndStopUnregisters() throws Exception {
		// Written before the first start so the later read shows that an existing language file is
		// kept rather than overwritten with defaults.
		write("plugins/PVListener/lang/nl_nl.yml", "vote: eigen\n");
		start(true);
		for (String name : List.of("config.yml", "lang/config.yml", "lang/en_us.yml", "lang/en_uk.yml", "lang/lol_us.yml", "lang/en_pt.yml"))
			assertTrue(file("plugins/PVListener/" + name).exists(), name);
		assertEquals("vote: eigen\n", Files.readString(file("plugins/PVListener/lang/nl_nl.yml").toPath()));
		assertTrue(file("data.yml").exists());
		assertTrue(printed("PVListener has been enabled."));
		assertNotNull(server.getPermission("pvlistener.*"));
		lines("votetop", "pvlistener version");
		assertTrue(printed("[console] PVListener by jdoe7"));
		assertTrue(printed("PVListener total vote top"));
		server.stop();
		assertTrue(printed("Closed player manager successfully."));
		assertTrue(printed("Closed updater successfully."));
		// These nodes exist while the plug-in runs, as the wildcard test finds
		// pvlistener.pvlistener.help, so null here shows that stop unregisters them.
		assertNull(server.getPermission("pvlistener.pvlistener.*"));
		assertNull(server.getPermission("pvlistener.pvlistener.help"));
	}
	
	@Test
	void voteForOnlinePlayer() throws Exception {
		start(true);
		// Two votes by one player on one site are not merged: each message, give command and
		// counter below appears twice, and P2 sees only the broadcasts.
		lines("join P1", "join P2", "votifier P1 Site", "votifier P1 Site", "votetop");
		assertEquals(2, count("[to P2] P1 voted for the server on Site!"));
		assertEquals(2, count("[to P1] Thanks for voting on Site, P1!"));
		assertFalse(printed("[to P2] Thanks"));
		assertEquals(2, count("[server] give P1 diamond 1"));
		assertEquals(2, count("[to P2] P1 got a diamond for voting!"));
		assertEquals(2, count("[to P1] Thanks for voting on Site, here is a diamond."));
		assertTrue(printed("[console] P1: 2 votes"));
		YamlConfiguration data = data();
		assertEquals(2, data.getInt(uuid("P1") + ".count-total"));
		assertEquals(2, data.getInt(uuid("P1") + ".count-day"));
		assertEquals(2, data.getInt(uuid("P1") + ".count-month"));
		// A site that sends its timestamp in milliseconds
		Vote vote = new Vote();
		vote.setUsername("P1");
		vote.setServiceName("Other");
		// This timestamp is in milliseconds, not seconds; count-day rising to 3 shows the vote is
		// still counted for today.
		vote.setTimeStamp(String.valueOf(System.currentTimeMillis()));
		server.callEvent(new VotifierEvent(vote));
		assertEquals(3, data().getInt(uuid("P1") + ".count-day"));
	}
	
	@Test
	void voteForOfflinePlayerWaitsUntilJoin() throws Exception {
		start(true, "pending-delay: 100", "pending-delay: 10");
		lines("join P2", "votifier P1 Site");
		// While P1 is offline the vote is only stored: there is no broadcast, and one entry waits
		// under pending-votes.
		assertFalse(printed("voted for the server"));
		assertEquals(1, data().getMapList(uuid("P1") + ".pending-votes").size());
		lines("join P1");
		// Delivery is not immediate after the join, so until waits for the thanks. The total then
		// counts the vote once and the pending list is emptied.
		assertFalse(printed("[to P1] Thanks"));
		until(null, "[to P1] Thanks for voting on Site, P1!");
		assertTrue(printed("[to P2] P1 voted for the server on Site!"));
		assertTrue(printed("[server] give P1 diamond 1"));
		assertEquals(1, data().getInt(uuid("P1") + ".count-total"));
		assertTrue(data().getMapList(uuid("P1") + ".pending-votes").isEmpty());
	}
	
	@Test
	void voteForOfflinePlayerWithoutRequireOnline() throws Exception {
		// With require-online false, votes for players who never joined are broadcast and counted
		// at once. P1 gets the diamond through the VIP node while offline, and P2 gets none.
		start(true, "require-online: true", "require-online: false", "  diamond:\n", VIP);
		lines("join P3", "perm P1 pvlistener.reward.vip", "votifier P1 Site", "votifier P2 Site");
		assertTrue(printed("[to P3] P1 voted for the server on Site!"));
		assertTrue(printed("[server] give P1 diamond 1"));
		assertFalse(printed("[server] give P2"));
		assertEquals(1, data().getInt(uuid("P1") + ".count-total"));
		assertEquals(1, data().getInt(uuid("P2") + ".count-total"));
	}
	
	@Test
	void voteCommandShowsCounts() throws Exception {
		start(true);
		lines("join P1", "votifier P1 Site", "perm P1 pvlistener.vote", "as P1 vote");
		assertTrue(printed("[to P1] Your votes: 1 total, 1 today, 1 this week, 1 this month."));
		// Overwriting en_us.yml with only vote-broadcast removes the vote message, so after the
		// restart the vote command answers with the configuration-problem message instead of the
		// counts.
		write("plugins/PVListener/lang/en_us.yml", "vote-broadcast: voted\n");
		restart(true);
		lines("join P1", "perm P1 pvlistener.vote", "as P1 vote");
		assertTrue(printed("[to P1] This command could not be executed due to a configuration problem."));
	}
	
	@Test
	void votetopRanksPagesAndCompletes() throws Exception {
		start(true, "require-online: true", "require-online: false", "vote-top-limit: 10", "vote-top-limit: 2");
		lines("perm P1 pvlistener.votetop", "join P1", "votifier P1 Site");
		lines("votifier P2 Site", "votifier P2 Site", "votifier P3 Site", "votifier P3 Site", "votifier P3 Site");
		lines("votetop", "as P1 votetop week", "tab console votetop w");
		int p3 = server.output.indexOf("[console] P3: 3 votes");
		// P3's line must come before P2's, so the top is ordered by votes; with the limit at 2,
		// P1's single vote is left out.
		assertTrue(p3 >= 0 && server.output.indexOf("[console] P2: 2 votes") > p3);
		assertFalse(printed("P1: 1 votes"));
		assertTrue(printed("[to P1] ----- PVListener weekly vote top (Page 1/1) -----"));
		assertTrue(printed("[to P1] P3: 3 votes"));
		assertTrue(printed("[tab] week"));
	}
	
	@Test
	void pvlistenerHelpVersionReloadAndFakeVote() throws Exception {
		start(true);
		lines("perm P1 pvlistener.*", "join P1", "as P1 pvlistener help", "pvlistener vote P1", "tab console pvlistener v", "tab P1 pvlistener vote P");
		assertTrue(printed("[to P1] ----- PVListener help (Page 1/1) -----"));
		assertTrue(printed("[to P1] /pvlistener version - Shows version info"));
		assertTrue(printed("[to P1] P1 voted for the server on PVListener!"));
		assertTrue(printed("The vote has been sent."));
		assertTrue(printed("[tab] version, vote"));
		assertTrue(printed("[tab] P1"));
		String config = Files.readString(file("plugins/PVListener/config.yml").toPath());
		// Fake events are switched on and broadcasts off, then the config is reloaded. The next
		// fake vote reaches P1 as a thanks naming Other but is not broadcast, which shows reload
		// read the edited file.
		write("plugins/PVListener/config.yml", config.replace("fake-event-call: false", "fake-event-call: true").replace("vote-broadcast:\n  enabled: true", "vote-broadcast:\n  enabled: false"));
		lines("pvlistener reload", "pvlistener vote P1 Other");
		assertTrue(printed("The configuration has been reloaded."));
		assertTrue(printed("[to P1] Thanks for voting on Other, P1!"));
		assertFalse(printed("voted for the server on Other"));
	}
	
	@Test
	void messagesComeFromTheDefaultLanguage() throws Exception {
		// Language.loadLanguages skips lang/config.yml, so this settings file never becomes a
		// locale of its own.
		write("plugins/PVListener/lang/config.yml", "default-language: nl_nl\n");
		start(true);
		lines("perm P1 pvlistener.vote", "join P1", "votifier P1 Site", "as P1 vote");
		assertTrue(printed("[to P1] P1 heeft op de server gestemd via Site!"));
		assertTrue(printed("[to P1] Bedankt voor je stem op Site, P1!"));
		assertTrue(printed("[to P1] Jouw stemmen: 1 in totaal, 1 vandaag, 1 deze week, 1 deze maand."));
		for (String locale : List.of("en_us", "en_uk", "lol_us", "en_pt", "nl_nl")) {
			YamlConfiguration language = YamlConfiguration.loadConfiguration(file("plugins/PVListener/lang/" + locale + ".yml"));
			for (String key : List.of("vote-broadcast", "vote-player-message", "vote", "help", "no-permission", "vote-usage", "reload", "player-not-found", "fake-vote", "votetop-usage"))
				assertNotNull(language.getString(key.startsWith("vote") && !key.endsWith("usage") ? key : "pvlistener." + key), locale + " " + key);
		}
	}
	
	@Test
	void wildcardGrantsEveryPermission() throws Exception {
		start(true, "  diamond:\n", VIP);
		lines("join P1", "join P2", "perm P1 pvlistener.*");
		// P1 holds only the wildcard, yet no command is refused and the VIP reward applies, while
		// P2's vote gets no diamond.
		lines("as P1 vote", "as P1 votetop", "as P1 pvlistener help", "as P1 pvlistener version", "as P1 pvlistener reload", "as P1 pvlistener vote P1", "votifier P2 Site");
		assertFalse(printed("[to P1] You don't have permission"));
		assertTrue(printed("[server] give P1 diamond 1"));
		assertFalse(printed("[server] give P2"));
		for (String node : List.of("notify", "vote", "votetop", "pvlistener", "pvlistener.help", "pvlistener.version", "pvlistener.reload", "pvlistener.vote", "reward.vip"))
			assertNotNull(server.getPermission("pvlistener." + node), node);
	}
	
	@Test
	void updateNoticeReachesConsoleAndNotifyHolders() throws Exception {
		// Port 0 picks a free port. Only resource 22812, the PVLISTENER id, gets 9.9.9; other
		// queries get 3.0.0, the running version, which is never reported.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getQuery().equals("resource=22812") ? "9.9.9" : "3.0.0").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// Set before start because UpdateChecker reads the property when it is constructed.
		System.setProperty("taiga.update.url", "http://localhost:" + http.getAddress().getPort() + "/?resource=");
		try {
			start(true);
			lines("perm P1 pvlistener.notify");
			// The check runs asynchronously, so until waits for the line; [NOTICE] is the prefix
			// that Logger.notice adds.
			until(null, "[NOTICE] A new version of PVListener is available: 9.9.9 (you have 3.0.0)");
			lines("join P1", "join P2");
			assertTrue(printed("[to P1] A new version of PVListener is available: 9.9.9"));
			// P1, given the notify node before joining, is told on join; P2 without it is not.
			assertFalse(printed("[to P2] A new version"));
		} finally {
			http.stop(0);
		}
	}
}

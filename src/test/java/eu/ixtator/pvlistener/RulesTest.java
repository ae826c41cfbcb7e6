/*
 * Checks single rules of the plug-in: most tests rewrite config.yml through start's old/new pairs,
 * may seed data.yml, feed console lines such as joins, votes and grants, then count matching
 * output lines or read data.yml back. LastVote.compare and ValueTreeMap are called directly.
 */
package eu.ixtator.pvlistener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixtator.core.task.Date;
import eu.ixtator.pvlistener.VotingPlayer.LastVote;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
class RulesTest extends ServerTest {
	
	@Test
	void startGoesNoFurtherAfterDisabling() throws Exception {
		// An unknown storage type is expected to end start-up before commands are registered or
		// the enabled message is printed.
		start(true, "type: FLATFILE", "type: NOSQL");
		assertTrue(printed("Couldn't initialize the data manager!"));
		assertFalse(printed("Registered commands successfully."));
		assertFalse(printed("PVListener has been enabled."));
		// A reward permission with require-online: false needs the Importer
		start(false, "require-online: true", "require-online: false", "  diamond:\n", JobsTest.VIP);
		assertTrue(printed("Couldn't initialize permission checker!"));
		assertNull(server.getPermission("pvlistener.*"));
		assertFalse(printed("PVListener has been enabled."));
		// With the plug-in stopped, the server itself is expected to run vote.
		lines("vote");
		assertTrue(printed("[server] vote"));
	}
	
	@Test
	void rewardsRunOnTheirCountChanceAndPermission() throws Exception {
		start(true, "  diamond:\n", "  third:\n    command: third\n    count-total: 3\n  second:\n    command: second\n    count-day: 2\n"
				+ "  lucky:\n    command: lucky\n    chance: 1\n  vip:\n    command: vip\n    permission: vip\n  diamond:\n");
		lines("join P1", "votifier P1 Site", "votifier P1 Site", "votifier P1 Site", "perm P1 pvlistener.reward.vip", "votifier P1 Site");
		// Four votes in one day give totals and day counts of 1 to 4: count-total 3 and count-day
		// 2 match once each, chance 1 fires on all four, and vip fires only on the fourth, after
		// the grant.
		assertEquals(1, count("[server] third"));
		assertEquals(1, count("[server] second"));
		assertEquals(4, count("[server] lucky"));
		assertEquals(1, count("[server] vip"));
	}
	
	@Test
	void periodsResetAsTheCalendarMovesOn() {
		Date stored = date(2026, 3, 4, 12);
		// From noon of the stored day: the next day gives DAY, six days later gives WEEK rather
		// than DAY, the next month or year gives MONTH, and an earlier time gives 0.
		assertEquals(0, LastVote.compare(stored, date(2026, 3, 4, 18)));
		assertEquals(LastVote.DAY, LastVote.compare(stored, date(2026, 3, 5, 12)));
		assertEquals(LastVote.WEEK, LastVote.compare(stored, date(2026, 3, 10, 12)));
		assertEquals(LastVote.MONTH, LastVote.compare(stored, date(2026, 4, 1, 12)));
		assertEquals(LastVote.MONTH, LastVote.compare(stored, date(2027, 1, 1, 12)));
		assertEquals(0, LastVote.compare(stored, date(2026, 3, 1, 12)));
	}
	
	static final Date date(int year, int month, int day, int hour) {
		Date date = new Date();
		date.set(year, month, day, hour, 0, 0);
		return date;
	}
	
	@Test
	void voteTopOrdersByValueAndKeepsTies() {
		// Values run from high to low, and equal values are expected in the order they were put.
		ValueTreeMap<String, Integer> top = new ValueTreeMap<>((i, j) -> j.compareTo(i));
		top.put("a", 1);
		top.put("b", 2);
		top.put("c", 2);
		top.put("a", 3);
		assertEquals(List.of("a", "b", "c"), List.copyOf(top.keySet()));
		top.remove("b");
		assertEquals(List.of("a", "c"), List.copyOf(top.keySet()));
		// An earlier key among equal values, left of a later one once the tree has rebalanced
		for (String key : List.of("x", "y", "z"))
			top.put(key, 1);
		top.remove("x");
		top.put("x", 1);
		// Removed and put back, x is the newest key of value 1, so it follows y and z.
		assertEquals(List.of("a", "c", "y", "z", "x"), List.copyOf(top.keySet()));
	}
	
	@Test
	void pendingVotesHonourTheBroadcastAndPlayerLimits() throws Exception {
		write("data.yml", uuid("P1") + ":\n  pending-votes:\n  - {timestamp: 1000, service: A}\n  - {timestamp: 2000, service: B}\n");
		// start replaces every occurrence, so each limit: false becomes true; P2 joins first to
		// receive the broadcasts of P1's join.
		start(true, "pending-delay: 100", "pending-delay: 0", "limit: false", "limit: true");
		lines("join P2", "join P1");
		assertEquals(1, count("[to P2] P1 voted for the server on A!"));
		assertFalse(printed("voted for the server on B"));
		assertEquals(1, count("[to P1] Thanks for voting on A, P1!"));
		assertFalse(printed("Thanks for voting on B, P1!"));
		// Only vote A is broadcast and thanked, yet both votes pay the diamond, so the limits
		// cover messages only.
		assertEquals(2, count("[server] give P1 diamond 1"));
	}
	
	@Test
	void voterIsThankedWithoutBroadcast() throws Exception {
		start(true, "vote-broadcast:\n  enabled: true", "vote-broadcast:\n  enabled: false");
		lines("join P1", "votifier P1 Site");
		assertFalse(printed("voted for the server"));
		assertTrue(printed("[to P1] Thanks for voting on Site, P1!"));
		// A pending vote broadcast at once is not broadcast again on join, but the voter is thanked
		start(true, "instant-message: false", "instant-message: true", "pending-delay: 100", "pending-delay: 0");
		// P1 votes before joining, so instant-message broadcasts a vote that is still pending.
		lines("join P2", "votifier P1 Site", "join P1");
		assertEquals(1, count("[to P2] P1 voted for the server on Site!"));
		assertTrue(printed("[to P1] Thanks for voting on Site, P1!"));
	}
	
	@Test
	void periodTopsHoldOnlyThatPeriodsVotes() throws Exception {
		long threeDaysAgo = System.currentTimeMillis() / 1000 - 3 * 86400;
		write("data.yml", uuid("P1") + ":\n  last-vote: " + threeDaysAgo + "\n  count-total: 5\n  count-day: 5\n  count-week: 5\n  count-month: 5\n");
		start(true);
		lines("votetop day", "votetop total");
		// The last vote was three days ago, so only the total top is expected to show 5.
		assertEquals(1, count(": 5 votes"));
		lines("join P1", "votifier P1 Site");
		assertEquals(6, data().getInt(uuid("P1") + ".count-total"));
		// The next vote adds to the total, 5 to 6, but restarts the stale day count at 1.
		assertEquals(1, data().getInt(uuid("P1") + ".count-day"));
	}
	
	@Test
	void refusesWithoutPermissionAndShowsUsage() throws Exception {
		start(true);
		lines("join P1", "as P1 vote", "as P1 votetop", "as P1 pvlistener", "perm P1 pvlistener.pvlistener", "as P1 pvlistener reload", "as P1 pvlistener vote");
		lines("perm P1 pvlistener.pvlistener.vote", "as P1 pvlistener vote", "votetop xyz");
		// Refused are vote, votetop and pvlistener with no grant, then reload and vote with only
		// pvlistener.pvlistener: 3 plus 2.
		assertEquals(5, count("[to P1] You don't have permission to do that."));
		assertTrue(printed("[to P1] Usage: /pvlistener vote <player> [service]"));
		assertTrue(printed("Usage: /votetop [total|day|week|month] [page]"));
	}
}

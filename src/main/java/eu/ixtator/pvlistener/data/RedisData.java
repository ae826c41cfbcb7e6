/*
 * Stores vote data in Redis through a pool of "pvlistener" clients. Every operation runs in an
 * async Main.Task, stores any result on the callback with setResult, and then calls sync to hand
 * it back. Pending votes take an id from a counter and keep their timestamp and service under that
 * id; each player's set lists the ids. The vote top scans all total-count keys and fills four
 * bounded maps in a single pass.
 */
package eu.ixtator.pvlistener.data;

import eu.ixtator.core.redis.Redis;
import eu.ixtator.core.redis.RedisPool;
import eu.ixtator.core.task.Date;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.PendingVote;
import eu.ixtator.pvlistener.ValueTreeMap;
import eu.ixtator.pvlistener.VotingPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.entity.Player;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class RedisData implements DataManager {
	
	private final RedisPool pool;
	
	public RedisData(String host, int port, String password) {
		// The pool is created in the constructor, and the success message is logged once that
		// constructor returns.
		this.pool = new RedisPool(plugin, host, port, password);
		plugin.logger.info("Connected to Redis successfully.");
	}
	
	@Override
	public void loadPlayer(UUID uuid, Player player, DataCallback<VotingPlayer> callback) {
		// Schedule async data call
		new Main.Task() {
			@Override
			public void run() {
				Redis redis = pool.getClient("pvlistener");
				Date lastVote = parseDate(redis.get("last-vote", uuid));
				int countTotal = parseInt(redis.get("count-total", uuid));
				int countDay = parseInt(redis.get("count-day", uuid));
				int countWeek = parseInt(redis.get("count-week", uuid));
				int countMonth = parseInt(redis.get("count-month", uuid));
				// The result is set before sync so that run sees it, and the client is closed only
				// afterwards because scheduling does not wait.
				callback.setResult(new VotingPlayer(uuid, player, lastVote, countTotal, countDay, countWeek, countMonth));
				callback.sync();
				redis.close();
			}
		}.async();
	}
	
	@Override
	public void loadPendingVotes(VotingPlayer player, DataCallback<Set<PendingVote>> callback) {
		// Schedule async data call
		new Main.Task() {
			@Override
			public void run() {
				Redis redis = pool.getClient("pvlistener");
				// The set holds the ids of this player's pending votes.
				Set<String> keys = redis.smembers("pending-votes.sets", player.uuid);
				// Ordered by date; votes of the same date are kept in the order read.
				Set<PendingVote> votes = new TreeSet<>((e, f) -> e.date.compareTo(f.date) < 0 ? -1 : 1);
				for (String key : keys) {
					String timestamp = redis.get("pending-votes.timestamp:" + key, null);
					String service = redis.get("pending-votes.service:" + key, null);
					votes.add(new PendingVote(player, timestamp, service));
					// Both value keys are set to null once read, so each id is consumed only once.
					redis.set("pending-votes.timestamp:" + key, null, null);
					redis.set("pending-votes.service:" + key, null, null);
					// Only the ids read leave the set, so a vote added meanwhile stays pending.
					redis.srem("pending-votes.sets", player.uuid, key);
				}
				callback.setResult(votes);
				callback.sync();
				redis.close();
			}
		}.async();
	}
	
	@Override
	public void addPendingVote(UUID uuid, String service, int timestamp, DataCallback<?> callback) {
		// Schedule async data call
		new Main.Task() {
			@Override
			public void run() {
				Redis redis = pool.getClient("pvlistener");
				// incr gives each vote a new id, which names its timestamp and service keys.
				String key = String.valueOf(redis.incr("pending-votes.key", null));
				redis.set("pending-votes.timestamp:" + key, null, String.valueOf(timestamp));
				redis.set("pending-votes.service:" + key, null, service);
				redis.sadd("pending-votes.sets", uuid, key);
				// No result is set, so onCall gets the field's current value, which is null for a
				// fresh callback.
				callback.sync();
				redis.close();
			}
		}.async();
	}
	
	@Override
	public void setLastVote(VotingPlayer player, DataCallback<?> callback) {
		// Schedule async data call
		new Main.Task() {
			@Override
			public void run() {
				synchronized (player) { // Synchronize to handle multiple entries at once
					Redis redis = pool.getClient("pvlistener");
					redis.set("last-vote", player.uuid, String.valueOf(player.getLastVote().raw()));
					redis.set("count-total", player.uuid, String.valueOf(player.getCountTotal()));
					redis.set("count-day", player.uuid, String.valueOf(player.getCountDay()));
					redis.set("count-week", player.uuid, String.valueOf(player.getCountWeek()));
					redis.set("count-month", player.uuid, String.valueOf(player.getCountMonth()));
					// countUpdated runs inside the lock, after all five counters are written.
					player.countUpdated();
					callback.sync();
					redis.close();
				}
			}
		}.async();
	}
	
	@Override
	public void loadVoteTop(DataCallback<Map<Integer, ValueTreeMap<UUID, Integer>>> callback) {
		// Schedule async data call
		new Main.Task() {
			@Override
			public void run() {
				Redis redis = pool.getClient("pvlistener");
				Map<Integer, ValueTreeMap<UUID, Integer>> top = new HashMap<>();
				
				// Get all keys that start with pvlistener.count-total
				plugin.logger.debug("Getting votetop keys");
				List<String> keys = new ArrayList<>();
				// The key form "pvlistener.count-total:<uuid>" is what the parsing below relies
				// on.
				ScanParams params = new ScanParams().match("pvlistener.count-total:*");
				String cursor = ScanParams.SCAN_POINTER_START;
				// SCAN returns its results in batches, and a cursor of "0" marks the end of the
				// iteration.
				do { // Check cursor
					ScanResult<String> result = redis.getJedis().scan(cursor, params);
					cursor = result.getStringCursor();
					plugin.logger.debug("Adding keys; cursor " + cursor);
					keys.addAll(result.getResult());
				} while (!cursor.equals("0"));
				plugin.logger.debug("Loaded keys, initializing maps");
				
				// Initialize maps
				ValueTreeMap<UUID, Integer> total = new ValueTreeMap<>((i, j) -> j.compareTo(i));
				ValueTreeMap<UUID, Integer> day = new ValueTreeMap<>((i, j) -> j.compareTo(i));
				ValueTreeMap<UUID, Integer> week = new ValueTreeMap<>((i, j) -> j.compareTo(i));
				ValueTreeMap<UUID, Integer> month = new ValueTreeMap<>((i, j) -> j.compareTo(i));
				top.put(0, total);
				top.put(1, day);
				top.put(2, week);
				top.put(3, month);
				Map.Entry<UUID, Integer> tlowest = null;
				Map.Entry<UUID, Integer> dlowest = null;
				Map.Entry<UUID, Integer> wlowest = null;
				Map.Entry<UUID, Integer> mlowest = null;
				
				// Parse keys
				plugin.logger.debug("Parsing keys");
				for (String key : keys) {
					int i = key.lastIndexOf(':');
					// The text after the last colon is the player UUID. UUID.fromString throws if
					// that text is not a valid UUID.
					UUID uuid = UUID.fromString(key.substring(i + 1));
					
					tlowest = put(total, uuid, parseInt(redis.get("count-total", uuid)), tlowest);
					// The comparison is done once per player and then checked against each period.
					// A player counts for the month, week or day top only when the result is below
					// that period's constant.
					int compare = VotingPlayer.LastVote.compare(parseDate(redis.get("last-vote", uuid)), new Date());
					if (compare < VotingPlayer.LastVote.MONTH) {
						mlowest = put(month, uuid, parseInt(redis.get("count-month", uuid)), mlowest);
					}
					if (compare < VotingPlayer.LastVote.WEEK) {
						wlowest = put(week, uuid, parseInt(redis.get("count-week", uuid)), wlowest);
					}
					if (compare < VotingPlayer.LastVote.DAY) {
						dlowest = put(day, uuid, parseInt(redis.get("count-day", uuid)), dlowest);
					}
				}
				
				// Send callback
				callback.setResult(top);
				callback.sync();
				redis.close();
			}
		}.async();
	}
	
	/**
	 * This is the same bounded insert as in Flatfile. Until the map reaches voteTopLimit, every
	 * value is added. After that, a value must exceed the tracked lowest to be added, and the old
	 * lowest is removed. The new lastEntry is returned so the caller can pass it back on the next
	 * call.
	 */
	private final <K, V extends Comparable<V>> Map.Entry<K, V> put(ValueTreeMap<K, V> top, K key, V val, Map.Entry<K, V> lowest) {
		Map.Entry<K, V> lowestNew = lowest;
		if (lowestNew == null) {
			top.put(key, val);
			if (top.size() >= plugin.getConfiguration().voteTopLimit) {
				lowestNew = top.lastEntry();
			}
		} else if (val.compareTo(lowestNew.getValue()) > 0) {
			top.put(key, val);
			top.remove(lowestNew.getKey());
			lowestNew = top.lastEntry();
		}
		return lowestNew;
	}
	
	private final int parseInt(String str) {
		// A missing key reads as 0, and a value that is not a number throws NumberFormatException.
		return str == null ? 0 : Integer.parseInt(str);
	}
	
	private final Date parseDate(String raw) {
		// A missing last vote falls back to new Date(), the same construction used as the
		// reference date in loadVoteTop.
		return raw == null ? new Date() : new Date(raw);
	}
	
}

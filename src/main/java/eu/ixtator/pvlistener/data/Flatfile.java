/*
 * Keeps all vote data in one YAML file, with one top-level section per player UUID. Every method
 * works on the in-memory configuration, writes the whole file after each change, and calls onCall
 * directly on the calling thread instead of scheduling it. Pending votes are stored as a list of
 * maps and are removed when read. The vote top is built by scanning every player section for each
 * period.
 */
package eu.ixtator.pvlistener.data;

import com.google.common.base.Charsets;

import eu.ixtator.core.task.Date;
import eu.ixtator.pvlistener.PendingVote;
import eu.ixtator.pvlistener.ValueTreeMap;
import eu.ixtator.pvlistener.VotingPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class Flatfile implements DataManager {
	
	private final File file;
	private final FileConfiguration config;
	
	public Flatfile(File file) {
		this.file = file;
		// When the file is missing, the bundled data.yml is used as the initial content and is
		// written out straight away.
		if (this.file.exists()) {
			this.config = YamlConfiguration.loadConfiguration(file);
		} else {
			this.config = YamlConfiguration.loadConfiguration(new InputStreamReader(plugin.getResource("data.yml"), Charsets.UTF_8));
			save();
		}
	}
	
	@Override
	public void loadPlayer(UUID uuid, Player player, DataCallback<VotingPlayer> callback) {
		Date lastVote = new Date(config.getString(uuid.toString() + ".last-vote"));
		int countTotal = config.getInt(uuid.toString() + ".count-total");
		int countDay = config.getInt(uuid.toString() + ".count-day");
		int countWeek = config.getInt(uuid.toString() + ".count-week");
		int countMonth = config.getInt(uuid.toString() + ".count-month");
		// onCall runs synchronously here, so setResult and the scheduling in DataCallback are not
		// used.
		callback.onCall(new VotingPlayer(uuid, player, lastVote, countTotal, countDay, countWeek, countMonth));
	}
	
	@Override
	public void loadPendingVotes(VotingPlayer player, DataCallback<Set<PendingVote>> callback) {
		if (player == null) {
			throw new IllegalArgumentException("Player cannot be null");
		}
		// Ordered by date; votes of the same date are kept in the order read.
		Set<PendingVote> votes = new TreeSet<>((e, f) -> e.date.compareTo(f.date) < 0 ? -1 : 1);
		for (Map<?, ?> vote : config.getMapList(player.uuid.toString() + ".pending-votes")) {
			// Timestamps are stored as ints, so String.valueOf turns the number back into the
			// string PendingVote takes.
			String timestamp = String.valueOf(vote.get("timestamp"));
			String service = (String) vote.get("service");
			votes.add(new PendingVote(player, timestamp, service));
		}
		// The list is cleared and saved before the callback, so a second load does not hand out
		// the same votes again.
		config.set(player.uuid.toString() + ".pending-votes", null);
		save();
		callback.onCall(votes);
	}
	
	@Override
	public void addPendingVote(UUID uuid, String service, int timestamp, DataCallback<?> callback) {
		Map<String, Object> vote = new HashMap<>();
		vote.put("timestamp", timestamp);
		vote.put("service", service);
		List<Map<?, ?>> votes = config.getMapList(uuid.toString() + ".pending-votes");
		votes.add(vote);
		// The list is written back with set, so the change reaches the configuration even if
		// getMapList returned a separate list.
		config.set(uuid.toString() + ".pending-votes", votes);
		save();
		callback.onCall(null);
	}
	
	@Override
	public void setLastVote(VotingPlayer player, DataCallback<?> callback) {
		config.set(player.uuid.toString() + ".last-vote", player.getLastVote().raw());
		config.set(player.uuid.toString() + ".count-total", player.getCountTotal());
		config.set(player.uuid.toString() + ".count-day", player.getCountDay());
		config.set(player.uuid.toString() + ".count-week", player.getCountWeek());
		config.set(player.uuid.toString() + ".count-month", player.getCountMonth());
		save();
		player.countUpdated();
		callback.onCall(null);
	}
	
	@Override
	public void loadVoteTop(DataCallback<Map<Integer, ValueTreeMap<UUID, Integer>>> callback) {
		Map<Integer, ValueTreeMap<UUID, Integer>> top = new HashMap<>();
		addVoteTop(top, "total", 0);
		addVoteTop(top, "day", 1);
		addVoteTop(top, "week", 2);
		addVoteTop(top, "month", 3);
		callback.onCall(top);
	}
	
	private final void addVoteTop(Map<Integer, ValueTreeMap<UUID, Integer>> top, String key, int type) {
		// The comparator reverses the natural order, and the code treats lastEntry as the current
		// lowest count.
		ValueTreeMap<UUID, Integer> count = new ValueTreeMap<>((i, j) -> j.compareTo(i));
		Map.Entry<UUID, Integer> lowest = null;
		for (String uuid : config.getKeys(false)) {
			// Type 0 (total) takes every player. The other types take a player only if
			// LastVote.compare of the stored last vote against now is below the type number.
			if (type == 0
					// Only count the vote if the last vote was within that region
					|| VotingPlayer.LastVote.compare(new Date(String.valueOf(config.getLong(uuid + ".last-vote"))), new Date()) < type) {
				int c = config.getInt(uuid + ".count-" + key);
				if (lowest == null) {
					count.put(UUID.fromString(uuid), c);
					// Once the map reaches voteTopLimit, the lowest entry is tracked, and a new
					// count must be strictly greater to replace it. With a limit of 3 and counts
					// 5, 2, 7, 4, 4: after 5, 2 and 7 the lowest is 2; the first 4 evicts 2 and
					// becomes the lowest; the second 4 is skipped.
					if (count.size() >= plugin.getConfiguration().voteTopLimit) {
						lowest = count.lastEntry();
					}
				} else if (c > lowest.getValue()) {
					count.remove(lowest.getKey());
					count.put(UUID.fromString(uuid), c);
					lowest = count.lastEntry();
				}
			}
		}
		top.put(type, count);
	}
	
	private void save() {
		try {
			// A failed write is only logged, so the in-memory change stays while the file keeps
			// its old content.
			config.save(file);
		} catch (IOException e) {
			plugin.logger.error("Couldn't save data", e);
		}
	}
	
}

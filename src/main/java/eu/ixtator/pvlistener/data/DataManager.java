/*
 * Defines the storage operations for vote data, each reporting through a DataCallback rather than
 * a return value. The default methods look up the online Player first, so the implementations only
 * deal with a UUID plus a possibly null Player. When the player is offline, loading pending votes
 * takes two steps: the VotingPlayer is loaded first, and its pending votes are loaded inside that
 * callback.
 */
package eu.ixtator.pvlistener.data;

import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.PendingVote;
import eu.ixtator.pvlistener.ValueTreeMap;
import eu.ixtator.pvlistener.VotingPlayer;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public interface DataManager {
	public static final Main plugin = Main.getPlugin(Main.class);
	
	public default void loadPlayer(UUID uuid, DataCallback<VotingPlayer> callback) {
		// Server.getPlayer returns null for an offline UUID, so implementations receive a null
		// Player in that case.
		loadPlayer(uuid, plugin.getServer().getPlayer(uuid), callback);
	}
	
	public void loadPlayer(UUID uuid, Player player, DataCallback<VotingPlayer> callback);
	
	public default void loadPendingVotes(UUID uuid, DataCallback<Set<PendingVote>> callback) {
		Player player = plugin.getServer().getPlayer(uuid);
		// An offline uuid's player is loaded from the store first, since the implementations need
		// a VotingPlayer.
		if (player == null)
			loadPlayer(uuid, null, new DataCallback<VotingPlayer>() {
				@Override
				public final void onCall(VotingPlayer offline) {
					loadPendingVotes(offline, callback);
				}
			});
		else
			loadPendingVotes(plugin.getPlayerManager().getPlayer(player), callback);
	}
	
	public void loadPendingVotes(VotingPlayer player, DataCallback<Set<PendingVote>> callback);
	
	public void addPendingVote(UUID uuid, String service, int timestamp, DataCallback<?> callback);
	
	public void setLastVote(VotingPlayer player, DataCallback<?> callback);
	
	/**
	 * The implementations key the map by 0 for total, 1 for day, 2 for week and 3 for month, each
	 * map holding the highest counts.
	 */
	public void loadVoteTop(DataCallback<Map<Integer, ValueTreeMap<UUID, Integer>>> callback);
	
}

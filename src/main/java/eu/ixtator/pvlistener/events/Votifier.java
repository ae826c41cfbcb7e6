/*
 * Handles incoming Votifier votes. It finds the voter's VotingPlayer from the online registry,
 * then a short-lived cache, and last from the data manager. It then either handles the vote now
 * or, when the voter is offline and must be online, stores it as a pending vote that PlayerJoin
 * delivers.
 */
package eu.ixtator.pvlistener.events;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.PendingVote;
import eu.ixtator.pvlistener.VotingPlayer;
import eu.ixtator.pvlistener.data.Configuration;
import eu.ixtator.pvlistener.data.DataCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class Votifier implements Listener {
	
	/* Dependencies */
	private static final Main plugin = Main.getPlugin(Main.class);
	
	/* Temporarily Players Cache */
	static final Map<UUID, VotingPlayer> playerCache = new HashMap<UUID, VotingPlayer>();

	/* Handlers */
	@EventHandler
	public final void onPlayerVote(VotifierEvent event) {
		Vote vote = event.getVote();
		// A non-numeric timestamp throws NumberFormatException. One past the int range is in
		// milliseconds and becomes seconds, as the stores and PendingVote take.
		long raw = Long.parseLong(vote.getTimeStamp());
		// Example: 5000000000 exceeds 2147483647 and becomes 5000000.
		String timestamp = String.valueOf(raw > Integer.MAX_VALUE ? raw / 1000 : raw);
		OfflinePlayer pl = plugin.getServer().getOfflinePlayer(vote.getUsername());
		
		VotingPlayer player = null;
		// getOfflinePlayer gives a Player only for someone online.
		if(pl instanceof Player) {
			player = plugin.getPlayerManager().getPlayer((Player) pl);
		}
		if(player == null) {
			player = Votifier.playerCache.get(pl.getUniqueId());
		}

		if(player != null) {
			vote(pl, Integer.parseInt(timestamp), new PendingVote(player, timestamp, vote.getServiceName()), pl.getName());
		} else {
			// The vote is handled from the callback once the row is loaded; for a new uuid that
			// load also creates the row.
			plugin.getDataManager().loadPlayer(pl.getUniqueId(), new DataCallback<VotingPlayer>() {
				public final void onCall(VotingPlayer player) {
					vote(pl, Integer.parseInt(timestamp), new PendingVote(player, timestamp, vote.getServiceName()), pl.getName());
					playerCache.put(pl.getUniqueId(), player);

					new Main.Task() {
						public final void run() {
							playerCache.remove(pl.getUniqueId());
						}
					}.runTaskLater(plugin, 20 * 5 * 60);
				}
			});
		}
	}
	
	private final void vote(OfflinePlayer player, int timestamp, PendingVote vote, String name) {
		Configuration conf = plugin.getConfiguration();
		boolean online = player.isOnline();
		
		// When the voter is offline and requireOnline is set, the broadcast may go out now with
		// the online flag false, while the vote itself is stored for delivery on join.
		if(!online && conf.requireOnline) {
			if(conf.broadcastInstant) {
				vote.handle(name, true, online, false);
			}
			
			plugin.getDataManager().addPendingVote(player.getUniqueId(), vote.service, timestamp, DataCallback.blank());
		} else {
			vote.handle(name, true, true, true);
		}
	}
}

/*
 * Loads a joining player's voting data and registers it. When votes require the voter to be
 * online, it also delivers votes stored while the player was away, once a configured delay after
 * joining has passed. Time is counted in ticks, taken as milliseconds divided by 50, so the delay
 * runs from the join even when the load finishes later.
 */
package eu.ixtator.pvlistener.events;

import eu.ixtator.core.utils.Storage;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.PendingVote;
import eu.ixtator.pvlistener.VotingPlayer;
import eu.ixtator.pvlistener.data.Configuration;
import eu.ixtator.pvlistener.data.DataCallback;

import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoin implements Listener {

	/* Dependencies */
	private static final Main plugin = Main.getPlugin(Main.class);

	@EventHandler(priority = EventPriority.NORMAL)
	public final void onPlayerJoin(PlayerJoinEvent event) {
		// Join time in ticks of 50 ms. It is passed through so that a retry keeps the original
		// join moment.
		final long ticks = System.currentTimeMillis() / 50;
		
		try {
			load(event.getPlayer(), ticks);
		} catch(IllegalStateException e) {
			plugin.logger.warn("Couldn't load data for player " + event.getPlayer().getName() + " because the DataManager is not yet initialized!");
			int delay = plugin.getConfiguration().dataLoadDelay;
			plugin.logger.warn("Delaying with " + delay / 20.0 + " seconds...");

			new Main.Task() {
				public final void run() {
					load(event.getPlayer(), ticks);
				}	
			}.runTaskLater(plugin, delay);
		}
	}

	private final void load(Player pl, long ticks) throws IllegalStateException {
		VotingPlayer.loadPlayer(pl, new DataCallback<VotingPlayer>() {
			public final void onCall(VotingPlayer player) {
				// load player
				plugin.getPlayerManager().registerPlayer(player);
				// A cache entry left by a recent vote is dropped now that the player is
				// registered.
				Votifier.playerCache.remove(pl.getUniqueId());

				// pending votes only exist when voters have to be online
				Configuration conf = plugin.getConfiguration();
				if(!conf.requireOnline)
					return;

				// load pending votes once the configured delay since joining has passed
				long current = System.currentTimeMillis() / 50;				
				// Example: with pendingDelay 100 and the load finishing 30 ticks after join, the
				// task waits the remaining 70.
				if(current - ticks >= conf.pendingDelay) {
					loadPendingVotes(player, pl.getName());
				} else {
					new Main.Task() {
						public final void run() {
							loadPendingVotes(player, pl.getName());
						}
					}.runTaskLater(plugin, conf.pendingDelay - (current - ticks));
				}
			}
		});
	}

	private final void loadPendingVotes(VotingPlayer player, String name) {
		/* Handle old votes */
		plugin.getDataManager().loadPendingVotes(player, new DataCallback<Set<PendingVote>>() {
			public final void onCall(Set<PendingVote> votes) {
				Configuration conf = plugin.getConfiguration();

				// Votes come in date order, so first marks the oldest. Storage holds a flag the
				// lambda can change. With broadcastLimit on and broadcastInstant and playerLimit
				// off, three votes are handled as (true, true, true) and then (false, true, true)
				// twice.
				if(conf.broadcastLimit || conf.playerLimit) {
					Storage<Boolean> first = new Storage<Boolean>(true);
					votes.forEach(v -> {
						v.handle(!conf.broadcastInstant && (first.value || !conf.broadcastLimit), first.value || !conf.playerLimit, true);
						first.value = false;
					});
				} else {
					votes.forEach(PendingVote::handleLate);
				}
			}
		});
	}
}

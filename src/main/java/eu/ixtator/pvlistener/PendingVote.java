/*
 * Holds one received vote: the voter, the vote time and the service name. The handle variants take
 * flags that choose which effects run: a server-wide broadcast, a message to the voter, and
 * recording the vote followed by every configured reward. getPlaceholders and replace fill $player
 * and $service into reward text.
 */
package eu.ixtator.pvlistener;

import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.Placeholders;
import eu.ixtator.pvlistener.data.Configuration;

import java.util.Map;

public final class PendingVote {
	private static final Main plugin = Main.getPlugin(Main.class);

	/** Player that has voted */
	public final VotingPlayer player;
	
	/** DateTime the vote was submitted by the player */
	public final Date date;
	
	/** Vote service's name */
	public final String service;
	
	public PendingVote(VotingPlayer player, String timestamp, String service) {
		this.player = player;
		// The timestamp is whole seconds, turned into milliseconds; for example "60" becomes
		// 60000. Multiplying by 1000L avoids int overflow, and a non-numeric string throws
		// NumberFormatException.
		this.date = new Date(Integer.parseInt(timestamp) * 1000L);
		this.service = service;
	}
	
	public final void handle() {
		// Uses the online player's name, so player.player must be non-null here.
		handle(player.player.getName(), true, true, true);
	}
	
	public final void handleLate() {
		// The broadcast runs only when broadcastInstant is off; the message and the rewards always
		// run.
		handle(player.player.getName(), !plugin.getConfiguration().broadcastInstant, true, true);
	}
	
	public final void handle(boolean broadcast, boolean player, boolean rewards) {
		handle(this.player.player.getName(), broadcast, player, rewards);
	}
	
	public final void handle(String name, boolean broadcast, boolean player, boolean rewards) {
		Configuration conf = plugin.getConfiguration();
		Map<String, String> placeholders = new Placeholders()
			.add("$player", name)
			.add("$service", service)
			.get();
		// The per-call flag can only suppress a broadcast that the configuration allows.
		if (conf.broadcast && broadcast) {
			plugin.getPlayerManager().getPlayers().forEach(p -> p.sendMessage("vote-broadcast", placeholders));
		}
		// The personal message needs an online player, so it is skipped when none is attached.
		if (conf.player && player && this.player.player != null) {
			this.player.sendMessage("vote-player-message", placeholders);
		}
		if (rewards) {
			// Recorded before the rewards run, so Reward's count checks see the counts that
			// already include this vote.
			this.player.setLastVote(date);
			conf.rewards.forEach(r -> r.execute(this));
		}
	}
	
	public final Map<String, String> getPlaceholders() {
		// Prefers the server's stored name for the uuid and falls back to the online player's name
		// when that is null.
		String name = plugin.getServer().getOfflinePlayer(player.uuid).getName();
		return new Placeholders()
		 .add("$player", name == null ? player.player.getName() : name)
		 .add("$service", service)
		 .get();
	}
	
	public final String replace(String str) {
		for (Map.Entry<String, String> placeholder : getPlaceholders().entrySet()) {
			str = str.replace(placeholder.getKey(), placeholder.getValue());
		}
		return str;
	}
}

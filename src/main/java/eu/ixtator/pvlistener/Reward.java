/*
 * Represents one configured reward for a vote. execute checks the reward's permission, which may
 * answer through a later callback, then its random chance, then any exact vote-count conditions.
 * Only when all of them pass does it run the command as the console and send the configured
 * messages.
 */
package eu.ixtator.pvlistener;

import eu.ixtator.pvlistener.data.DataCallback;

import java.util.concurrent.ThreadLocalRandom;

public class Reward {
	public static final Main plugin = Main.getPlugin(Main.class);

	public final String name;
	protected String command;
	protected String broadcast;
	protected String playerMessage;
	protected String permission;
	protected int chance;
	protected int countTotal;
	protected int countDay;
	protected int countWeek;
	protected int countMonth;
	
	public Reward(String name, String command, String broadcast, String playerMessage, String permission, int chance, int countTotal, int countDay, int countWeek, int countMonth) {
		this.name = name;
		this.command = command;
		this.broadcast = broadcast;
		this.playerMessage = playerMessage;
		setPermission(permission);
		this.chance = chance;
		this.countTotal = countTotal;
		this.countDay = countDay;
		this.countWeek = countWeek;
		this.countMonth = countMonth;
	}
	
	public void execute(PendingVote vote) {
		// Log name only: the uuid stands in when the voter is offline.
		String name = vote.player.player == null ? vote.player.uuid.toString() : vote.player.player.getName();
		plugin.logger.debug("Executing reward " + this.name + " for player " + name);
		plugin.logger.debug("Checking permission " + permission);
		// A null permission means no permission check.
		if (permission == null) {
			execute(vote, true);
		} else {
			// The result comes back through the callback, so the rest of the reward may run later
			// or on another thread.
			plugin.getPermissionChecker().hasPermission(vote.player, permission, new DataCallback<Boolean>() {
				@Override
				public final void onCall(Boolean allowed) {
					Reward.this.execute(vote, allowed);
				}
			});
		}
	}
	
	private final void execute(PendingVote vote, boolean allowed) {
		plugin.logger.debug("Permission " + permission + ": " + allowed);
		if (!allowed) {
			return;
		}
		
		// Check chance
		if (chance > 1) {
			int next = ThreadLocalRandom.current().nextInt(chance);
			plugin.logger.debug("Chance " + chance + ", random " + next);
			if (next != 1) {
				return;
			}
		}
		
		plugin.logger.debug("T " + countTotal + " <> " + vote.player.getCountTotal() +
				" / D " + countDay + " <> " + vote.player.getCountDay() + " / W " + countWeek + " <> " + vote.player.getCountWeek() +
				" / M " + countMonth + " <> " + vote.player.getCountMonth());
		
		// Check votes
		if (countTotal > 0) {
			if (countTotal != vote.player.getCountTotal()) {
				return;
			}
		}
		if (countDay > 0) {
			if (countDay != vote.player.getCountDay()) {
				return;
			}
		}
		if (countWeek > 0) {
			if (countWeek != vote.player.getCountWeek()) {
				return;
			}
		}
		if (countMonth > 0) {
			if (countMonth != vote.player.getCountMonth()) {
				return;
			}
		}
		
		// Placeholders are filled in, then the command runs with the server console as sender.
		String command = vote.replace(this.command);
		plugin.logger.debug("Executing " + command);
		plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
		broadcast(vote);
	}
	
	private void broadcast(PendingVote vote) {
		// Each message is sent only if it was configured; the broadcast goes to every player the
		// player manager tracks.
		if (broadcast != null)
			plugin.getPlayerManager().getPlayers().forEach(p -> p.sendMessage(broadcast, vote.getPlaceholders()));
		if(playerMessage != null)
			vote.player.sendMessage(playerMessage, vote.getPlaceholders());
	}
	
	/** Members of the earlier version's handler, PlayerVote */
	public boolean getOnline() {
		return plugin.getConfiguration().requireOnline;
	}
	
	public String getCommand() {
		return command;
	}
	
	public boolean hasMessage(Main plugin) {
		return broadcast != null;
	}
	
	public String getMessage(Main plugin, String player, String service) {
		// Substitutes the given strings directly rather than going through
		// PendingVote.getPlaceholders.
		return broadcast.replace("$player", player).replace("$service", service);
	}
	
	public String getPermission() {
		return permission;
	}
	
	protected void setPermission(String permission) {
		// Null or empty means no permission. Other values are lower-cased and prefixed when
		// needed: "VIP" becomes "pvlistener.reward.vip", while "pvlistener.reward.vip" stays
		// unchanged.
		if (permission == null || permission.isEmpty()) {
			this.permission = null;
		} else {
			String perm = permission.toLowerCase();
			this.permission = perm.startsWith("pvlistener.reward.") ? perm : "pvlistener.reward." + perm;
		}
	}
	
	public int getChance() {
		return chance;
	}
	
	public int getCountTotal() {
		return countTotal;
	}
	
	public int getCountDay() {
		return countDay;
	}
	
	public int getCountWeek() {
		return countWeek;
	}
	
	public int getCountMonth() {
		return countMonth;
	}
}

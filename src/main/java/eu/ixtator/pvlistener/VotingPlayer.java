/*
 * Holds one player's vote record: the uuid, the date of the last vote, and vote counts for all
 * time, the day, the week and the month. setLastVote records a new vote, resetting shorter-period
 * counts when the date has moved into a later period. It then increments every count, updates the
 * votetop ranking, and saves through the data manager unless an earlier save is still outstanding.
 * The loadPlayer methods hand loading to the data manager.
 */
package eu.ixtator.pvlistener;

import eu.ixtator.core.player.Language;
import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.task.Date;
import eu.ixtator.pvlistener.commands.Votetop;
import eu.ixtator.pvlistener.data.DataCallback;

import java.util.UUID;

import org.bukkit.entity.Player;

public class VotingPlayer extends LanguagePlayer {
	protected static final Main plugin = Main.getPlugin(Main.class);
	
	/** Unique identifier */
	public final UUID uuid;
	protected Date lastVote;
	protected int countTotal;
	protected int countDay;
	protected int countWeek;
	protected int countMonth;
	private boolean countUpdate = true;
	
	/**
	 * Used for the console player, which has no Bukkit player and a null uuid.
	 */
	protected VotingPlayer(Language language) {
		super(null, language);
		uuid = null;
	}
	
	public VotingPlayer(UUID uuid, Player player, Date lastVote, int countTotal, int countDay, int countWeek, int countMonth) {
		super(player);
		this.uuid = uuid;
		this.lastVote = lastVote;
		this.countTotal = countTotal;
		this.countDay = countDay;
		this.countWeek = countWeek;
		this.countMonth = countMonth;
	}
	
	public Date getLastVote() {
		return lastVote;
	}
	
	public synchronized void setLastVote(Date lastVote) {
		plugin.logger.info((player == null ? uuid : player.getName()) + " " + lastVote.format("yyyy-MM-dd HH:mm:ss") + " " + countTotal + " " + countDay + " " + countWeek + " " + countMonth);
		// Result DAY, WEEK or MONTH means the new vote falls in a later day, week or month; each
		// higher level also resets the shorter periods.
		int i = LastVote.compare(this.lastVote, lastVote);
		this.lastVote = lastVote;
		if (i >= LastVote.DAY)
			countDay = 0;
		if (i >= LastVote.WEEK)
			countWeek = 0;
		if (i >= LastVote.MONTH)
			countMonth = 0;
		countTotal++;
		countDay++;
		countWeek++;
		countMonth++;
		
		((Votetop)plugin.getCommand("votetop").getExecutor()).updateVotetop(this);
		
		// Only persist when the last save has finished: cleared before saving, since a store may
		// call countUpdated before setLastVote returns.
		if (countUpdate) {
			countUpdate = false;
			// The blank callback ignores the result; the flag turns back on only through
			// countUpdated.
			plugin.getDataManager().setLastVote(this, DataCallback.blank());
		}
	}
	
	public final void countUpdated() {
		countUpdate = true;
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
	
	public static final void loadPlayer(UUID uuid, DataCallback<VotingPlayer> callback) {
		plugin.getDataManager().loadPlayer(uuid, callback);
	}
	
	public static final void loadPlayer(Player player, DataCallback<VotingPlayer> callback) throws IllegalStateException {
		plugin.getDataManager().loadPlayer(player.getUniqueId(), player, new DataCallback<VotingPlayer>() {
			@Override
			public final void onCall(VotingPlayer player) {
				// A loaded player always starts with the player manager's default language before
				// the caller's callback runs.
				player.setLanguage(plugin.getPlayerManager().getDefaultLanguage());
				callback.onCall(player);
			}
		});
	}
	
	public static class LastVote {
		public static final int DAY = 1;
		public static final int WEEK = 2;
		public static final int MONTH = 3;
		
		private LastVote() {
		}
		
		/**
		 * Compares the stored date (current) with a new vote date (lastVote). It returns 0 when
		 * the new date is earlier. Otherwise it checks from coarsest to finest, so a later year or
		 * month gives MONTH even if the week or day numbers are smaller.
		 */
		public static final int compare(Date current, Date lastVote) {
			if (lastVote.before(current))
				return 0;
			if (lastVote.getYear() > current.getYear())
				return MONTH;
			if (lastVote.getMonth() > current.getMonth())
				return MONTH;
			if (lastVote.getWeek() > current.getWeek())
				return WEEK;
			if (lastVote.getDay() > current.getDay())
				return DAY;
			return 0;
		}
	}
}

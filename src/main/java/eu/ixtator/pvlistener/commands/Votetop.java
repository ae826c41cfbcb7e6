/*
 * Keeps four in-memory vote rankings (total, day, week, month), keyed by player UUID, and shows
 * them through the votetop command. The rankings start empty, are filled when the data manager's
 * callback delivers them, and are replaced wholesale by a repeating task shortly after each
 * midnight. Between reloads, updateVotetop must be called with a player's fresh counts to keep the
 * rankings current, and it caps each ranking at the configured limit. onCommand only reads the
 * maps, rendering the chosen ranking through a pager for players or as plain text for the console.
 */
package eu.ixtator.pvlistener.commands;

import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.task.Date;
import eu.ixtator.core.utils.TextList;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.ValueTreeMap;
import eu.ixtator.pvlistener.VotingPlayer;
import eu.ixtator.pvlistener.data.DataCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class Votetop implements CommandExecutor, TabCompleter {

	private final Main plugin = Main.getPlugin(Main.class);
	
	// 0 - total | 1 - day | 2 - week | 3 - month
	private final Map<Integer, ValueTreeMap<UUID, Integer>> top = new HashMap<Integer, ValueTreeMap<UUID, Integer>>();
	
	/**
	 * The comparator reverses Integer order, so higher vote counts come first and lastEntry is the
	 * lowest-ranked voter.
	 */
	public Votetop() {
		// Load votetop
		plugin.logger.debug("Loading votetop");
		// Loading goes through a callback, so each ranking stays empty until the data arrives.
		for (int type = 0; type < 4; type++)
			top.put(type, new ValueTreeMap<UUID, Integer>((i, j) -> j.compareTo(i)));
		// putAll replaces the empty rankings per type key; any type the load does not return keeps
		// its empty map.
		plugin.getDataManager().loadVoteTop(new DataCallback<Map<Integer, ValueTreeMap<UUID, Integer>>>() {
			@Override
			public final void onCall(Map<Integer, ValueTreeMap<UUID, Integer>> top) {
				Votetop.this.top.putAll(top);
				plugin.logger.debug("Loaded votetop: " + top.keySet().toString());
			}
		});
		// Update daily votetop after midnight
		Date midnight = new Date();
		// Moves to tomorrow and then sets the time to 00:00:01, one second past midnight.
		midnight.add("1d");
		midnight.set(midnight.getYear(), midnight.getMonth(), midnight.getDay(), 0, 0, 1);
		// The time difference is scaled by 20, the ticks per second that runTaskTimer counts in;
		// for example a difference of 3600 gives a delay of 72000 ticks.
		long delay = (midnight.raw() - new Date().raw()) * 20L;
		// The period of 1728000 ticks is 86400 seconds at 20 ticks per second, which is one day.
		new Main.Task() {
			@Override
			public final void run() {
				plugin.getDataManager().loadVoteTop(new DataCallback<Map<Integer, ValueTreeMap<UUID, Integer>>>() {
					@Override
					public final void onCall(Map<Integer, ValueTreeMap<UUID, Integer>> top) {
						// Clearing first drops every old ranking, so the map holds exactly what
						// this load returned.
						Votetop.this.top.clear();
						Votetop.this.top.putAll(top);
					}
				});
			}
		}.runTaskTimer(plugin, delay, 1728000); // Run every 24 hours
		
	}
	
	@Override
	public final List<String> onTabComplete(CommandSender sender, Command command, String label, String args[]) {
		
		List<String> completes = new ArrayList<String>();
		
		// Permission check
		if (!sender.hasPermission("pvlistener.votetop"))
			return completes;
		
		// Type completion
		if (args.length == 1) {
			// There is no per-type permission; any sender with pvlistener.votetop is offered all
			// four types.
			for (String complete : new String[] { "total", "day", "week", "month" })
				if (complete.startsWith(args[0].toLowerCase()))
					completes.add(complete);
		}
		
		// Return list of command completions
		return completes;
		
	}

	@Override
	public final boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		LanguagePlayer msg = plugin.getVotingPlayer(sender);
		
		// Permission check
		if (perm(sender, msg, "pvlistener.votetop"))
			return true;
		
		// Fetch votetop type
		int type;
		// A bare number as the first argument selects the total ranking and is read as the page
		// number below.
		if (args.length == 0)
			type = 0;
		else if (args[0].equalsIgnoreCase("total"))
			type = 0;
		else if (args[0].equalsIgnoreCase("day"))
			type = 1;
		else if (args[0].equalsIgnoreCase("week"))
			type = 2;
		else if (args[0].equalsIgnoreCase("month"))
			type = 3;
		else if (args[0].matches("\\d+"))
			type = 0;
		else {
			msg.sendMessage("pvlistener.votetop-usage", null);
			return true;
		}
		
		// Fetch requested page number
		int page;
		// Only a single digit is read as a page, from args[0] and then args[1]; for example "week
		// 2" shows page 2, while "12" shows page 1 of the total ranking.
		if (args.length > 0 && args[0].matches("\\d")) page = Integer.parseInt(args[0]);
		else if (args.length > 1 && args[1].matches("\\d")) page = Integer.parseInt(args[1]);
		else page = 1;
		
		// Set up list
		List<String> lines = new ArrayList<String>();
		// Entries come in ranking order, highest count first, and each UUID is resolved to a name
		// through an offline player lookup.
		for (Map.Entry<UUID, Integer> voter : top.get(type).entrySet())
			lines.add(ChatColor.GREEN + plugin.getServer().getOfflinePlayer(voter.getKey()).getName() + ChatColor.YELLOW + ": " + voter.getValue() + " votes");
		
		// Title
		String toptype = (type == 0) ? "total" : (type == 1) ? "daily" : (args[0].toLowerCase() + "ly");
		String line = ChatColor.GOLD + "-----";
		String top = line + ChatColor.YELLOW + " PVListener " + toptype + " vote top (" + ChatColor.GREEN + "Page %page%" + ChatColor.YELLOW + ") " + line;
		
		// If command was executed by a player, use pager
		if (sender instanceof Player) {
			TextList textList = new TextList((Player) sender, top, ChatColor.GOLD, ChatColor.GREEN, lines);
			textList.show(page);
			return true;
		}
		
		// Print list
		sender.sendMessage(top.replace("%page%", "1/1"));
		lines.forEach(sender::sendMessage);
		sender.sendMessage(line + "--------------------");
		
		return true;
		
	}
	
	/**
	 * Call this after a player's counts change; each ranking is updated separately because a
	 * player can qualify for one ranking and not another.
	 */
	public final void updateVotetop(VotingPlayer player) {
		updateVotetop(player, 0);
		updateVotetop(player, 1);
		updateVotetop(player, 2);
		updateVotetop(player, 3);
	}
	
	/**
	 * If the ranking has room or already holds the player, the count is written directly;
	 * otherwise the player replaces the last entry only when strictly ahead. For example, with a
	 * limit of 10, a full ranking and the lowest entry at 5, a player with 7 replaces it and a
	 * player with 5 does not.
	 */
	private final void updateVotetop(VotingPlayer player, int type) {
		ValueTreeMap<UUID, Integer> top = this.top.get(type);
		if (top.containsKey(player.uuid) || top.size() < plugin.getConfiguration().voteTopLimit) {
			top.put(player.uuid, getCount(player, type));
			return;
		}
		Map.Entry<UUID, Integer> lowest = top.lastEntry();
		if (lowest.getValue() < getCount(player, type)) {
			top.remove(lowest.getKey());
			top.put(player.uuid, getCount(player, type));
		}
	}
	
	/**
	 * Maps the ranking index to the matching counter; any index outside 0 to 3 throws.
	 */
	private final int getCount(VotingPlayer player, int type) {
		switch (type) {
			case 0: return player.getCountTotal();
			case 1: return player.getCountDay();
			case 2: return player.getCountWeek();
			case 3: return player.getCountMonth();
			default: throw new IllegalArgumentException("Invalid type!");
		}
	}
	
	/**
	 * Unlike the admin command's check, this one uses the permission node as given, with no
	 * prefix.
	 */
	private final boolean perm(CommandSender sender, LanguagePlayer msg, String permission) {
		if (sender.hasPermission(permission)) return false;
		msg.sendMessage("pvlistener.no-permission", null);
		return true;
	}
	
}

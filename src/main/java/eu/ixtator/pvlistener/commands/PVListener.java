/*
 * Handles the plugin's admin command and its tab completion, dispatching the help, version, reload
 * and vote subcommands from a switch on the first argument. Every path checks permission through
 * perm, which prefixes "pvlistener." so the nodes become pvlistener.pvlistener and
 * pvlistener.pvlistener.<sub>, the same nodes the tab completer tests. Replies go through the
 * sender's LanguagePlayer, with %label% filled from the alias that was typed. The vote subcommand
 * builds a Votifier vote and either fires it as a server event or hands it straight to the
 * Votifier listener, depending on configuration.
 */
package eu.ixtator.pvlistener.commands;

import com.vexsoftware.votifier.model.VotifierEvent;

import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.core.utils.Placeholders;
import eu.ixtator.core.utils.TextList;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.events.Votifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PVListener implements CommandExecutor, TabCompleter {
	
	private final Main plugin = Main.getPlugin(Main.class);
	
	@Override
	public List<String> onTabComplete(CommandSender sender, Command command, String label, String args[]) {
		
		List<String> completes = new ArrayList<String>();
		
		// Permission check
		if (!sender.hasPermission("pvlistener.pvlistener"))
			return completes;
		
		// Command auto-completion
		if (args.length == 1) {
			// Offers a subcommand only if the sender holds pvlistener.pvlistener.<name>, matched
			// by case-insensitive prefix; for example "re" yields only reload.
			for (String complete : new String[] { "help", "version", "reload", "vote" })
				if (sender.hasPermission("pvlistener.pvlistener." + complete) && complete.startsWith(args[0].toLowerCase()))
					completes.add(complete);
		}
		// Player name auto-completion
		if (args.length == 2) {
			// The player name completes from online players only, although the command itself
			// looks names up as offline players.
			if (args[0].equalsIgnoreCase("vote") && sender.hasPermission("pvlistener.pvlistener.vote")) {
				plugin.getServer().getOnlinePlayers().forEach(player -> {
					if (player.getName().toLowerCase().startsWith(args[1].toLowerCase()))
						completes.add(player.getName());
				});
			}
		}
		
		// Return list of command completions
		return completes;
		
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		// Fetched before the permission check because the denial message is itself localised
		// through it.
		LanguagePlayer msg = plugin.getVotingPlayer(sender);
		// %label% lets help and usage messages echo whichever alias was typed.
		Map<String, String> placeholders = new Placeholders().add("%label%", label).get();
		
		// Permission check
		if (perm(sender, msg, "pvlistener", label))
			return true;
		
		// Show help if no subcommand was given
		if (args.length == 0) {
			msg.sendMessage("pvlistener.help", placeholders);
			return true;
		}
		
		// Execute subcommand
		switch (args[0].toLowerCase()) {
			case "help": {
				// Permission check
				if (perm(sender, msg, "pvlistener.help", label))
					return true;
				// Create helplist
				List<String> lines = new ArrayList<String>();
				help(lines, label, "help - Shows a list of commands");
				help(lines, label, "version - Shows version info");
				help(lines, label, "reload - Reloads the PVListener configuration");
				help(lines, label, "vote <player> [service] - Issues a fake vote for the specified player and service");
				// Show help
				String top = "&6----- &ePVListener help (Page %page%) &6-----";
				if (sender instanceof Player) {
					TextList textList = new TextList((Player) sender, top, ChatColor.GOLD, ChatColor.GREEN, lines);
					// Only a lone digit counts as a page number; for example "3" shows page 3,
					// while "10" or a missing argument shows page 1.
					int page = (args.length > 1 && args[1].matches("\\d")) ? Integer.parseInt(args[1]) : 1;
					textList.show(page);
				}
				else {
					// The console has no pager, so the header and every help line are printed at
					// once.
					sender.sendMessage(ChatColor.translateAlternateColorCodes('&', top));
					lines.forEach(sender::sendMessage);
					sender.sendMessage(ChatColor.GOLD + "-------------------------");
				}
				return true;
			}
			case "version": {
				// Permission check
				if (perm(sender, msg, "pvlistener.version", label))
					return true;
				// Show version info
				sender.sendMessage(ChatColor.YELLOW + plugin.name + " by jdoe7");
				return true;
			}
			case "reload": {
				// Permission check
				if (perm(sender, msg, "pvlistener.reload", label))
					return true;
				// Reload configuration
				plugin.reloadConfiguration();
				// Send success message
				msg.sendMessage("pvlistener.reload", null);
				return true;
			}
			case "vote": {
				// Permission check
				if (perm(sender, msg, "pvlistener.vote", label))
					return true;
				// Check if player was provided
				if (args.length == 1) {
					msg.sendMessage("pvlistener.vote-usage", placeholders);
					return true;
				}
				// Find player
				OfflinePlayer player = plugin.getServer().getOfflinePlayer(args[1]);
				// Missing player message
				if (player == null) {
					msg.sendMessage("pvlistener.player-not-found", null);
					return true;
				}
				// Create fake vote
				com.vexsoftware.votifier.model.Vote vote = new com.vexsoftware.votifier.model.Vote();
				vote.setUsername(player.getName());
				// The service name defaults to "PVListener" when no third argument is given.
				vote.setServiceName((args.length > 2) ? args[2] : "PVListener");
				// The timestamp is whole seconds since the epoch; for example 1700000000123 ms
				// becomes "1700000000".
				vote.setTimeStamp(String.valueOf(System.currentTimeMillis() / 1000));
				// With fakeEventCall the event goes through the plugin manager, so every
				// registered listener sees it; otherwise only a new Votifier listener instance
				// handles it directly.
				VotifierEvent event = new VotifierEvent(vote);
				// Call fake vote event
				if (plugin.getConfiguration().fakeEventCall)
					plugin.getServer().getPluginManager().callEvent(event);
				else
					new Votifier().onPlayerVote(event);
				// Confirmation message
				msg.sendMessage("pvlistener.fake-vote", null);
				return true;
			}
			// Unknown subcommands fall back to the help message rather than an error.
			default: {
				msg.sendMessage("pvlistener.help", placeholders);
				return true;
			}	
		}
		
	}
	
	/**
	 * Prefixes each entry with the typed alias so that help lines read as runnable commands.
	 */
	private final void help(List<String> list, String label, String line) {
		list.add(ChatColor.YELLOW + "/" + label + " " + line);
	}
	
	/**
	 * Returns true after sending the localised denial when the sender lacks
	 * pvlistener.<permission>; callers must stop as soon as it returns true.
	 */
	private final boolean perm(CommandSender sender, LanguagePlayer msg, String permission, String label) {
		if (sender.hasPermission("pvlistener." + permission)) return false;
		msg.sendMessage("pvlistener.no-permission", new Placeholders().add("%label%", label).get());
		return true;
	}

}

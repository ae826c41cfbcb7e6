package eu.ixtator.pvlistener.commands;

import eu.ixtator.core.player.Language;
import eu.ixtator.core.player.LanguagePlayer;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.VotingPlayer;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Shows the sender their vote counts (total, day, week, month) through the language message
 * "vote".
 */
public class Vote implements CommandExecutor {
	
	private final Main plugin = Main.getPlugin(Main.class);
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		
		VotingPlayer player = plugin.getVotingPlayer(sender);
		
		// Permission check
		if (perm(sender, player, "pvlistener.vote"))
			return true;
		
		// Set up placeholders
		Map<String, String> placeholders = new HashMap<String, String>();
		placeholders.put("%total%", String.valueOf(player.getCountTotal()));
		placeholders.put("%day%", String.valueOf(player.getCountDay()));
		placeholders.put("%week%", String.valueOf(player.getCountWeek()));
		placeholders.put("%month%", String.valueOf(player.getCountMonth()));
		
		// Use default language if no message has been found in preferred language
		Language language = player.getLanguage().hasMessage("vote") ? player.getLanguage() : player.getDefaultLanguage();
		
		// If no message has been found, show error
		if (!language.hasMessage("vote"))
			return noMessage(sender, player.getLanguage().locale);
		
		// Send vote message
		player.sendMessage("vote", placeholders);
		return true;
		
	}
	
	/**
	 * Show message indicating that there is a configuration problem preventing all text from being displayed.
	 * @param {CommandSender} command receiver
	 * @param {String} client locale
	 * @return {boolean} true
	 */
	private final boolean noMessage(CommandSender sender, String locale) {
		sender.sendMessage(ChatColor.RED + "This command could not be executed due to a configuration problem.");
		sender.sendMessage(ChatColor.RED + "Please contact a server administrator to resolve this issue.");
		sender.sendMessage(ChatColor.RED + "If you are an administrator, please check the PVListener configuration.");
		plugin.logger.warn("Vote message not configured for language " + locale + "! Please check the configuration to solve this.");
		return true;
	}
	
	/**
	 * Unlike PVListener.perm, the node is used as given. Returns true when access was denied.
	 */
	private final boolean perm(CommandSender sender, LanguagePlayer msg, String permission) {
		if (sender.hasPermission(permission)) return false;
		msg.sendMessage("pvlistener.no-permission", null);
		return true;
	}

}

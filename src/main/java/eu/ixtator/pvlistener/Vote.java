/*
 * Carries out a vote's rewards. The constructor fills in the player and service names, broadcasts
 * each message with its colour codes, runs each command from the console, and logs each step. A
 * static chance roll and a shared static reward list support the vote listener.
 */
package eu.ixtator.pvlistener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class Vote {
	
	/**
	 * Read by the vote listener on every vote.
	 */
	public final static List<Reward> rewards = new ArrayList<Reward>();
	
	public Vote(Logger voteLogger, List<String> commands, String playername, String servicename, List<String> messages) {
		if (messages.size() != 0) {
			for (String message : messages) {
				message = replaceVars(message, playername, servicename);
				
				Bukkit.getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&', message));
				voteLogger.info("Sent message: " + ChatColor.stripColor(message));
			}
		}
		for (String command : commands) {
			command = removeSlash(command);
			command = replaceVars(command, playername, servicename);
			
			Bukkit.getServer().dispatchCommand(Bukkit.getServer().getConsoleSender(), command);
			voteLogger.info("Executed command: " + command);
		}
	}
	
	// Succeeds with a probability of about 1 in chance (for chance of 2 or more)
	public static boolean lucky(int chance) {
		Random random = new Random();
		// nextInt(chance)+1 ranges from 1 to chance, so exactly one value matches; chance 4 wins
		// only on 3, and chance 1 never wins.
		if ((random.nextInt(chance) + 1) == chance - 1) {
			return true;
		} else {
			return false;
		}
	}
	
	private String removeSlash(String command) {
		return command.startsWith("/") ? command.substring(1) : command;
	}
	
	private String replaceVars(String string, String playername, String servicename) {
		string = string.replace("$player", playername);
		string = string.replace("$service", servicename);
		return string;
	}
}

/*
 * Handles each Votifier vote event. It bumps the voter's vote count in the config, logs the vote,
 * and picks which shared rewards apply: a reward passes when both its chance roll and its
 * permission check succeed. Online-only rewards are skipped for absent players, and a pending vote
 * is then queued for that service. The chosen commands and messages go to Vote together, which
 * runs them.
 */
package eu.ixtator.pvlistener.events;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;

import eu.ixtator.pvlistener.ImportHandler;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.Reward;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerVote implements Listener {
	
	private Main plugin;
	
	public PlayerVote(Main plugin) {
		this.plugin = plugin;
	}
	
	@EventHandler
	public void onPlayerVote(VotifierEvent event) {
		
		final Vote vote = event.getVote();
		String uuid = Bukkit.getOfflinePlayer(vote.getUsername()).getUniqueId().toString();
		// The tally is keyed by the player's UUID string under votetop; an unset key counts as 0,
		// so a first vote stores 1.
		int count = plugin.getConfig().get("votetop." + uuid) == null ? 0 : plugin.getConfig().getInt("votetop." + uuid);
		
		plugin.getConfig().set("votetop." + uuid, count + 1);
		plugin.saveConfig();
		
		FileHandler handler = null;
		// If the handler cannot be created, the error is logged and the vote is still processed
		// without that handler.
		try {
			handler = plugin.createHandler();
		} catch (Exception e) {
			plugin.logger.log(Level.SEVERE, "Could not register vote logger", e);
		}
		if (handler != null)
			plugin.voteLogger.addHandler(handler);
		plugin.voteLogger.info("Vote: " + vote.getUsername() + " @ " + vote.getServiceName());

        List<Reward> rewards = eu.ixtator.pvlistener.Vote.rewards;
        List<String> executedCommands = new ArrayList<String>();
        List<String> sentMessages = new ArrayList<String>();
        // Set when any online-only reward was skipped; it later queues one pending vote.
        boolean onlineRequired = false;

        // When enabled, the default message is added first, ahead of any reward message.
        if (plugin.getConfig().getBoolean("messages.default.enabled")) {
        	sentMessages.add(plugin.getConfig().getString("messages.default.message"));
        }

        for (Reward reward : rewards) {
            // Bukkit.getPlayer returns null for a player who is not online, so online-only rewards
            // are deferred.
            if (Bukkit.getPlayer(vote.getUsername()) == null && reward.getOnline()) {
                onlineRequired = true;
                continue;
            }

            // A reward with neither a chance nor a permission is given unconditionally.
            if (reward.getChance() == 0 && reward.getPermission() == null) {
                executedCommands.add(reward.getCommand());
                if (reward.hasMessage(plugin)) {
                    sentMessages.add(reward.getMessage(plugin, vote.getUsername(), vote.getServiceName()));
                }
                continue;
            }

            // Each check starts as passed when its condition is unset, so only conditions that are
            // set can block the reward.
            boolean chanceAllowed = reward.getChance() == 0, permissionAllowed = reward.getPermission() == null;

            if (reward.getChance() != 0) {
                int chance = reward.getChance();

                // Chance 1 is a sure win and is handled here because lucky(1) never succeeds;
                // chance n above 1 wins about once in n.
                if (chance == 1 || eu.ixtator.pvlistener.Vote.lucky(chance)) {
                    chanceAllowed = true;
                }
            }

            if (reward.getPermission() != null) {
                String permission = reward.getPermission();

                // Online players are checked directly. Offline players need the Importer plugin,
                // and without it the permission reward is withheld.
                if (Bukkit.getPlayer(vote.getUsername()) != null) {
                    if (Bukkit.getPlayer(vote.getUsername()).hasPermission(permission)) {
                        permissionAllowed = true;
                    }
                } else {
                	if (plugin.pluginManager.getPlugin("Importer") != null) {
                		if (new ImportHandler().hasPermission(vote.getUsername(), permission)) {
                			permissionAllowed = true;
                		}
                	} else {
                		plugin.logger.log(Level.WARNING, "Importer not installed, cannot give player " + vote.getUsername() + " permission reward.");
                	}
                }
            }

            if (chanceAllowed && permissionAllowed) {
                executedCommands.add(reward.getCommand());

                if (reward.hasMessage(plugin)) {
                    sentMessages.add(reward.getMessage(plugin, vote.getUsername(), vote.getServiceName()));
                }
            }
        }

        // Runs the collected messages and commands; the object itself is not kept.
        new eu.ixtator.pvlistener.Vote(plugin.voteLogger, executedCommands, vote.getUsername(), vote.getServiceName(), sentMessages);

        if (onlineRequired) {
            OfflinePlayer offlineplayer = null;

            try {
                offlineplayer = Bukkit.getOfflinePlayer(vote.getUsername());
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Couldn't find player " + vote.getUsername());
            }
            
            if (offlineplayer == null) {
            	return;
            }

            savePendingVote(offlineplayer.getUniqueId().toString(), vote.getServiceName());
        }
        plugin.closeHandlers();
	}
	
	/**
	 * Appends the service to the player's pending-votes list and saves it, so a repeated service
	 * is stored again.
	 */
	private void savePendingVote(String playeruuid, String service) {
		List<String> services = plugin.getConfig().getStringList("pending-votes." + playeruuid) != null ? plugin.getConfig().getStringList("pending-votes." + playeruuid) : new ArrayList<String>();
		services.add(service);
		plugin.getConfig().set("pending-votes." + playeruuid, services);
		plugin.saveConfig();
	}
	
}

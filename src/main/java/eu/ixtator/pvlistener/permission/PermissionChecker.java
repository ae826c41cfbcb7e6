/*
 * Declares how reward permissions are checked and chooses the implementation from the configured
 * rewards, requireOnline and whether Importer is enabled.
 */
package eu.ixtator.pvlistener.permission;

import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.Reward;
import eu.ixtator.pvlistener.VotingPlayer;
import eu.ixtator.pvlistener.data.DataCallback;

import java.util.UUID;

public interface PermissionChecker {
    Main plugin = Main.getPlugin(Main.class);

    default void hasPermission(final UUID uuid, final String permission, final DataCallback<Boolean> callback) {
        // Finds the player through the server's online-player lookup and then through the player
        // manager before delegating.
        this.hasPermission(plugin.getPlayerManager().getPlayer(plugin.getServer().getPlayer(uuid)), permission, callback);
    }

    void hasPermission(VotingPlayer player, String permission, DataCallback<Boolean> callback);

    static PermissionChecker getPermissionChecker(final Main plugin, final Iterable<Reward> rewards) {
        // The first reward with a non-empty permission decides the checker, and the rest are not
        // looked at.
        for (final Reward reward : rewards) {
            if (reward.getPermission() != null && !reward.getPermission().isEmpty()) {
                if (plugin.getConfiguration().requireOnline) {
                    return new OnlineChecker();
                } else {
                    if (plugin.getServer().getPluginManager().isPluginEnabled("Importer")) {
                        return ImporterChecker.get();
                    } else {
                        // Callers must handle a null checker, which is also returned when
                        // ImporterChecker.get finds no service.
                        return null;
                    }
                }
            }
        }
        // Used only when no reward names a permission, so every check reports true.
        return (player, permission, callback) -> callback.onCall(true);
    }
}

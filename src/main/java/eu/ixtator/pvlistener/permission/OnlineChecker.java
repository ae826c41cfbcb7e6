/*
 * Checks the permission directly on the VotingPlayer's player object and reports the answer to the
 * callback at once, in the same call.
 */
package eu.ixtator.pvlistener.permission;

import eu.ixtator.pvlistener.VotingPlayer;
import eu.ixtator.pvlistener.data.DataCallback;

public class OnlineChecker implements PermissionChecker {

    @Override
    public void hasPermission(VotingPlayer player, String permission, DataCallback<Boolean> callback) {
        if (player == null)
            throw new IllegalArgumentException("Player cannot be null");
        callback.onCall(player.player.hasPermission(permission));
    }
}

/*
 * Answers permission checks for players who may be offline by looking them up as offline players
 * and asking the Importer permissions service, then passing its Boolean answer on through a
 * DataCallback wrapper. Instances come only from get().
 */
package eu.ixtator.pvlistener.permission;

import eu.ixtator.importer.ImporterCallback;
import eu.ixtator.importer.permissions.PermissionsImporter;
import eu.ixtator.pvlistener.Main;
import eu.ixtator.pvlistener.VotingPlayer;
import eu.ixtator.pvlistener.data.DataCallback;

public final class ImporterChecker implements PermissionChecker {
    private final Main plugin = Main.getPlugin(Main.class);
    private final PermissionsImporter importer = PermissionsImporter.get();

    private ImporterChecker() {
    }

    @Override
    public final void hasPermission(final VotingPlayer player, final String permission, final DataCallback<Boolean> callback) {
        // The player is resolved by UUID as an offline player, so the check does not need the
        // player to be connected.
        this.importer.hasPermission(this.plugin.getServer().getOfflinePlayer(player.uuid), permission, new Callback(callback));
    }

    public static final ImporterChecker get() {
        final ImporterChecker checker = new ImporterChecker();
        // The importer is fetched when the checker is built, so a null here means no permissions
        // service is available, and the caller gets null instead of a checker.
        if (checker.importer == null) {
            return null;
        }
        return checker;
    }

    /**
     * Adapts the importer's callback type to DataCallback and passes the result through unchanged.
     */
    private final static class Callback extends ImporterCallback<Boolean> {
        private final DataCallback<Boolean> callback;

        private Callback(final DataCallback<Boolean> callback) {
            this.callback = callback;
        }

        @Override
        public final void onCall(final Boolean result) {
            this.callback.onCall(result);
        }
    }
}

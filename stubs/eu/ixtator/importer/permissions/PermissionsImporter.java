// Stand-in for the Importer plug-in's permission look-up: answers from the stand-in server's granted permissions
package eu.ixtator.importer.permissions;

import eu.ixtator.importer.ImporterCallback;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class PermissionsImporter {
	private final StandInServer server;

	private PermissionsImporter(StandInServer server) {
		this.server = server;
	}

	/** Null unless the Importer plug-in is enabled. */
	public static PermissionsImporter get() {
		Plugin importer = Bukkit.getServer().getPluginManager().getPlugin("Importer");
		return importer != null && importer.isEnabled() ? new PermissionsImporter((StandInServer) importer.getServer()) : null;
	}

	public boolean hasPermission(OfflinePlayer player, String permission) {
		return player.getName() != null && server.hasPermission(player.getName(), permission);
	}

	public void hasPermission(OfflinePlayer player, String permission, ImporterCallback<Boolean> callback) {
		callback.onCall(hasPermission(player, permission));
	}
}

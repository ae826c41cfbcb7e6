/*
 * Checks whether a named player holds a permission through the Importer plugin, giving false when
 * Bukkit yields no offline player.
 */
package eu.ixtator.pvlistener;

import eu.ixtator.importer.permissions.PermissionsImporter;

import org.bukkit.Bukkit;

public class ImportHandler {
	
	public boolean hasPermission(String player, String permission) {
		if (Bukkit.getOfflinePlayer(player) != null) {
			return PermissionsImporter.get().hasPermission(Bukkit.getOfflinePlayer(player), permission);
		} else {
			return false;
		}
	}
	
}

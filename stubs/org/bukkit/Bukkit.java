// Stand-in for Bukkit's static access to the running server
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
	private static volatile Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/** Set by the host when it starts. */
	public static void setServer(Server server) {
		Bukkit.server = server;
	}

	public static OfflinePlayer getOfflinePlayer(String name) {
		return server.getOfflinePlayer(name);
	}

	/**
	 * Exact name only; Bukkit matches prefixes.
	 */
	public static Player getPlayer(String name) {
		for (Player p : server.getOnlinePlayers())
			if (p.getName().equalsIgnoreCase(name))
				return p;
		return null;
	}
}

// Stand-in for Bukkit's scheduler: tasks counted in ticks (20 a second), sync on the main thread, async on a pool
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
	/**
	 * Bukkit returns a BukkitTask; this returns nothing.
	 */
	default void runTask(Plugin plugin, Runnable task) {
		schedule(plugin, task, 0, -1, false);
	}

	/** Runs task after delay ticks, then every period ticks unless period is negative; returns its id. */
	int schedule(Plugin plugin, Runnable task, long delay, long period, boolean async);

	void cancelTask(int id);
}

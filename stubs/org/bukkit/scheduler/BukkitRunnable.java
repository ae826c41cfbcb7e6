// Stand-in for Bukkit's BukkitRunnable: a task that schedules and cancels itself
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
	private BukkitScheduler scheduler;
	private int id;

	public void runTask(Plugin plugin) {
		schedule(plugin, 0, -1, false);
	}

	public void runTaskAsynchronously(Plugin plugin) {
		schedule(plugin, 0, -1, true);
	}

	public void runTaskLater(Plugin plugin, long delay) {
		schedule(plugin, delay, -1, false);
	}

	public void runTaskTimer(Plugin plugin, long delay, long period) {
		schedule(plugin, delay, period, false);
	}

	public void runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
		schedule(plugin, delay, period, true);
	}

	/**
	 * Does nothing if the task was never scheduled, unlike Bukkit, which throws
	 * IllegalStateException.
	 */
	public synchronized void cancel() {
		if (scheduler != null)
			scheduler.cancelTask(id);
	}

	private synchronized void schedule(Plugin plugin, long delay, long period, boolean async) {
		if (scheduler != null)
			throw new IllegalStateException("Already scheduled as " + id);
		id = plugin.getServer().getScheduler().schedule(plugin, this, delay, period, async);
		scheduler = plugin.getServer().getScheduler();
	}
}

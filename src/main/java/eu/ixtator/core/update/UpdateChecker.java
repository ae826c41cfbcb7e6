package eu.ixtator.core.update;

import eu.ixtator.core.Plugin;
import eu.ixtator.core.TaigaPlugin;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Asks the update address hourly (asynchronously) for the newest version of a plug-in. A version
 * other than the running one is logged once and told to every holder of the permission who is
 * online or joins later.
 */
public final class UpdateChecker extends BukkitRunnable implements Listener {
	/** Default update address; the resource id is appended. Set another with -Dtaiga.update.url=... */
	public static final String ADDRESS = "https://api.spigotmc.org/legacy/update.php?resource=";
	
	private final String permission;
	private final TaigaPlugin plugin;
	private final Plugin resource;
	/**
	 * Read once, when the checker is constructed.
	 */
	private final String address = System.getProperty("taiga.update.url", ADDRESS);
	/** The notification, null until a newer version is found */
	private volatile String message = null;
	
	/**
	 * The download settings (downloadUrl, downloadFile, download) are not used: this checker only
	 * tells and downloads nothing.
	 */
	public UpdateChecker(String permission, String downloadUrl, TaigaPlugin plugin, String downloadFile, Plugin resource, boolean download) {
		this.permission = permission;
		this.plugin = plugin;
		this.resource = resource;
		plugin.addEventListener(this);
		// 72000 ticks at 20 per second is 3600 s. The first check runs at once, off the main
		// thread.
		runTaskTimerAsynchronously(plugin, 0, 72000); // Every hour
	}
	
	@Override
	public final void run() {
		try (InputStream in = URI.create(address + resource.id).toURL().openStream()) {
			// The body is the bare version text; trimming keeps a trailing newline from counting
			// as a difference.
			String latest = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			String current = plugin.getDescription().getVersion();
			String text = "A new version of " + plugin.name + " is available: " + latest + " (you have " + current + ")";
			// Told once per version found
			if (latest.equals(current) || text.equals(message))
				return;
			// Any other version counts, an older one too; a newly found version replaces the
			// earlier notice.
			message = text;
			plugin.logger.notice(text);
			// Players are read and messaged in a main-thread task, since this method runs
			// asynchronously.
			plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getServer().getOnlinePlayers().forEach(this::tell));
		} catch (Exception e) {
			// Failures are only warned about; the timer keeps running and tries again an hour
			// later.
			plugin.logger.warn("Couldn't check for updates of " + plugin.name + ": " + e);
		}
	}
	
	@EventHandler
	public final void onPlayerJoin(PlayerJoinEvent event) {
		// Joiners get the latest notice, if there is one, on every join.
		tell(event.getPlayer());
	}
	
	private final void tell(Player player) {
		String text = message;
		if (text != null && player.hasPermission(permission))
			player.sendMessage(text);
	}
}

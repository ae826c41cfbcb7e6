package eu.ixtator.core.player;

import eu.ixtator.core.TaigaPlugin;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The online players of a plug-in by uuid, plus the console; a player who quits is dropped.
 */
public final class PlayerManager<T extends LanguagePlayer> implements Listener {
	/** The latest registered manager, whose default language LanguagePlayer uses */
	static volatile PlayerManager<?> manager;
	
	public final T console;
	private final Language defaultLanguage;
	/**
	 * Concurrent, so asynchronous tasks can read the players while the main thread adds and
	 * removes them.
	 */
	private final Map<UUID, T> players = new ConcurrentHashMap<>();
	
	private PlayerManager(Language defaultLanguage, T console) {
		this.defaultLanguage = defaultLanguage;
		this.console = console;
	}
	
	/**
	 * @param type the player class (types the manager)
	 * @param languages loaded by Language.loadLanguages; the default one is taken from them
	 */
	public static final <T extends LanguagePlayer> PlayerManager<T> register(Class<T> type, TaigaPlugin plugin, String defaultLocale, Map<String, Language> languages, T console) {
		// A locale that has no file gives a null default language; messages then fall back to the
		// key text.
		PlayerManager<T> manager = new PlayerManager<>(languages.get(defaultLocale), console);
		plugin.addEventListener(manager);
		// Replaces any earlier manager for every LanguagePlayer, including players of other
		// managers.
		PlayerManager.manager = manager;
		return manager;
	}
	
	public final Language getDefaultLanguage() {
		return defaultLanguage;
	}
	
	public final void registerPlayer(T player) {
		// The wrapped player must not be null, since the console is kept apart. The same uuid
		// replaces the earlier entry.
		players.put(player.player.getUniqueId(), player);
	}
	
	/** Null when the player is null or not registered */
	public final T getPlayer(Player player) {
		return player == null ? null : players.get(player.getUniqueId());
	}
	
	public final Collection<T> getPlayers() {
		// A live view: entries removed on quit or close() disappear from it too.
		return players.values();
	}
	
	public final void close() {
		players.clear();
	}
	
	@EventHandler
	public final void onPlayerQuit(PlayerQuitEvent event) {
		// Only quitting players are dropped; the console stays.
		players.remove(event.getPlayer().getUniqueId());
	}
}

package eu.ixtator.core.player;

import java.util.Map;

import org.bukkit.entity.Player;

/**
 * A player who gets messages in their language.
 */
public class LanguagePlayer {
	/** Null for the console or a player who is offline */
	public final Player player;
	protected Language language;
	
	public LanguagePlayer(Player player) {
		this(player, null);
	}
	
	public LanguagePlayer(Player player, Language language) {
		this.player = player;
		this.language = language;
	}
	
	public Language getLanguage() {
		return language;
	}
	
	public void setLanguage(Language language) {
		this.language = language;
	}
	
	/** The default language of the latest registered PlayerManager */
	public Language getDefaultLanguage() {
		// Static: with several registered managers, every player uses the default of the last one.
		// register() must have run before this is called.
		return PlayerManager.manager.getDefaultLanguage();
	}
	
	/**
	 * Sends the message of that key in the player's language, else in the default language, else
	 * the message itself as text. Nothing is sent without a player.
	 */
	public void sendMessage(String message, Map<String, String> placeholders) {
		if (player == null)
			return;
		Language def = getDefaultLanguage();
		// The player's own language comes first, then the default. With no own language, the
		// default is simply checked twice.
		player.sendMessage(Language.text(message, placeholders, language == null ? def : language, def));
	}
}

package eu.ixtator.core.player;

import eu.ixtator.core.Logger;
import eu.ixtator.core.TaigaPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The messages of one lang/LOCALE.yml file, by dotted key ("pvlistener.help").
 */
public final class Language {
	public final String locale;
	private final YamlConfiguration messages;
	
	public Language(String locale, YamlConfiguration messages) {
		this.locale = locale;
		this.messages = messages;
	}
	
	public final boolean hasMessage(String key) {
		return getMessage(key) != null;
	}
	
	/** The message text, or null when the key holds none */
	public final String getMessage(String key) {
		// Only a String counts. A section, list or number under the key gives null, so callers
		// fall back to another language.
		return messages.get(key) instanceof String message ? message : null;
	}
	
	/**
	 * Every lang/*.yml of the data folder except lang/config.yml, by locale (the file name).
	 */
	public static final Map<String, Language> loadLanguages(TaigaPlugin plugin) {
		Map<String, Language> languages = new HashMap<>();
		// lang/config.yml holds settings rather than messages, so it is not loaded as a locale.
		File[] files = new File(plugin.getDataFolder(), "lang").listFiles((dir, name) -> name.endsWith(".yml") && !name.equals("config.yml"));
		// listFiles gives null when lang is missing or not a directory; the map is then empty.
		if (files != null) {
			for (File file : files) {
				// Drops the four characters of ".yml": "en_us.yml" gives locale "en_us".
				String locale = file.getName().substring(0, file.getName().length() - 4);
				languages.put(locale, new Language(locale, YamlConfiguration.loadConfiguration(file)));
			}
		}
		return languages;
	}
	
	/**
	 * Logs the console's copy of a message: the key's text in the language (the message itself
	 * when it has none), placeholders filled, colours dropped.
	 */
	public static final void consoleMessage(Logger logger, Language language, String message, Map<String, String> placeholders) {
		// Stripped after text() has translated the '&' codes, so those go as well.
		logger.info(ChatColor.stripColor(text(message, placeholders, language)));
	}
	
	/**
	 * The key's text in the first of the languages that has it, else the key itself as text;
	 * placeholders (may be null) filled and '&' colour codes translated.
	 */
	static final String text(String key, Map<String, String> placeholders, Language... languages) {
		// Starts as the key, so a key that no language has is shown as written.
		String text = key;
		for (Language language : languages) {
			// Null languages are skipped, so a missing player or default language falls through.
			if (language != null && language.hasMessage(key)) {
				text = language.getMessage(key);
				break;
			}
		}
		if (placeholders != null) {
			// Plain replacements in map order: a value that contains a later placeholder is
			// replaced as well.
			for (Map.Entry<String, String> placeholder : placeholders.entrySet())
				text = text.replace(placeholder.getKey(), placeholder.getValue());
		}
		// Translated after filling, so '&' codes inside placeholder values also become colours.
		return ChatColor.translateAlternateColorCodes('&', text);
	}
}

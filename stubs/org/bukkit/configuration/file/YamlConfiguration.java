// Stand-in for Bukkit's YamlConfiguration, on SnakeYAML (block style on save; a missing file is empty)
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
	YamlConfiguration(Map<String, Object> map) {
		super(map);
	}

	@Override
	public void save(File file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		if (file.getAbsoluteFile().getParentFile() != null)
			file.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
	}

	public static YamlConfiguration loadConfiguration(File file) {
		try {
			return file.exists() ? loadConfiguration(Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) : empty();
		} catch (IOException e) {
			Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
			return empty();
		}
	}

	public static YamlConfiguration loadConfiguration(Reader reader) {
		try (reader) {
			// A list or scalar top level loads as empty without any log here; Bukkit logs it as an
			// invalid configuration.
			return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> m ? strings(m) : new LinkedHashMap<>());
		} catch (Exception e) {
			Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration", e);
			return empty();
		}
	}

	private static YamlConfiguration empty() {
		return new YamlConfiguration(new LinkedHashMap<>());
	}

	/** Nested maps keyed by strings, as paths look them up. */
	private static Map<String, Object> strings(Map<?, ?> in) {
		Map<String, Object> out = new LinkedHashMap<>();
		in.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? strings(m) : v));
		return out;
	}
}

package eu.ixtator.pvlistener;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the real plug-in in the stand-in server, in a folder of its own, and reads what it printed.
 */
abstract class ServerTest {
	static {
		// No update check leaves this machine
		System.setProperty("taiga.update.url", "http://localhost:1/?resource=");
	}
	
	/**
	 * A fresh folder per test, so data files never carry over between tests.
	 */
	@TempDir
	File root;
	StandInServer server;
	
	/**
	 * Starts with the default config.yml, each pair "old", "new" replaced in it and the flatfile in
	 * the test's folder.
	 */
	final void start(boolean importer, String... replace) throws IOException {
		String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
		// Every occurrence is replaced. An old text that is not found changes nothing and fails no
		// test, and replace must hold pairs.
		for (int i = 0; i < replace.length; i += 2)
			config = config.replace(replace[i], replace[i + 1]);
		write("plugins/PVListener/config.yml", config.replace("plugins/PVListener/data.yml", file("data.yml").getPath()));
		restart(importer);
	}
	
	final void restart(boolean importer) {
		// Stops the running server first. The new one reuses the same folder, so stored data
		// survives a restart.
		if (server != null)
			server.stop();
		server = new StandInServer(root, importer);
		server.start();
	}
	
	final void lines(String... lines) {
		for (String line : lines)
			server.line(line);
	}
	
	final long count(String text) {
		// The output list is locked while it is read, as the server may add to it from other
		// threads.
		synchronized (server.output) {
			return server.output.stream().filter(line -> line.contains(text)).count();
		}
	}
	
	final boolean printed(String text) {
		return count(text) > 0;
	}
	
	/** Runs the line every 100 ms until the text is printed, for at most 10 seconds. */
	final void until(String line, String text) throws InterruptedException {
		for (int i = 0; i < 100 && !printed(text); i++) {
			// A null line only waits.
			if (line != null)
				server.line(line);
			Thread.sleep(100);
		}
		assertTrue(printed(text), text);
	}
	
	final File file(String name) {
		return new File(root, name);
	}
	
	final void write(String name, String text) throws IOException {
		file(name).getParentFile().mkdirs();
		Files.writeString(file(name).toPath(), text);
	}
	
	final YamlConfiguration data() {
		return YamlConfiguration.loadConfiguration(file("data.yml"));
	}
	
	/** The uuid the stand-in server gives a player, as an offline-mode server */
	static final UUID uuid(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}
	
	@AfterEach
	final void stop() {
		if (server != null)
			server.stop();
	}
}

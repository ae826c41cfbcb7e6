/*
 * Drops messages below a settable minimum level and hands the rest to the plug-in's
 * java.util.logging logger at a mapped level: DEBUG, INFO and NOTICE go out as INFO, WARN as
 * WARNING and ERROR as SEVERE. The log methods bypass the filter.
 */
package eu.ixtator.core;

/**
 * Levelled logger writing through the plug-in's java.util.logging logger. Messages below the set
 * level (INFO at first) are dropped.
 */
public final class Logger {
	/**
	 * Declaration order is the severity order that write compares.
	 */
	public enum Level { DEBUG, INFO, NOTICE, WARN, ERROR }
	
	private final java.util.logging.Logger logger;
	/**
	 * Volatile so that a change is seen by other threads, such as the asynchronous update check
	 * that logs through notice and warn.
	 */
	private volatile Level level = Level.INFO;
	
	public Logger(TaigaPlugin plugin) {
		logger = plugin.getLogger();
	}
	
	public final void setLevel(Level level) {
		this.level = level;
	}
	
	public final void debug(String message) {
		write(Level.DEBUG, java.util.logging.Level.INFO, "[DEBUG] " + message, null);
	}
	
	public final void info(String message) {
		write(Level.INFO, java.util.logging.Level.INFO, message, null);
	}
	
	public final void notice(String message) {
		write(Level.NOTICE, java.util.logging.Level.INFO, "[NOTICE] " + message, null);
	}
	
	public final void warn(String message) {
		write(Level.WARN, java.util.logging.Level.WARNING, message, null);
	}
	
	public final void error(String message) {
		write(Level.ERROR, java.util.logging.Level.SEVERE, message, null);
	}
	
	public final void error(String message, Throwable thrown) {
		write(Level.ERROR, java.util.logging.Level.SEVERE, message, thrown);
	}
	
	/** Passes straight through, whatever the level. */
	public final void log(java.util.logging.Level level, String message) {
		logger.log(level, message);
	}
	
	public final void log(java.util.logging.Level level, String message, Throwable thrown) {
		logger.log(level, message, thrown);
	}
	
	private final void write(Level level, java.util.logging.Level julLevel, String message, Throwable thrown) {
		// With the level at WARN, notice compares NOTICE to WARN, gets a negative result and the
		// message is dropped.
		if (level.compareTo(this.level) >= 0)
			logger.log(julLevel, message, thrown);
	}
}

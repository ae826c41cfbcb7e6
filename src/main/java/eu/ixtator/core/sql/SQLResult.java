package eu.ixtator.core.sql;

import java.sql.ResultSet;
import java.util.UUID;

/**
 * The rows of a query; an SQLException is logged instead of thrown.
 */
public final class SQLResult {
	private final SQLManager manager;
	private final ResultSet result;
	
	SQLResult(SQLManager manager, ResultSet result) {
		this.manager = manager;
		this.result = result;
	}
	
	/** False when there are no rows (or the cursor has moved). */
	public final boolean isBeforeFirst() {
		// False both for an empty result and once next() has moved, so ask before moving.
		return manager.run(result::isBeforeFirst, false);
	}
	
	public final boolean next() {
		return manager.run(result::next, false);
	}
	
	public final int getInt(String column) {
		// A failure gives 0, the same as an SQL NULL column.
		return manager.run(() -> result.getInt(column), 0);
	}
	
	public final long getLong(String column) {
		return manager.run(() -> result.getLong(column), 0L);
	}
	
	public final String getString(String column) {
		return manager.run(() -> result.getString(column), null);
	}
	
	public final UUID getUUID(String column) {
		String uuid = getString(column);
		// A NULL column gives null. Text that is not a uuid throws IllegalArgumentException, which
		// is not logged.
		return uuid == null ? null : UUID.fromString(uuid);
	}
}

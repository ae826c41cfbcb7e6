package eu.ixtator.core.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A mutable point in time, read in the server's time zone. Months count 1 to 12.
 */
public final class Date implements Comparable<Date> {
	/**
	 * Each match is a signed whole number followed by one unit letter; text between matches is
	 * ignored.
	 */
	private static final Pattern AMOUNT = Pattern.compile("(-?\\d+)([smhd])");
	/**
	 * Same order as the letters of "smhd", which the index lookup in add() depends on.
	 */
	private static final int[] UNITS = { Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH };
	
	/** Milliseconds since the epoch */
	private volatile long time;
	
	public Date() {
		this(System.currentTimeMillis());
	}
	
	public Date(long millis) {
		time = millis;
	}
	
	/**
	 * @param raw seconds since the epoch as written by raw(); null means now
	 */
	public Date(String raw) {
		// Seconds times 1000: "60" gives 60000 ms.
		this(raw == null ? System.currentTimeMillis() : Long.parseLong(raw) * 1000L);
	}
	
	/** Seconds since the epoch */
	public final long raw() {
		// Integer division drops the milliseconds: 1999 ms gives 1.
		return time / 1000L;
	}
	
	public final String format(String pattern) {
		// A new format on each call, since SimpleDateFormat is not thread-safe. It uses the JVM's
		// default time zone.
		return new SimpleDateFormat(pattern).format(new java.util.Date(time));
	}
	
	public final boolean before(Date date) {
		return time < date.time;
	}
	
	@Override
	public final int compareTo(Date date) {
		return Long.compare(time, date.time);
	}
	
	public final int getYear() {
		return calendar().get(Calendar.YEAR);
	}
	
	public final int getMonth() {
		// Calendar months count from 0.
		return calendar().get(Calendar.MONTH) + 1;
	}
	
	/** Week of the year */
	public final int getWeek() {
		// Week numbering follows the default locale's first day of the week.
		return calendar().get(Calendar.WEEK_OF_YEAR);
	}
	
	/** Day of the month */
	public final int getDay() {
		return calendar().get(Calendar.DAY_OF_MONTH);
	}
	
	/** Month 1 to 12, as getMonth(); the milliseconds become 0. */
	public final void set(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = calendar();
		// Calendar is lenient, so month 13 or day 32 rolls over into the next year or month.
		calendar.set(year, month - 1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);
		time = calendar.getTimeInMillis();
	}
	
	/**
	 * Adds amounts such as "1d", "-2h" or "1d12h" (units s, m, h, d); a day is a calendar day.
	 */
	public final void add(String amount) {
		Calendar calendar = calendar();
		Matcher matcher = AMOUNT.matcher(amount);
		while (matcher.find())
			calendar.add(UNITS["smhd".indexOf(matcher.group(2))], Integer.parseInt(matcher.group(1)));
		// Text with no match leaves the time unchanged.
		time = calendar.getTimeInMillis();
	}
	
	private final Calendar calendar() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar;
	}
}

package app.chart;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**  calendar date helper extending the standard {@link GregorianCalendar}. */
public final class CalendarDate extends GregorianCalendar {

    public CalendarDate(int year, int month, int dayOfMonth) {
        super(year, month, dayOfMonth);
    }

    /**
     * The inherited default constructor sets the current time and zone first; the given millis
     * then replace that time.
     */
    public CalendarDate(long millis) {
        setTimeInMillis(millis);
    }

    public CalendarDate(double millis) {
        // The cast drops any fractional milliseconds, truncating toward zero.
        this((long) millis);
    }

    /** Returns the day of month (1-31). */
    public int getDayOfMonth() {
        return get(DAY_OF_MONTH);
    }

    /** Returns the 0-based month (JANUARY = 0). */
    public int getMonth() {
        return get(MONTH);
    }

    /** Returns the year. */
    public int getYear() {
        return get(YEAR);
    }

    /** Milliseconds since 1970-01-01 00:00:00 UTC (Unix epoch). */
    public double toMillis() {
        return getTimeInMillis();
    }

    public String formatShort() {
        // Uses the default locale's short date style.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(getTime());
    }

    public String formatWith(String pattern) {
        // The pattern uses the default locale; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(getTime());
    }

    public String formatUsing(DateFormat fmt) {
        return fmt.format(getTime());
    }

    @Override
    public String toString() {
        // Prints the short date instead of the calendar's full field dump.
        return formatShort();
    }
}

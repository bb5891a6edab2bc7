package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Local time and date texts for the clock, chat lines and logs. */
public final class DateTimeUtil {

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        return c;
    }

    private static String twoDigits(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    /** The clock setting: 12-hour times ("h:mm AM") instead of 24-hour ones. */
    public static boolean hour12;

    /** "HH:mm", or "h:mm AM" with the 12-hour clock. */
    public static String formatTime(long time) {
        Calendar c = calendar(time);
        String minutes = ":" + twoDigits(c.get(Calendar.MINUTE));
        if (hour12) {
            int h = c.get(Calendar.HOUR);
            return (h == 0 ? 12 : h) + minutes + (c.get(Calendar.AM_PM) == Calendar.AM ? " AM" : " PM");
        }
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + minutes;
    }

    /** "Dec 10", or "Dec 10, 2026" with the year. */
    public static String formatDate(long time, boolean withYear) {
        Calendar c = calendar(time);
        String date = Localizer.translate(MONTHS[c.get(Calendar.MONTH)]) + " " + c.get(Calendar.DAY_OF_MONTH);
        return withYear ? date + ", " + c.get(Calendar.YEAR) : date;
    }

    public static String formatDateTime(long time) {
        return formatDate(time, true) + " " + formatTime(time);
    }

    /** Whether both times fall in the same local hour. */
    public static boolean isSameHour(long a, long b) {
        long offset = TimeZone.getDefault().getRawOffset();
        return (a + offset) / 3600000L == (b + offset) / 3600000L;
    }
}

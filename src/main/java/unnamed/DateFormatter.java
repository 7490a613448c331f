package unnamed;

import java.util.Calendar;
import java.util.Date;

/**
 * Formats a time for display.
 */
public final class DateFormatter
{
    /**
     * Local date and time of a time in milliseconds, as "2008-03-07 14:05:09".
     */
    public static String formatDate(long ms)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        // Calendar.MONTH counts from 0, so March is 2 before the + 1. All fields are in the
        // device's default time zone.
        return c.get(Calendar.YEAR) + "-" + pad(c.get(Calendar.MONTH) + 1) + "-"
            + pad(c.get(Calendar.DATE)) + " " + pad(c.get(Calendar.HOUR_OF_DAY)) + ":"
            + pad(c.get(Calendar.MINUTE)) + ":" + pad(c.get(Calendar.SECOND));
    }

    private static String pad(int value)
    {
        // 7 gives "07"; values of 10 and above are returned unchanged.
        return value < 10 ? "0" + value : "" + value;
    }
}

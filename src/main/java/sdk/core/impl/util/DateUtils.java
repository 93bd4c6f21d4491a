/*
 * Works out a user's age in whole years from a birthday, measured against the current date in the
 * default calendar and time zone, and formats dates as year-month-day text.
 */
package sdk.core.impl.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of users.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * @return the age in whole years on today's date; negative for a date after today
     */
    public static int calcAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar born = Calendar.getInstance();
        born.setTime(birthday);
        // A birthday after this moment gives -1 at once, before any year arithmetic.
        if (born.after(now)) {
            return -1;
        }
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        // Takes one year off when this year's birthday is still ahead: a year difference of 24,
        // with month 6 day 15 born and month 6 day 14 today, gives 23.
        if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return age;
    }

    public static String format(Date date) {
        // A new formatter each call, because SimpleDateFormat holds state and can't be shared
        // across threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}

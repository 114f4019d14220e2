// Stand-in for the PersianDate library (saman.zamani.persiandate), which is not served anywhere
// these machines reach: a day of the Gregorian calendar with its date in the Persian (Solar Hijri)
// calendar.
package saman.zamani.persiandate;

import java.util.Calendar;
import java.util.Date;

public class PersianDate {
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
    private final int mShYear;
    private final int mShMonth;
    private final int mShDay;

    public PersianDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        // Days since a fixed origin, counted so that the 33-year cycles of the Persian calendar
        // fall on whole multiples of 12053 days.
        int leapYear = month > 2 ? year + 1 : year;
        int days = 355666 + 365 * year + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                + calendar.get(Calendar.DAY_OF_MONTH) + DAYS_BEFORE_MONTH[month - 1];
        int shYear = -1595 + 33 * (days / 12053);
        days %= 12053;
        shYear += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            shYear += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        mShYear = shYear;
        // The first six months have 31 days, the next five 30 and the last 29 or 30.
        mShMonth = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        mShDay = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
    }

    public int getShYear() {
        return mShYear;
    }

    public int getShMonth() {
        return mShMonth;
    }

    public int getShDay() {
        return mShDay;
    }
}

// Stand-in for the PersianDate library (saman.zamani.persiandate), which is not served anywhere
// these machines reach: reads Gregorian dates into PersianDate.
package saman.zamani.persiandate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class PersianDateFormat {
    /**
     * pattern, such as "Y/m/d", is for writing Persian dates, which this stand-in does not do.
     */
    public PersianDateFormat(String pattern) {
    }

    /**
     * Reads date, a Gregorian date written in the SimpleDateFormat pattern.
     */
    public PersianDate parseGrg(String date, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        return new PersianDate(format.parse(date));
    }
}

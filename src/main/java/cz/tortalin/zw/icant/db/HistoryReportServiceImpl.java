/*
 * Static helpers that turn a Calendar into a yyyy-MM period string and turn that string back into
 * the period's first and last day.
 */
package cz.tortalin.zw.icant.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Periods as stored in pavzust.obdobi and pavpoctyobj.obdobi: a month, yyyy-MM.
 */
public class HistoryReportServiceImpl {

    private static final String RANGE_FORMAT = "yyyy-MM";

    public static String getCurrentRange(Calendar current) {
        // Creating a new SimpleDateFormat on each call avoids sharing one, since the class is not
        // thread-safe.
        return new SimpleDateFormat(RANGE_FORMAT).format(current.getTime());
    }

    /** The first day of the period. */
    public static Date computeStartDateFromRange(String range) throws ParseException {
        // Parsing yyyy-MM gives midnight of the first day in the default time zone. Text that does
        // not start with that pattern throws ParseException.
        return new SimpleDateFormat(RANGE_FORMAT).parse(range);
    }

    /** The last day of the period. */
    public static Date computeEndDateFromRange(String range) throws ParseException {
        Calendar end = Calendar.getInstance();
        end.setTime(computeStartDateFromRange(range));
        // The time stays at midnight, so the result is the start of the last day. For a leap-year
        // February, that is day 29.
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        return end.getTime();
    }
}

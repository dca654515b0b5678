package cz.zware.universalrouter.utility;

import java.time.DateTimeException;
import java.time.LocalDate;

/**
 * Replacement of the maker's library class DateFunction, written from its callers in this project.
 * Months are 1-based.
 */
public final class DateFunction {

    private DateFunction() {
    }

    /** Whether month, day and year form a real calendar date. */
    public static boolean isDate(int month, int day, int year) {
        try {
            LocalDate.of(year, month, day);
            return true;
        } catch (DateTimeException ex) {
            return false;
        }
    }

    /** The date as yyyy-MM-dd, the form the SQL compares with datum. */
    public static String toDate(int month, int day, int year) {
        return LocalDate.of(year, month, day).toString();
    }
}

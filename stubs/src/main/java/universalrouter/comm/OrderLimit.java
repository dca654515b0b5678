/*
 * Each check compares the current clock with a deadline stepped back from the given day in local
 * calendar time, so the answer changes as time passes. For example, a Monday with one counted day
 * and weekends not counted steps past Sunday and Saturday and lands on Friday. Null day counts
 * become zero.
 */
package universalrouter.comm;

import java.util.Calendar;
import java.util.Date;

/**
 * Replacement of the maker's library class universalrouter.comm.OrderLimit, written from its
 * callers in this project.
 * <p>
 * Rule: an order (a cancel) for a day is open until the time of day limitObjednat (limitZrusit) on
 * the date daysObjednat (daysZrusit) days before that day; past that moment the limit is exceeded.
 * A null time of day means the end of that date. When stepping back the days, Saturdays and
 * Sundays count only if {@code weekends} is true; an absolute limit counts every calendar day
 * whatever {@code weekends} says.
 */
public class OrderLimit {

    private final int daysObjednat;
    private final int daysZrusit;
    private final Date limitObjednat;
    private final Date limitZrusit;
    private final boolean absoluteLimitObjednat;
    private final boolean absoluteLimitZrusit;

    public OrderLimit(Integer daysObjednat, Integer daysZrusit, Date limitObjednat, Date limitZrusit,
            boolean absoluteLimitObjednat, boolean absoluteLimitZrusit) {
        this.daysObjednat = daysObjednat == null ? 0 : daysObjednat;
        this.daysZrusit = daysZrusit == null ? 0 : daysZrusit;
        this.limitObjednat = limitObjednat;
        this.limitZrusit = limitZrusit;
        this.absoluteLimitObjednat = absoluteLimitObjednat;
        this.absoluteLimitZrusit = absoluteLimitZrusit;
    }

    public boolean isLimitTimeOrderExceeded(Date day, boolean weekends) {
        return new Date().after(deadline(day, daysObjednat, limitObjednat, weekends || absoluteLimitObjednat));
    }

    public boolean isLimitTimeCancelExceeded(Date day, boolean weekends) {
        return new Date().after(deadline(day, daysZrusit, limitZrusit, weekends || absoluteLimitZrusit));
    }

    /** The last moment to act for {@code day}. */
    public static Date deadline(Date day, int days, Date timeOfDay, boolean countWeekends) {
        Calendar deadline = Calendar.getInstance();
        deadline.setTime(day);
        for (int stepped = 0; stepped < days;) {
            deadline.add(Calendar.DAY_OF_MONTH, -1);
            int dayOfWeek = deadline.get(Calendar.DAY_OF_WEEK);
            if (countWeekends || (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY)) {
                stepped++;
            }
        }
        Calendar time = Calendar.getInstance();
        if (timeOfDay == null) {
            time.set(0, 0, 0, 23, 59, 59);
        } else {
            time.setTime(timeOfDay);
        }
        deadline.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        deadline.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        deadline.set(Calendar.SECOND, time.get(Calendar.SECOND));
        deadline.set(Calendar.MILLISECOND, 0);
        return deadline.getTime();
    }

    public int getDaysObjednat() { return daysObjednat; }
    public int getDaysZrusit() { return daysZrusit; }
    public Date getLimitObjednat() { return limitObjednat; }
    public Date getLimitZrusit() { return limitZrusit; }
    public boolean isAbsoluteLimitObjednat() { return absoluteLimitObjednat; }
    public boolean isAbsoluteLimitZrusit() { return absoluteLimitZrusit; }
}

/*
 * Holds one session's chosen period as a yyyy-MM string, starting at the current month. It caches
 * the signed-in diner's history for that period. Every period change clears the cache, so the next
 * getHistory reloads from GlobalCanteenService, covering the period's first through last day.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.GlobalCanteenService;
import cz.tortalin.zw.icant.db.HistoryDto;
import cz.tortalin.zw.icant.db.HistoryReportServiceImpl;
import cz.tortalin.zw.icant.functions.SecurityFunction;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The account page's state of one session: the chosen period and its loaded history.
 */
public class UserAccountSession {

    @Autowired
    private GlobalCanteenService globalCanteenService;

    @Autowired
    private SecurityFunction securityFunction;

    /**
     * Set when the object is created, so a session kept past a month end still shows the old month
     * until reset is called.
     */
    private String obdobi = HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance());

    private List<HistoryDto> history;

    public String getObdobi() {
        return obdobi;
    }

    public void setObdobi(String obdobi) {
        this.obdobi = obdobi;
        // Dropping the cached list keeps the history matched to the new period.
        history = null;
    }

    public Date getStartDate() throws ParseException {
        return HistoryReportServiceImpl.computeStartDateFromRange(obdobi);
    }

    public Date getEndDate() throws ParseException {
        return HistoryReportServiceImpl.computeEndDateFromRange(obdobi);
    }

    /** The period before the chosen one, whose balance the chosen one starts from. */
    public String getPreviousObdobi() throws ParseException {
        Calendar previous = Calendar.getInstance();
        previous.setTime(getStartDate());
        // Subtracting one month lets Calendar roll the year, so for a January period the result is
        // December of the previous year.
        previous.add(Calendar.MONTH, -1);
        return HistoryReportServiceImpl.getCurrentRange(previous);
    }

    public List<HistoryDto> getHistory() throws ParseException {
        // The first call after a change loads the history, and later calls reuse the cached list.
        if (history == null) {
            CanteenUser user = securityFunction.getUser();
            // The diner's locale supplies only its language code. A diner whose Jazyk column gave
            // a null locale would throw here.
            history = globalCanteenService.getHistory(user.getId(), user.getLocale().getLanguage(), getStartDate(), getEndDate());
        }
        return history;
    }

    public void reset() {
        // Going through setObdobi also clears the cached history.
        setObdobi(HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance()));
    }
}

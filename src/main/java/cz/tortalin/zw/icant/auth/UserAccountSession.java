package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.GlobalCanteenService;
import cz.tortalin.zw.icant.db.HistoryDto;
import cz.tortalin.zw.icant.db.HistoryReportServiceImpl;
import cz.tortalin.zw.icant.functions.SecurityFunction;

import java.text.ParseException;
import java.util.Calendar;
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

    private String obdobi = HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance());

    private List<HistoryDto> history;

    public String getObdobi() {
        return obdobi;
    }

    public void setObdobi(String obdobi) {
        this.obdobi = obdobi;
        history = null;
    }

    public List<HistoryDto> getHistory() throws ParseException {
        if (history == null) {
            CanteenUser user = securityFunction.getUser();
            history = globalCanteenService.getHistory(user.getId(), user.getLocale().getLanguage(),
                    HistoryReportServiceImpl.computeStartDateFromRange(obdobi), HistoryReportServiceImpl.computeEndDateFromRange(obdobi));
        }
        return history;
    }

    public void reset() {
        setObdobi(HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance()));
    }
}

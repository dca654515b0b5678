/*
 * Checks the account figures for diner 1001: the credit after an order, the period's order and
 * other-payment sums, the history rows, a closed previous period and the session reset. Each test
 * logs in and calls the controller and session beans the account page uses, adding extra rows with
 * direct SQL where needed.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserAccountSession;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Credit, period sums, history and order counts as the account page reads them. */
public class AccountTest extends ContextTest {

    @Autowired
    private UserController userController;

    @Autowired
    private UserAccountSession userAccountSession;

    @Autowired
    private GlobalCanteenService globalCanteenService;

    @Test
    public void currentPeriod() throws Exception {
        login("1001");
        String day = weekday(3);
        // Ordering one course 1 on the third weekday ahead costs 30, so the credit drops from 500
        // to 470 and the period's order sum is 30.
        userController.makeOrder(day, "1");
        String obdobi = HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance());
        // The session period is set to the month of the ordered day, which can be next month near
        // the end of a month, while obdobi stays the current range.
        userAccountSession.setObdobi(day.substring(0, 7));
        assertEquals(470.0, userController.getZustatekKreditu(java.sql.Date.valueOf(day)), 0.001);
        assertEquals(30.0, userController.getOrdersSum(userAccountSession.getStartDate(), userAccountSession.getEndDate()), 0.001);
        assertEquals(470.0, userController.getZustatekObdobi(obdobi), 0.001);
        // A new payment type and a payment of 25 dated today make getOthersSum report 25 for the
        // current period.
        jdbc.update("INSERT INTO tdruhplatby (DruhPlatby_Id, DruhPlatbyTxt, DruhPlatbyKonto) VALUES (20, 'Hotově', 0)");
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby) VALUES (1, 20, 25, CURDATE())");
        assertEquals(25.0, userController.getOthersSum(obdobi), 0.001);
        List<HistoryDto> history = userAccountSession.getHistory();
        HistoryDto order = history.get(history.size() - 1);
        assertEquals(-30.0, order.getPrice().doubleValue(), 0.001);
        assertEquals(true, order.getDescription().startsWith("Oběd 1 - 1 ks objednáno"));
    }

    @Test
    public void closingBalanceIsTheDinersOwn() {
        CanteenUser user = login("1001");
        // Closing rows are added for diner 1 (100) and diner 2 (40). The expected balance of 600
        // counts only diner 1's row and leaves diner 2's 40 out.
        jdbc.update("INSERT INTO tuzaverka VALUES (1, CURDATE() - INTERVAL 3 DAY, 100), (2, CURDATE() - INTERVAL 2 DAY, 40)");
        assertEquals(600.0, userController.actualizeZustatekKreditu(user), 0.001);
        Date start = java.sql.Date.valueOf(LocalDate.now().minusDays(1));
        assertEquals(600.0, userController.getZustatekKreditu(1, start, start), 0.001);
    }

    @Test
    public void closedPeriodAndSessionReset() throws Exception {
        login("1001");
        String previous = LocalDate.now().minusMonths(1).toString().substring(0, 7);
        userAccountSession.setObdobi(previous);
        assertEquals(250.0, userController.getZustatekObdobi(previous), 0.001);
        assertEquals(500.0, userAccountSession.getHistory().get(0).getPrice().doubleValue(), 0.001);
        assertEquals(Integer.valueOf(12), globalCanteenService.getPavPoctyObj(1, previous).getObedy());
        userAccountSession.reset();
        assertEquals(HistoryReportServiceImpl.getCurrentRange(Calendar.getInstance()), userAccountSession.getObdobi());
        assertEquals("Školní jídelna Vzor", globalCanteenService.getInfoOnJidelna().getNazev());
    }
}

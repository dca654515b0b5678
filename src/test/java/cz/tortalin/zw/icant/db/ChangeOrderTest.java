/*
 * Tests changes a diner makes to existing orders: adding and removing a piece, cancelling within
 * and past the limit, marking instead of deleting, refunds for direct orders, cancelling a whole
 * day, moving to another serving point and rating. Each test inserts its orders for diner 1001
 * with direct SQL and then checks the pieces, payments and credit.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;

import java.time.LocalDate;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** +1, -1, cancel, serving point and rating of an order. */
public class ChangeOrderTest extends ContextTest {

    @Autowired
    private UserController userController;

    @Autowired
    private CanteenSetting globalSetting;

    private String insertOrder(String day, int chod, int zdroj, int vydano) {
        // Every inserted order is one piece for diner 1 at serving point 1, counted in KusuC2
        // rather than KusuC1. The course, the source and the issued pieces vary per test.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, KusuC2, VydanoKusu, ZdrojObj_Id) "
                + "VALUES (1, 1, ?, ?, 1, 0, 1, ?, ?)", day, chod, vydano, zdroj);
        return String.valueOf(jdbc.queryForObject("SELECT LAST_INSERT_ID()", Integer.class));
    }

    private int kusu(String id) {
        return count("SELECT Kusu FROM tobjednavky WHERE Objednavka_Id = ?", id);
    }

    @Test
    public void plusOneOnlyWhereTheTemplateAllowsBulk() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        String lunch = insertOrder(day, 1, 3, 0);
        String breakfast = insertOrder(day, 3, 3, 0);
        double credit = user.getZustatekKreditu();
        // Course 3 gets no extra piece and the credit stays the same, while course 1 goes up to
        // two pieces.
        assertFalse(userController.plusOrder(day, breakfast));
        assertEquals(1, kusu(breakfast));
        assertEquals(credit, user.getZustatekKreditu(), 0.001);
        assertTrue(userController.plusOrder(day, lunch));
        assertEquals(2, kusu(lunch));
    }

    @Test
    public void minusOneTakesOnlyPiecesNotIssued() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        String issued = insertOrder(day, 1, 3, 1);
        double credit = user.getZustatekKreditu();
        // A piece already issued cannot be removed, so the order keeps its piece and the credit is
        // unchanged.
        assertFalse(userController.minusOrder(day, issued));
        assertEquals(1, kusu(issued));
        assertEquals(credit, user.getZustatekKreditu(), 0.001);
        String open = insertOrder(day, 3, 3, 0);
        assertTrue(userController.minusOrder(day, open));
        assertEquals(0, kusu(open));
        assertEquals(470.0, userController.actualizeZustatekKreditu(user), 0.001);
    }

    @Test
    public void cancelWithinTheLimitDeletesAndPastItIsRefused() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        String id = insertOrder(day, 4, 3, 0);
        assertTrue(userController.deleteOrder(day, id));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Objednavka_Id = ?", id));
        assertEquals(500.0, user.getZustatekKreditu(), 0.001);
        // An order for today is past the cancellation limit, so cancelling it is refused and it
        // keeps its piece.
        String today = insertOrder(LocalDate.now().toString(), 4, 3, 0);
        assertFalse(userController.deleteOrder(LocalDate.now().toString(), today));
        assertEquals(1, kusu(today));
    }

    @Test
    public void cancelWithUsePlatneMarksTheOrder() {
        login("1001");
        String day = weekday(3);
        String id = insertOrder(day, 4, 3, 0);
        // The shared setting is reset in finally, so later tests in the context see usePlatne off
        // again. With it on, the order is kept and Platne is set to -1.
        globalSetting.setUsePlatne(true);
        try {
            assertTrue(userController.deleteOrder(day, id));
        } finally {
            globalSetting.setUsePlatne(false);
        }
        assertEquals(-1, count("SELECT Platne FROM tobjednavky WHERE Objednavka_Id = ?", id));
    }

    @Test
    public void cancelOfADirectOrderRefundsWhatWasPaidUnlessIssued() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        String issued = insertOrder(day, 4, 8, 1);
        // A source 8 order that was already issued is cancelled without deleting it and without
        // writing a refund.
        assertTrue(userController.deleteOrder(day, issued));
        assertEquals(1, kusu(issued));
        assertEquals(0, count("SELECT COUNT(*) FROM tplatby WHERE Stravnik_Id = 1 AND DruhPlatby_Id = 9"));
        String id = insertOrder(day, 1, 8, 0);
        // With the piece moved to KusuC1, cancelling writes a refund of 30 as payment type 9, and
        // the credit goes from 500 to 530.
        jdbc.update("UPDATE tobjednavky SET KusuC1 = 1, KusuC2 = 0 WHERE Objednavka_Id = ?", id);
        assertTrue(userController.deleteOrder(day, id));
        assertEquals(30, count("SELECT Castka FROM tplatby WHERE Stravnik_Id = 1 AND DruhPlatby_Id = 9"));
        assertEquals(530.0, user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void wholeDayRuleCancelsTheDay() {
        CanteenUser user = login("1001");
        // With special rule 8, cancelling one order removes all of the diner's orders for that
        // day.
        user.setSpecialniPravidlo(8);
        String day = weekday(3);
        String lunch = insertOrder(day, 1, 3, 0);
        insertOrder(day, 4, 3, 0);
        assertTrue(userController.deleteOrder(day, lunch));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1"));
    }

    @Test
    public void servingPointChangesOnlyToAPublicOneAndRatingIsStored() {
        login("1001");
        String id = insertOrder(weekday(3), 1, 3, 0);
        // Serving point 3 is refused and 2 is accepted, and the test name ties this to which
        // points are public.
        assertFalse(userController.changeServery("3", id));
        assertTrue(userController.changeServery("2", id));
        assertEquals(2, count("SELECT Vydejna_Id FROM tobjednavky WHERE Objednavka_Id = ?", id));
        assertTrue(userController.saveRating(id, "4"));
        assertEquals(4, count("SELECT rating FROM tobjednavky WHERE Objednavka_Id = ?", id));
    }
}

/*
 * Checks UserController.makeOrder and makeAllDayOrder against the sample data. Stored orders are
 * read back from tobjednavky, and the credit is read from the CanteenUser that login returns. A
 * refusal shows as a false result and a missing row. The helper order reads the piece counts of
 * one diner's row for a day and course. It uses queryForMap, which throws when no row matches, so
 * it is only called after an order succeeded.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;

import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Ordering, and the credit, deadline, one-meal and subsidy rules it rests on. */
public class OrderTest extends ContextTest {

    @Autowired
    private UserController userController;

    private Map<String, Object> order(int stravnik, String day, int chod) {
        return jdbc.queryForMap("SELECT Kusu, KusuC1, KusuC2 FROM tobjednavky WHERE Stravnik_Id = ? AND Datum = ? AND Chod_Id = ?", stravnik, day, chod);
    }

    @Test
    public void orderIsStoredAndCreditLowered() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        assertTrue(userController.makeOrder(day, "1"));
        // The first piece of the day lands in KusuC1 at the price 30, so the credit goes from 500
        // to 470.
        assertEquals(1, order(1, day, 1).get("KusuC1"));
        assertEquals(470.0, user.getZustatekKreditu(), 0.001);
        // Each order is expected to leave one audit row of type 6.
        assertEquals(1, count("SELECT COUNT(*) FROM ic_audit WHERE stravnik_id = 1 AND type_id = 6"));
    }

    @Test
    public void secondSubsidisedPieceOfTheDayCostsTheFullPrice() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        assertTrue(userController.makeOrder(day, "1"));
        assertTrue(userController.makeOrder(day, "2"));
        // A second course on the same day goes to KusuC2, not KusuC1, and costs 80 instead of 30:
        // 500 - 30 - 80 = 390 left.
        assertEquals(1, order(1, day, 2).get("KusuC2"));
        assertEquals(0, order(1, day, 2).get("KusuC1"));
        assertEquals(500 - 30 - 80, user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void reorderReplacesTheCourseTypeAndShowsTheStoredCredit() {
        CanteenUser user = login("1001");
        String day = weekday(3);
        assertTrue(userController.makeOrder(day, "1"));
        // a direct order (source 8) of the same type, paid at the subsidised price
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, ZdrojObj_Id) VALUES (1, 2, ?, 1, 1, 1, 8)", day);
        // The four-argument call with true replaces the course type. Both course-1 rows, the
        // ordered one and the direct one, are expected to be gone afterwards.
        assertTrue(userController.makeOrder(day, "2", user.getVydejna(), true));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1 AND Chod_Id = 1"));
        // One tplatby row of kind 9 is expected, and count reads its amount, 30.
        assertEquals(30, count("SELECT Castka FROM tplatby WHERE Stravnik_Id = 1 AND DruhPlatby_Id = 9"));
        assertEquals(480.0, user.getZustatekKreditu(), 0.001);
        // The credit the user object shows (480) must equal what the database function GetKonto(1,
        // 1) computes.
        assertEquals(jdbc.queryForObject("SELECT GetKonto(1, 1)", Double.class), user.getZustatekKreditu(), 0.001);
    }

    @Test
    public void orderWithoutCreditIsRefused() {
        CanteenUser user = login("1002");
        String day = weekday(3);
        // After ordering course 4, diner 1002 has 10 left, which is too little for course 3. That
        // order is refused and no row is written.
        assertTrue(userController.makeOrder(day, "4"));
        assertEquals(10.0, user.getZustatekKreditu(), 0.001);
        assertFalse(userController.makeOrder(day, "3"));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 2 AND Chod_Id = 3"));
    }

    @Test
    public void orderPastTheDeadlineIsRefused() {
        login("1001");
        // Today is past the order deadline, so the order is refused and nothing is stored.
        assertFalse(userController.makeOrder(LocalDate.now().toString(), "1"));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1"));
    }

    @Test
    public void oneMealRuleRefusesASecondCourseOfTheType() {
        CanteenUser user = login("1001");
        // With the one-meal flag on, course 2 is refused after course 1, because the test treats
        // both as the same course type.
        user.setOnlyOneMessPerMeal(true);
        String day = weekday(3);
        assertTrue(userController.makeOrder(day, "1"));
        assertFalse(userController.makeOrder(day, "2"));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1 AND Chod_Id = 2"));
    }

    @Test
    public void allDayOrderTakesTheFirstCourseOfEveryOtherType() {
        login("1001");
        String day = weekday(3);
        // Ordering course 2 for the whole day also adds the first course of every other type,
        // giving three rows. Course 1 is not among them because its type is already taken by
        // course 2.
        assertTrue(userController.makeAllDayOrder(day, "2"));
        assertEquals(3, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1 AND Datum = ?", day));
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 1 AND Chod_Id = 1"));
    }
}

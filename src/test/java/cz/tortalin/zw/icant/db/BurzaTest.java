/*
 * Tests the exchange where diners offer ordered meals to others: withdrawing and re-offering an
 * offer, taking a piece of an offer, and refusing a take without enough credit. The offered order
 * is found by its Burza flag.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The exchange; diner 2 offers a lunch in the sample data. */
public class BurzaTest extends ContextTest {

    @Autowired
    private UserController userController;

    private String offeredDay() {
        return jdbc.queryForObject("SELECT Datum FROM tobjednavky WHERE Burza = 1", String.class);
    }

    @Test
    public void offerAndWithdraw() {
        login("1002");
        String day = offeredDay();
        // count is reused here to read the offered order's id, which works only while exactly one
        // row has Burza = 1.
        String id = String.valueOf(count("SELECT Objednavka_Id FROM tobjednavky WHERE Burza = 1"));
        assertTrue(userController.minusBurza(day, id));
        assertEquals(0, count("SELECT Burza FROM tobjednavky WHERE Objednavka_Id = ?", id));
        assertTrue(userController.plusBurza(day, id));
        assertEquals(1, count("SELECT Burza FROM tobjednavky WHERE Objednavka_Id = ?", id));
    }

    @Test
    public void takeGivesOnePieceOfTheOldestOffer() {
        String day = offeredDay();
        // Diner 3's offer for the same day is stamped an hour later than now, so diner 2's offer
        // is the older one.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, KusuC1, Burza, BurzaDatumCas) "
                + "VALUES (3, 1, ?, 1, 1, 1, 1, NOW() + INTERVAL 1 HOUR)", day);
        CanteenUser user = login("1001");
        assertTrue(userController.getBurza(day, "1", null, "1"));
        // Taking the offer empties diner 2's older offer entirely, leaves diner 3's piece in place
        // and gives diner 1 one piece for the day.
        assertEquals(0, count("SELECT COUNT(*) FROM tobjednavky WHERE Stravnik_Id = 2"));
        assertEquals(1, count("SELECT Kusu FROM tobjednavky WHERE Stravnik_Id = 3"));
        assertEquals(1, count("SELECT KusuC1 FROM tobjednavky WHERE Stravnik_Id = 1 AND Datum = ?", day));
        assertEquals(470.0, user.getZustatekKreditu(), 0.001);
        // Diner 1 pays 30 out of 500, and GetKonto then reports 80 for diner 2.
        assertEquals(80.0, jdbc.queryForObject("SELECT GetKonto(2, 1)", Double.class), 0.001);
    }

    @Test
    public void takeWithoutCreditIsRefused() {
        String day = offeredDay();
        CanteenUser user = login("1001");
        user.setZustatekKreditu(10);
        assertFalse(userController.getBurza(day, "1", null, "1"));
        assertEquals(1, count("SELECT Kusu FROM tobjednavky WHERE Stravnik_Id = 2"));
    }
}

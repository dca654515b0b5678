/*
 * Checks the facts UserController reports about the logged-in diner's orders: prices, whether a
 * course type is ordered, order deadlines (limits), the blocked state, invalid orders,
 * serving-point names and allergen names. Each test logs in first because the controller works on
 * the current diner. Some rows are written straight through jdbc so that a single case can be set
 * up without the ordering path.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;

import java.sql.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The facts the main page shows about orders. */
public class OrderFactsTest extends ContextTest {

    @Autowired
    private UserController userController;

    @Test
    public void pricesDeadlinesAndWhatIsOrdered() {
        login("1001");
        String day = weekday(3);
        assertEquals(30.0, userController.getMealPrice(day, 1), 0.001);
        assertTrue(userController.makeOrder(day, "1"));
        // After one order of course 1, getMealPrice goes from 30 to 60 while getMealSumPrice gives
        // 30, so the two methods are expected to differ.
        assertEquals(60.0, userController.getMealPrice(day, 1), 0.001);
        assertEquals(30.0, userController.getMealSumPrice(day, 1), 0.001);
        // count is used here to read the id of diner 1's single order, not a number of rows.
        int id = count("SELECT Objednavka_Id FROM tobjednavky WHERE Stravnik_Id = 1");
        assertEquals(30.0, userController.getMealSumPriceByOrder(day, id), 0.001);
        assertTrue(userController.hasUserTypeOrdered(day, 1, false));
        assertFalse(userController.hasUserTypeOrdered(day, 2, false));
        assertEquals(Date.valueOf(day), userController.getLastOrderDate());
        CanteenLimit limit = userController.getLimitByChod(day, 1);
        // The limit of course 1 on that day is expected to close at 10:00 and to be marked
        // hromadny.
        assertEquals("10:00:00", limit.getObjednatDoDisplay().toString());
        assertTrue(limit.isHromadny());
        assertNotNull(userController.getLimitByObjednavka(day, id));
        // A day string that is not a date gives null rather than an exception.
        assertNull(userController.getLimitByChod("bad", 1));
    }

    @Test
    public void blockedStatusInvalidOrderAndServingPoint() {
        login("1001");
        assertFalse(userController.isStatusBlocked());
        // One ic_statusblock row with vydejna_id 0 and kategorie_id 1 is enough to switch
        // isStatusBlocked to true for this diner.
        jdbc.update("INSERT INTO ic_statusblock (vydejna_id, kategorie_id) VALUES (0, 1)");
        assertTrue(userController.isStatusBlocked());
        String day = weekday(3);
        // Platne -1 makes the row invalid, and hasNeplatneOrder then finds it for course 2 only.
        jdbc.update("INSERT INTO tobjednavky (Stravnik_Id, Vydejna_Id, Datum, Chod_Id, Kusu, Platne) VALUES (1, 1, ?, 2, 1, -1)", day);
        assertTrue(userController.hasNeplatneOrder(day, 2));
        assertFalse(userController.hasNeplatneOrder(day, 1));
        assertEquals("Výdejna Sever", userController.getVydejnaName("2"));
        // An unknown serving-point id gives the text 'Unknown', not null.
        assertEquals("Unknown", userController.getVydejnaName("99"));
    }

    @Test
    public void allergenNamesFromAList() {
        login("1001");
        // The input is a comma-separated list of codes, where '1a' is a sub-code. The names come
        // back in the list's order.
        List<Map<String, Object>> rows = userController.getAlergensFromUnstructured("1a,7,12");
        assertEquals(List.of("Pšenice", "Mléko", "Oxid siřičitý"), rows.stream().map(r -> r.get("nazev")).collect(Collectors.toList()));
    }
}

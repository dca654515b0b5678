/*
 * Checks that the operation hash UserController builds for the logged-in diner matches only the
 * same id, day and value it was made from. It also checks that the hash stops matching after a new
 * login.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The operation hash of the logged-in diner. */
public class UserControllerHashTest extends ContextTest {

    @Autowired
    private UserController userController;

    @Test
    public void hashMatchesOnlyTheSameValuesAndLogin() {
        login("1001");
        // getOperationHash returns a URL-encoded string, so it is decoded before being compared.
        String hash = URLDecoder.decode(userController.getOperationHash(5, "2026-01-05", "1"), StandardCharsets.UTF_8);
        assertTrue(userController.isOperationHashEquals(hash, "5", "2026-01-05", "1"));
        assertFalse(userController.isOperationHashEquals(hash, "6", "2026-01-05", "1"));
        assertFalse(userController.isOperationHashEquals(hash, "5", "2026-01-06", "1"));
        assertFalse(userController.isOperationHashEquals(hash, "5", "2026-01-05", "2"));
        login("1001");
        // After a second login as the same diner the old hash fails, so the hash depends on the
        // login and not only on the diner.
        assertFalse(userController.isOperationHashEquals(hash, "5", "2026-01-05", "1"));
    }
}

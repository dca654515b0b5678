/*
 * Checks what UserController's settings actions store for the logged-in diner: contact data,
 * password, language, notifications and allergens. Each test changes the CanteenUser that login
 * returns and calls the save action, which takes its values from that user. The value is then read
 * back through another path (MailingDao, UserDao or AuthenticationManager), so the stored form
 * must be the one other code reads.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.mailing.MailingDao;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/** What the settings page saves. */
public class SettingsTest extends ContextTest {

    @Autowired
    private UserController userController;

    @Autowired
    private MailingDao mailingDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private AuthenticationManager authenticationManager;

    @Test
    public void savedEmailIsTheOneTheMailingReads() {
        CanteenUser user = login("1001");
        user.setMobil("777000111");
        user.setEmail("jan@example.org");
        // The action has no arguments and reads the logged-in user, so the setters must run first.
        userController.userSaveSettingAction();
        assertEquals("jan@example.org", mailingDao.getUserMailById(1));
        assertEquals("777000111", userDao.getUserById(1, 0).getMobil());
    }

    @Test
    public void passwordChange() {
        CanteenUser user = login("1001");
        user.setPasswordcurrent("spatne");
        user.setPassword("nove");
        user.setPasswordsecond("nove");
        // The current password in the sample data is 'heslo'. A wrong current password and a
        // mismatched confirmation each return their own refusal message.
        assertEquals("Současné heslo není správné.", userController.passwordSaveSettingAction());
        user.setPasswordcurrent("heslo");
        user.setPasswordsecond("jine");
        assertEquals("Nové heslo a jeho potvrzení se neshodují.", userController.passwordSaveSettingAction());
        user.setPasswordsecond("nove");
        assertEquals("Heslo bylo změněno.", userController.passwordSaveSettingAction());
        // A successful change also posts its message, which lastMessage reads.
        assertEquals("Heslo bylo změněno.", lastMessage());
        // Logging in with the new password through AuthenticationManager shows the change was
        // stored.
        assertTrue(authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("1001", "nove")).isAuthenticated());
    }

    @Test
    public void languageAndNotifications() {
        CanteenUser user = login("1001");
        // The reply already comes in the new language, and Locale.ENGLISH is stored for the diner.
        assertEquals("The language was saved.", userController.saveLocaleAction("en"));
        assertEquals(Locale.ENGLISH, userDao.getUserByEvc("1001").getLocale());
        // KREDIT_SEND's key is expected to be 'noEnoughCredit', as read from the reloaded diner.
        user.getNotifications().put(CanteenUser.Notification.KREDIT_SEND.getKey(), true);
        userController.saveNotificationsAction();
        CanteenUser reloaded = userDao.getUserByEvc("1001");
        // The reloaded diner's notification map is read only after loadNotifications is called.
        reloaded.loadNotifications();
        assertEquals(Boolean.TRUE, reloaded.getNotifications().get("noEnoughCredit"));
    }

    @Test
    public void allergensInTwoColumnsAreKeptForTheNextLogin() {
        CanteenUser user = login("1001");
        List<Alergen> first = userController.getAllergensFirsColumn();
        // The allergens are split over two columns, 8 in the first and 7 in the second.
        assertEquals(8, first.size());
        assertEquals(7, userController.getAllergensSecondColumn().size());
        // Ticking the second entry of the first column is expected to store allergen 2.
        user.getAlergens().put(first.get(1), true);
        userController.saveAlergensAction();
        CanteenUser reloaded = userDao.getUserByEvc("1001");
        assertTrue(reloaded.hasUserAlergen(2));
        // For allergen 1, getAlergenClass gives 'important' when a code is passed and 'textGrey'
        // when it is null.
        assertEquals("important", reloaded.getAlergenClass(1, "a"));
        assertEquals("textGrey", reloaded.getAlergenClass(1, null));
    }
}

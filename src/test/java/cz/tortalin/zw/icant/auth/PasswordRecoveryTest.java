/*
 * Drives the password recovery bean through both paths with no one logged in. In the first, a
 * known diner requests recovery and then sets a new password with the stored token. In the second,
 * an unknown name and a bad token are refused. Each test fetches the bean from the context and
 * checks the mail requests, audit rows and reset tokens directly in the database.
 */
package cz.tortalin.zw.icant.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.register.PasswordRecoveryService;

import javax.faces.component.UICommand;
import javax.faces.event.ActionEvent;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/** Password recovery, without a login. */
public class PasswordRecoveryTest extends ContextTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private AuthenticationManager authenticationManager;

    private String reset(PasswordRecoveryService service, String token, String password) {
        UICommand button = new UICommand();
        // The token travels as the button's recoveryToken attribute, which attrListener receives
        // through the action event.
        button.getAttributes().put("recoveryToken", token);
        service.attrListener(new ActionEvent(button));
        service.setNewPassword(password);
        service.setNewPasswordConfirmation(password);
        return service.passwordSaveSettingAction();
    }

    @Test
    public void tokenFromTheRequestSetsThePasswordOfItsDiner() {
        PasswordRecoveryService service = context.getBean(PasswordRecoveryService.class);
        service.setUsername("1002");
        assertTrue(service.recoverPasswordAction().startsWith("Na vaší e-mailovou adresu"));
        assertEquals(1, count("SELECT COUNT(*) FROM ic_sendmail_request WHERE stravnik_id = 2 AND template_id = 5"));
        assertEquals(1, count("SELECT COUNT(*) FROM ic_audit WHERE stravnik_id = 2 AND type_id = 2"));
        // Reads the token that the request stored for diner 2, the id that the assertions above
        // tie to username 1002.
        String token = jdbc.queryForObject("SELECT token FROM ic_passwordreset_request WHERE stravnik_id = 2", String.class);
        assertEquals("Heslo bylo změněno.", reset(service, token, "obnovene"));
        // Authenticating through the real manager proves the new password was stored, and the next
        // line checks that the used token is gone.
        assertTrue(authenticationManager.authenticate(new UsernamePasswordAuthenticationToken("1002", "obnovene")).isAuthenticated());
        assertEquals(0, count("SELECT COUNT(*) FROM ic_passwordreset_request"));
    }

    @Test
    public void unknownUserAndBadTokenGetTheirMessages() {
        PasswordRecoveryService service = context.getBean(PasswordRecoveryService.class);
        service.setUsername("9001");
        assertTrue(service.recoverPasswordAction().startsWith("Pro vaše uživatelské jméno neevidujeme"));
        assertEquals(0, count("SELECT COUNT(*) FROM ic_passwordreset_request"));
        assertEquals(0, count("SELECT COUNT(*) FROM ic_sendmail_request"));
        assertTrue(reset(service, "neplatny", "x").startsWith("Vaše heslo nebylo možné změnit. Token není validní."));
        // The returned text is only a prefix of the faces message, which adds the advice to
        // request recovery again.
        assertEquals(lastMessage(), "Vaše heslo nebylo možné změnit. Token není validní. Požádejte o obnovení hesla znovu.");
    }
}

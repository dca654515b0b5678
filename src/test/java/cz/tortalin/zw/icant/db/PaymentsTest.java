/*
 * Checks IpsController's payment actions, each driven by the amount set on PaymentModel. They
 * cover moving money in from the payment system, reading that account's state, returning the whole
 * credit, the cafeteria transfer and saving the direct-debit settings. Results are read from the
 * logged-in CanteenUser, from the last message the controller posted (lastMessage) and from the
 * database. The actions are called with null as their event argument.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;

import java.math.BigDecimal;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The payments page, over the stand-in payment system and cafeteria. */
public class PaymentsTest extends ContextTest {

    @Autowired
    private IpsController ipsController;

    @Autowired
    private PaymentModel paymentModel;

    @Autowired
    private UserDao userDao;

    @Test
    public void transferInReturnAndAccountState() {
        CanteenUser user = login("1001");
        paymentModel.setAmount(100);
        ipsController.transferMoneyAction(null);
        // Moving 100 in raises the credit from 500 to 600.
        assertEquals(600.0, user.getZustatekKreditu(), 0.001);
        ipsController.getAccountInfoAction(null);
        // The available balance is the balance less the blocked amount: 900 - 100 = 800.
        assertEquals("Stav účtu - aktuální zůstatek: 900.00Kč, disponibilní zůstatek: 800.00Kč", lastMessage());
        ipsController.clearAccountAction(null);
        // Returning takes the whole credit, 600, back to the payment system and leaves 0.
        assertEquals("Bylo vráceno 600.0Kč do platebního systému. ", lastMessage());
        assertEquals(0.0, user.getZustatekKreditu(), 0.001);
        paymentModel.setAmount(5000);
        ipsController.transferMoneyAction(null);
        // 5000 is more than the account can give, so the transfer fails with this message.
        assertEquals("Nepodařilo se převést peníze z platebního systému", lastMessage());
    }

    @Test
    public void creditToTheCafeteria() {
        CanteenUser user = login("1001");
        paymentModel.setAmount(0);
        ipsController.putCreditToSodexo(null);
        // A zero amount is refused with its own message. 501 is one more than the 500 credit, so
        // it fails the credit check.
        assertEquals("Částka pro převod nesmí být nulová či záporná.", lastMessage());
        paymentModel.setAmount(501);
        ipsController.putCreditToSodexo(null);
        assertEquals("Nemáte dostatečný kredit. Zadejte nižší částku.", lastMessage());
        paymentModel.setAmount(50);
        ipsController.putCreditToSodexo(null);
        // A valid transfer of 50 leaves 500 - 50 = 450.
        assertEquals(450.0, user.getZustatekKreditu(), 0.001);
        login("1002");
        // The same 50, sent for diner 1002, fails with the cafeteria message.
        ipsController.putCreditToSodexo(null);
        assertEquals("Nepodařilo se převést peníze do Cafeterie", lastMessage());
    }

    @Test
    public void directDebitIsCheckedAndKept() {
        CanteenUser user = login("1001");
        user.setInkaso(true);
        user.setInkasoMin(BigDecimal.valueOf(-1));
        user.setInkasoMax(BigDecimal.valueOf(-2));
        // A minimum and maximum below zero are not saved, so the stored Inkaso flag stays 0.
        ipsController.saveInkasoAction(null);
        assertEquals(0, count("SELECT Inkaso FROM tstravnicistat WHERE Stravnik_Id = 1"));
        user.setInkasoMin(BigDecimal.valueOf(100));
        user.setInkasoMax(BigDecimal.valueOf(300));
        ipsController.saveInkasoAction(null);
        // Reading the diner again through UserDao shows that the flag and the maximum of 300 were
        // stored.
        CanteenUser reloaded = userDao.getUserByEvc("1001");
        assertTrue(reloaded.isInkaso());
        assertEquals(300, reloaded.getInkasoMax().intValue());
    }
}

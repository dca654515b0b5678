/*
 * Checks the MailingDao queries that choose mail recipients and mail contents from the sample
 * diners and the ic_sendmail tables. A request is made due by moving dateRequestSend a minute into
 * the past. Marking a mail as sent removes it from the due list.
 */
package cz.tortalin.zw.icant.mailing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cz.tortalin.zw.icant.ContextTest;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The mail queue's recipients and contents. */
public class MailingDaoTest extends ContextTest {

    @Autowired
    private MailingDao mailingDao;

    @Test
    public void recipientsByNotification() {
        // Diner 1 is expected to have no orders for next week, and diner 2 to receive the history
        // report.
        assertEquals(List.of("jan.novak@example.com"), mailingDao.getUsersNoOrdersForNextWeek());
        assertEquals(List.of(2), mailingDao.getUsersForHistoryReport());
        assertEquals("jan.novak@example.com", mailingDao.getUserMailById(1));
    }

    @Test
    public void lowCreditIsReportedOncePerSpell() {
        assertEquals(List.of("eva.svobodova@example.com"), mailingDao.getUsersKreditLessThanAmount());
        // Diner 2 is reported once, and a second call gives nothing.
        assertEquals(List.of(), mailingDao.getUsersKreditLessThanAmount());
        // A payment of 100 lifts the credit and the query stays empty. A payment of -100 brings
        // the credit back down, and the diner is reported again as a new spell.
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby) VALUES (2, 1, 100, CURDATE())");
        assertEquals(List.of(), mailingDao.getUsersKreditLessThanAmount());
        jdbc.update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby) VALUES (2, 1, -100, CURDATE())");
        assertEquals(List.of("eva.svobodova@example.com"), mailingDao.getUsersKreditLessThanAmount());
    }

    @Test
    public void passwordRecoveryRequestsAreListedWhenDue() {
        assertTrue(mailingDao.generateRecoverPasswordToken(2));
        mailingDao.insertMailRequestForTemplate(2, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
        // A fresh request is not due yet. After its time is moved back it is listed, while the
        // plain password-send list stays empty.
        assertEquals(List.of(), mailingDao.getUsersForPasswordRecoverySend());
        jdbc.update("UPDATE ic_sendmail_request SET dateRequestSend = NOW() - INTERVAL 1 MINUTE");
        assertEquals(List.of(2), mailingDao.getUsersForPasswordRecoverySend());
        assertEquals(List.of(), mailingDao.getUsersForPasswordSend());
        // Marking by diner and template removes the request from the due list.
        assertTrue(mailingDao.markMailAsSentSuccess(2, MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId()));
        assertEquals(List.of(), mailingDao.getUsersForPasswordRecoverySend());
    }

    @Test
    public void eachMailCarriesItsOwnContent() {
        for (int diner = 1; diner <= 2; diner++) {
            jdbc.update("INSERT INTO ic_sendmail_content (subject, content) VALUES ('Zpráva', ?)", "Obsah " + diner);
            // LAST_INSERT_ID() gives the id of the content row just inserted, which links each
            // request to its own content.
            mailingDao.insertMailRequestForTemplate(diner, MailingTemplate.GENERAL_MAIL.getTemplateId(), count("SELECT LAST_INSERT_ID()"));
        }
        jdbc.update("UPDATE ic_sendmail_request SET dateRequestSend = NOW() - INTERVAL 1 MINUTE");
        List<PrivateMailMessage> mails = mailingDao.getMailContentForTemplateMailSend(MailingTemplate.GENERAL_MAIL);
        assertEquals(2, mails.size());
        for (PrivateMailMessage mail : mails) {
            // The receiver decides which content the mail must carry, so a content shared between
            // the two mails would fail.
            assertEquals(mail.getReceiver().startsWith("jan") ? "Obsah 1" : "Obsah 2", mail.getBody().get("messageData"));
            assertEquals("generalMail", mail.getTemplate());
        }
        // Marking one mail by its message id leaves one mail due.
        assertTrue(mailingDao.markMailAsSentSuccess(mails.get(0).getMessageId()));
        assertEquals(1, mailingDao.getMailContentForTemplateMailSend(MailingTemplate.GENERAL_MAIL).size());
    }
}

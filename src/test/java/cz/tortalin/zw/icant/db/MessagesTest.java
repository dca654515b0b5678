/*
 * Checks that confirming a blocking message through MessagesModel returns the read message, lowers
 * the logged-in diner's unread count by one and empties the blocking list. It also expects one
 * audit row of type 3 afterwards.
 */
package cz.tortalin.zw.icant.db;

import static org.junit.Assert.assertEquals;

import cz.tortalin.zw.icant.ContextTest;
import cz.tortalin.zw.icant.auth.CanteenUser;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Messages and their confirmation. */
public class MessagesTest extends ContextTest {

    @Autowired
    private MessagesModel messagesModel;

    @Test
    public void confirmingDropsTheMessageAndLowersTheCount() {
        CanteenUser user = login("1001");
        // Diner 1001 starts with two unread messages, one of them blocking. The plain message list
        // holds one both before and after the confirmation.
        assertEquals(2, user.getUnreadedMessages());
        assertEquals(1, messagesModel.getMessages().size());
        int blocking = messagesModel.getBlockingMessages().get(0).getId();
        assertEquals("Zpráva byla označena jako přečtená.", messagesModel.confirmMessageAction(blocking));
        assertEquals(1, user.getUnreadedMessages());
        assertEquals(0, messagesModel.getBlockingMessages().size());
        assertEquals(1, messagesModel.getMessages().size());
        assertEquals(1, count("SELECT COUNT(*) FROM ic_audit WHERE type_id = 3"));
    }
}

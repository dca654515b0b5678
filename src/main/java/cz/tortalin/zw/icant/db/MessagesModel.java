/*
 * Caches the signed-in user's active and blocking messages, loaded lazily through UserDao, and
 * lets the user confirm a message as read. The user is taken from the Spring Security principal
 * once and kept in a field. confirmMessageAction marks the message, stores the new unread count on
 * that user, then clears all three cached fields so the next getter call reloads them. Each
 * confirmation is logged, audited under the MESSAGING type and reported as a localized
 * FacesMessage.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.AuditFunction;

import java.util.List;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.security.core.context.SecurityContextHolder;

public class MessagesModel {

    private static final Log LOGGER = LogFactory.getLog(MessagesModel.class);

    @Autowired
    UserDao userDao;

    @Autowired
    @Qualifier("localizationSource")
    ResourceBundleMessageSource bundle;

    @Autowired
    private AuditFunction auditFunction;

    private List<Message> messages;

    private List<Message> blockingMessages;

    private CanteenUser user;

    /**
     * Returns the same localized text it queues under the errorMessage client id. The lookups come
     * after invalidateCache, so getUser() reads the principal again to obtain the locale.
     */
    public String confirmMessageAction(int messageId) {
        userDao.confirmMessage(getUser(), messageId);
        getUser().setUnreadedMessages(userDao.getUnreadedMessagesCount(getUser()));
        invalidateCache();
        String log = "***MESSAGING*** Zpráva " + messageId + " označena za přečtenou  uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.MESSAGING.getTypeId(), log);
        FacesContext.getCurrentInstance().addMessage("errorMessage", new FacesMessage(bundle.getMessage("successConfirmationMessage", new Object[] {}, getUser().getLocale())));
        return bundle.getMessage("successConfirmationMessage", new Object[] {}, getUser().getLocale());
    }

    /**
     * Loaded on the first call only, so a second call returns the same list until invalidateCache
     * sets the field back to null.
     */
    public List<Message> getBlockingMessages() {
        if (blockingMessages == null) {
            blockingMessages = userDao.getBlockingMessages(getUser());
        }
        return blockingMessages;
    }

    public List<Message> getMessages() {
        if (messages == null) {
            messages = userDao.getActiveMessages(getUser());
        }
        return messages;
    }


    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    /**
     * Clearing user as well forces getUser() to read the principal again, so a changed security
     * context is picked up on the next call.
     */
    public void invalidateCache() {
        blockingMessages = null;
        messages = null;
        user=null;
    }

    private CanteenUser getUser() {
        if (user == null) {
            user = ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
        }
        return user;
    }

}

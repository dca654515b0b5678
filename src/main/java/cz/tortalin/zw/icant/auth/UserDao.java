/*
 * Declares the data access used for canteen users: loading a user by several identifiers, saving
 * allergens, notifications, locale and preferences, handling messages and password-reset tokens,
 * and adding money to an account. Because @Transactional sits on the interface, Spring applies
 * transactions to each of these methods on beans that implement it.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.Message;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

@Transactional
public interface UserDao {

    CanteenUser getUserById(int id, int vydejnaId);

    CanteenUser getUserByEvc(String evc);

    CanteenUser getUserByOsc(String osc);

    CanteenUser getUserByUsersId(int usersId, final boolean ignoreActual);

    void saveAlergens(CanteenUser user);

    void saveNotifications(final CanteenUser user);

    void saveLocale(CanteenUser user, final String locale);

    void saveOrUpdatePreference(CanteenUser user, final String key, final String value);

    List<Message> getActiveMessages(CanteenUser user);

    List<Message> getBlockingMessages(CanteenUser user);

    int getUnreadedMessagesCount(CanteenUser user);

    void confirmMessage(CanteenUser user, final int messageId);

    /**
     * Returns a user id rather than a CanteenUser, as does getUserByToken.
     */
    Integer getUserIdWithEmailByUserName(final String userName);

    String getPasswordResetToken(final Integer userId);

    Integer getUserByToken(final String token);

    void invalidateTokens(final CanteenUser user);

    boolean hasUserMoneyTypeInMonth(Integer userId, Integer moneyTypeId, Integer ownerId, Integer year, Integer month);

    boolean isUserInCafeteria(final String userNameEvidenceNumber);

    boolean addMoneyToUser(Integer userId, BigDecimal value, Integer moneyTypeId, Integer ownerId);

    /**
     * Same as the overload above, but also takes a description and a creation date given as a
     * BigInteger.
     */
    boolean addMoneyToUser(Integer userId, BigDecimal value, Integer moneyTypeId, Integer ownerId, String description, BigInteger creationDate);
}

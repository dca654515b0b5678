/*
 * Declares the account operations the JSF layer calls for the current user. They cover balance and
 * spending lookups, order and Burza actions, changing vydejna, settings actions that return a
 * String, allergen lists, operation hashes, meal prices and limits. Most order methods take dates
 * and ids as Object and return a boolean for success, which leaves parsing to the implementation.
 * In the shown code, SimpleIpsController relies on getUser and on actualizeZustatekKreditu
 * returning the refreshed balance.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface UserController {
    /**
     * These are plain int codes with distinct values 1 to 4, so any code added should keep them
     * unique.
     */
    public static final int BY_ID_CHOD = 1;
    public static final int BY_ID_OBJEDNAVKA = 2;
    public static final int ORDERED_PRICE = 3;
    public static final int BY_ID_TYPE = 4;
    public Date getLastOrderDate();
    public double actualizeMesicniSpotreba(CanteenUser user);
    /**
     * The returned double is the refreshed balance. SimpleIpsController.clearAccountAction
     * converts it with BigDecimal.valueOf and sends it as the amount to clear, so it must be the
     * current figure, not a cached one.
     */
    public double actualizeZustatekKreditu(CanteenUser user);
    public boolean deleteOrder(Object datum, Object id);
    public boolean getBurza(Object datum, Object id, Object sId, Object vId);
    public CanteenUser getUser();
    public String getVydejnaName(Object vydejnaId);
    public double getZustatekKreditu(Date end);

    public double getZustatekKreditu(int uzivatelID, Date start, Date end);

    public boolean hasNeplatneOrder(Object datum, long idChod);

    public boolean saveRating(Object id, Object rate);

    public boolean hasUserTypeOrdered(String datum, int typChodu, boolean jenNevydane);

    public boolean makeAllDayOrder(Object datum, Object id);

    /**
     * The overloads below add a vydejnaId and then a reorder flag to this two-argument form.
     */
    public boolean makeOrder(Object datum, Object id);

    public boolean makeOrder(Object datum, Object id, int vydejnaId);

    public boolean makeOrder(Object datum, Object id, int vydejnaId, boolean reorder);

    public boolean minusBurza(Object datum, Object id);

    public boolean minusOrder(Object datum, Object id);

    public String passwordSaveSettingAction();

    public boolean plusBurza(Object datum, Object id);

    public boolean changeServery(Object vydejna, Object id);

    public boolean plusOrder(Object datum, Object id);

    public String userSaveSettingAction();

    public String saveNotificationsAction();

    public String saveAlergensAction();

    public boolean isStatusBlocked();

    public List<Alergen> getAllergens();

    public List<Map<String, Object>> getAlergensFromUnstructured(String unstructured);

    public String saveLocaleAction(String language);

    public List<Alergen> getAllergensFirsColumn();

    public List<Alergen> getAllergensSecondColumn();

    public String getOperationHash(int itemId, String itemDate, String itemType);

    /**
     * Compares originalHash with the hash for the given item. The id is a String here but an int
     * in getOperationHash, so both sides must format it the same way for equal items to match.
     */
    public boolean isOperationHashEquals(String originalHash, String itemId, String itemDate, String itemType);

    public double getOrdersSum(Date dateFrom, Date dateTo);

    public double getOthersSum(String period);

    public double getPaymentsSum(Date pocatekObdobi, Date konecObdobi, String zustatekObdobi, String zustatekOdObdobi);

    public double getZustatekObdobi(String obdobi);

    /**
     * Unlike the other price methods it returns a boxed Double, so a caller that unboxes it must
     * handle null if an implementation returns one.
     */
    public Double getMealPrice(String day, int menuItemId);

    public double getMealSumPrice(String day, int obrTyp);

    public double getMealSumPriceByOrder(String day, int orderId);

    public CanteenLimit getLimitByChod(String datum, int chodId);

    public CanteenLimit getLimitByObjednavka(String datum, int objednavkaId);
}

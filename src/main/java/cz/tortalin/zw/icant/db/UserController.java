package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Operations on user orders, credit and settings. Many parameters are typed Object, so the
 * compiler checks nothing about what is passed.
 */
public interface UserController {
    /**
     * These are compile-time constants. Their values are inlined into the classes that use them,
     * so changing one requires those classes to be recompiled.
     */
    public static final int BY_ID_CHOD = 1;
    public static final int BY_ID_OBJEDNAVKA = 2;
    public static final int ORDERED_PRICE = 3;
    public static final int BY_ID_TYPE = 4;
    public Date getLastOrderDate();
    public double actualizeMesicniSpotreba(CanteenUser user);
    /**
     * Returns the refreshed balance. SimpleIpsController.clearAccountAction sends exactly this
     * value back to the payment system.
     */
    public double actualizeZustatekKreditu(CanteenUser user);
    public boolean deleteOrder(Object date, Object user);
    public boolean getBurza(Object date, Object user, Object amount, Object target);
    /**
     * SimpleIpsController assigns the result to universalrouter.user.User, so the returned type
     * must stay compatible with it.
     */
    public CanteenUser getUser();
    public String getVydejnaName(Object type);
    public double getZustatekKreditu(Date date);

    public double getZustatekKreditu(int id, Date dateOd, Date dateDo);

    public boolean hasNeplatneOrder(Object date, long orderId);

    public boolean saveRating(Object user, Object orderId);

    public boolean hasUserTypeOrdered(String type, int id, boolean ordered);

    public boolean makeAllDayOrder(Object day, Object order);

    /**
     * These overloads are told apart only by arity and the trailing int or boolean, because the
     * leading parameters are all Object.
     */
    public boolean makeOrder(Object date, Object user);

    public boolean makeOrder(Object date, Object user, int amount);

    public boolean makeOrder(Object user, Object order, int amount, boolean fabTill);

    public boolean minusBurza(Object date, Object user);

    public boolean minusOrder(Object date, Object user);

    public String passwordSaveSettingAction();

    public boolean plusBurza(Object date, Object user);

    public boolean changeServery(Object user, Object orderId);

    public boolean plusOrder(Object date, Object user);

    public String userSaveSettingAction();

    public String saveNotificationsAction();

    public String saveAlergensAction();

    public boolean isStatusBlocked();

    public List<Alergen> getAllergens();

    public List<Map<String, Object>> getAlergensFromUnstructured(String non_structured);

    public String saveLocaleAction(String selectedLocale);

    public List<Alergen> getAllergensFirsColumn();

    public List<Alergen> getAllergensSecondColumn();

    public String getOperationHash(int userId, String date, String orderTypeId);

    public boolean isOperationHashEquals(String operationHash, String date, String orderTypeId, String menuId);

    public double getOrdersSum(Date dateFrom, Date dateTo);

    public double getOthersSum(String period);

    public double getPaymentsSum(Date dateFrom, Date dateTo, String desc, String type);

    public double getZustatekObdobi(String perUlo);

    public Double getMealPrice(String userId, int chod);

    public double getMealSumPrice(String userId, int kod);

    public double getMealSumPriceByOrder(String userId, int objId);

    public CanteenLimit getLimitByChod(String chod, int id);

    public CanteenLimit getLimitByObjednavka(String chod, int id);
}

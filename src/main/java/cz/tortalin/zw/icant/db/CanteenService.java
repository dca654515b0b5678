/*
 * Declares the operations a diner performs on orders, the exchange, prices, limits and balances.
 * Each takes the acting CanteenUser first. Order and exchange operations return a boolean and take
 * the date as an untyped Object. Price, sum and limit queries return values.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.Date;

/**
 * Orders, the exchange, prices, limits and credit of a diner.
 */
public interface CanteenService {

    boolean getBurza(CanteenUser user, Object date, int chodId, int vydejnaId);

    boolean minusBurza(CanteenUser user, Object date, int objednavkaId);

    boolean plusBurza(CanteenUser user, Object date, int objednavkaId);

    boolean deleteOrder(CanteenUser user, Object date, int objednavkaId);

    boolean makeAllDayOrder(CanteenUser user, Object date, int chodId);

    boolean makeOrder(CanteenUser user, Object date, int chodId, int vydejnaId, boolean reorder);

    boolean plusOrder(CanteenUser user, Object date, int objednavkaId);

    boolean minusOrder(CanteenUser user, Object date, int objednavkaId);

    /**
     * Price lookups take the date as a String and an id with a type selector, while getLimit takes
     * a Date.
     */
    double getCenaObjednavky(CanteenUser user, String date, int id, int type);

    double getCenaChodu(CanteenUser user, String date, int id, int type);

    double actualizeMesicniSpotreba(CanteenUser user);

    double actualizeZustatekKreditu(CanteenUser user);

    CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type);

    /**
     * Both variants take the same arguments; one returns a boolean and the other a Long.
     */
    boolean hasUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane);

    Long getUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane);

    double getOrdersSum(CanteenUser user, Date dateFrom, Date dateTo);

    /**
     * The period sums take obdobi as a string, unlike getOrdersSum, which takes a date range.
     */
    double getOthersSum(CanteenUser user, String obdobi);

    double getZustatekObdobi(CanteenUser user, String obdobi);

    boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId);
}

/*
 * Records canteen meal orders through Spring's JdbcTemplate, keeps a diner's cached credit balance
 * and monthly spending in step with those rows, and runs the exchange where one diner can take
 * over a portion another diner has offered. Order changes mostly follow one sequence: parse the
 * yyyy-MM-dd date, read the time window with getLimit, check it and the credit, write tobjednavky
 * rows, call donationFunction.rewritePrices, re-read the balance with actualizeZustatekKreditu
 * and, if enabled, the monthly spending, then log and audit. The CanteenUser object is shared
 * state: methods lower or raise its balance locally before the database sum overwrites it.
 * getCenaChodu prices the next piece from how many pieces are already counted, while
 * getCenaObjednavky prices the pieces an existing row already stores. The period methods compute
 * the current period live and read earlier periods from the pavzust table.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.functions.AuditFunction;
import cz.tortalin.zw.icant.functions.DonationFunction;

import java.math.BigDecimal;
import java.sql.Time;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.transaction.annotation.Transactional;

import universalrouter.comm.OrderLimit;

/**
 * Extends JdbcDaoSupport, so every getJdbcTemplate() call uses the data source set on this bean,
 * and the four collaborators below are injected by field autowiring.
 */
public class CanteenServiceImpl extends JdbcDaoSupport implements CanteenService {

    private static final Log LOGGER = LogFactory.getLog(CanteenServiceImpl.class);

    /**
     * Parses the date strings the order methods receive as Object. Callers must pass a String,
     * because each method casts before parsing, and a ParseException makes the calling method
     * return false before anything is written.
     */
    public static final FastDateFormat FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd");

    /**
     * Receives one audit record for each change that reaches its end, always filed under the
     * acting user's id.
     */
    @Autowired
    private AuditFunction auditFunction;

    /**
     * Its rewritePrices is called after each change to a diner's orders for a day. When it returns
     * false, the calling method returns false after the row changes have already been issued.
     */
    @Autowired
    private DonationFunction donationFunction;

    /**
     * Feature switches read on every call: isUsePlatne picks marking over deleting, isUseDonation
     * picks the balance formula, isSpotrebaAvailable enables the monthly-spending refresh, and
     * isWeekends is passed to the time-limit checks.
     */
    @Autowired 
    private CanteenSetting globalSetting;

    /**
     * Used in this class only to credit money back in deleteOrder and in makeOrder's reorder path.
     */
    @Autowired 
    private UserDao userDao;

    /**
     * Pairs a display text with the numeric value stored in the Platne column. Queries here count
     * only rows with platne >= 0, so rows in the three non-negative states are priced, charged and
     * counted, and rows in the negative states are left out of all of them.
     */
    public enum OrderState {

        PEVNA_PRIHLASKA("Pevná přihláška", 5),

        PLATNY("Platný", 1),

        NEPOTVRZENA_PRIHLASKA("Nepotvrzená přihláška", 0),

        /**
         * Its value -1 is the only state this class writes by name, from deleteOrder when marking
         * is enabled instead of deleting.
         */
        ODHLASKA("Odhláška", -1),

        POTVRZENA_ODHLASKA("Potvrzená odhláška", -2),

        PEVNA_ODHLASKA("Pevná odhláška", -5);

        private String stateText;

        private Integer state;

        OrderState(String stateText, Integer state) {
            this.stateText = stateText;
            this.state = state;
        }

        public Integer getState() {
            return this.state;
        }

        public String getStateText() {
            return stateText;
        }

        /**
         * Returns the display text rather than the constant name, so string concatenation and
         * logging show the readable label.
         */
        @Override
        public String toString() {
            return stateText;
        }

    }

    /**
     * strId uživatele
     * datum objednávky
     * chodId objednávky
     * vydejnaId uzivatele
     *
     * vraci zda byla objednana nova objednavka
     */
    @Override
    @Transactional
    public synchronized boolean getBurza(CanteenUser user, Object date, int chodId, int vydejnaId) {

        // The price is worked out for the course id before any check or write. The count of pieces
        // it uses does not yet include the one being taken over.
        double cenaChodu = getCenaChodu(user, (String)date, chodId, UserController.BY_ID_CHOD);

        // Passes if the balance covers the price, or if credit checking is off and the balance
        // reaches price plus maxKredit. Example: balance 50, price 60 fails the first test; with
        // checking off and maxKredit -20, the second test needs 50 ≥ 40 and passes.
        if(user.getZustatekKreditu() >= cenaChodu || (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit()))) {
            //povolit vytvoření, pokud je dostatečný kredit
            //nebo pokud není nastaveno že se má kontrolovat kredit
        }
        else {
            LOGGER.info("Nedostatek kreditu pro prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu  + user.getInfoForDebug());
            return false;
        }

        // Lowers the cached balance at once, so later checks in this request see the reduced
        // credit. actualizeZustatekKreditu replaces it with the database figure further down.
        user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);

        // The date goes in through toString() because the parameter is typed Object. The array
        // order must match the placeholders below.
        Object[] args = new Object[] {date.toString(), chodId, user.getVelikostPorce()};
        // Counts offered pieces still available: rows flagged Burza = 1 with more pieces than
        // issued, whose owner's category portion size is unset, 0 or equal to the taker's. IFNULL
        // turns an empty sum into 0, so the int conversion below always receives a number.
        String sql = "SELECT IFNULL(SUM(kusu),0) as pocetKs FROM tobjednavky JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id WHERE datum = ? AND chod_id = ? AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) ";
        // For users tied to one serving point, the count is narrowed to that point, and the
        // argument array is rebuilt because a fourth placeholder was added.
        if(user.isFixVydejna()) {
            sql += "AND tobjednavky.vydejna_id = ? ";
            args = new Object[] {date.toString(), chodId, user.getVelikostPorce(), vydejnaId};
        }
        int pocetKs = getJdbcTemplate().queryForObject(sql, Integer.class, args );
        // Zero means every offered piece was taken or issued in the meantime. The method stops
        // before writing anything.
        if(pocetKs == 0) {
            LOGGER.warn("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu  + user.getInfoForDebug() + " jidlo jiz neexistuje");
            return false;
        }
        else {
            LOGGER.info("++BURZA++ pocet dostupnych kusu: " + pocetKs + " den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
        }

        // Bulk users are exempt. Other users limited to one portion per meal are refused when they
        // already hold pieces of this course at this point that day, whatever the row's state or
        // exchange flag.
        if(user.isOnlyOneMessPerMeal() && !user.isHromadny()) {
            pocetKs = getJdbcTemplate().queryForObject("SELECT IFNULL(SUM(kusu),0) as pocetKs FROM tobjednavky  WHERE vydejna_id=? AND datum=? AND chod_id=?  AND stravnik_id = ?", Integer.class, vydejnaId, date.toString(), chodId, user.getId());
            if(pocetKs > 0) {
                LOGGER.error("Chyba pri prevzeti chodId:" + chodId + " z burzy na den: " + date + ". Cena: " + cenaChodu  + user.getInfoForDebug() + " stravnik jiz ma objednavku");
                return false;
            }
            else {
                LOGGER.info("++BURZA++ pocet objednanych kusu: " + pocetKs + " den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
            }

            // For limited users an existing row is set back to exactly one piece, for example a
            // row that had dropped to 0. The exchange flag and its timestamp are cleared in both
            // variants.
            sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) ON DUPLICATE KEY UPDATE Kusu=1, Burza = 0, BurzaDatumCas = null";           
        }
        else {
            // Unlimited users add one piece to an existing row (Kusu 2 becomes 3), or a new row
            // with one piece is inserted.
            sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id, Kusu, CasObj, DatumObj, ZdrojObj_Id) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3) ON DUPLICATE KEY UPDATE Kusu=Kusu + 1, Burza = 0, BurzaDatumCas = null";           
        }
        //zapsat nový pocet porci
        getJdbcTemplate().update(sql, user.getId(), vydejnaId, date.toString(), chodId);
        //snizit pocet porci v burze
        int stravnikId = getJdbcTemplate().queryForObject("SELECT tobjednavky.stravnik_id FROM tobjednavky  JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id JOIN tkategorie ON tstravnici.kategorie_id=tkategorie.kategorie_id  WHERE tobjednavky.vydejna_id=? AND datum=? AND chod_id=?  AND Kusu > VydanoKusu AND Burza = 1 AND (tkategorie.velikostPorce is null OR tkategorie.velikostPorce = 0 OR tkategorie.velikostPorce = ?) ORDER BY BurzaDatumCas LIMIT 1 FOR UPDATE", Integer.class, vydejnaId, date.toString(), chodId, user.getVelikostPorce());
        // The SELECT just before this line locked the donor row with the oldest BurzaDatumCas at
        // this point, so the oldest offer is served first. If no such row exists at vydejnaId,
        // queryForObject throws before this update runs. This update removes one piece from that
        // donor's oldest offered row.
        getJdbcTemplate().update("UPDATE tobjednavky SET Kusu=Kusu-1 WHERE vydejna_id=? AND datum=? AND chod_id=?  AND Kusu > VydanoKusu AND Burza = 1 AND stravnik_id = ? ORDER BY BurzaDatumCas LIMIT 1", vydejnaId, date.toString(), chodId, stravnikId);
        LOGGER.info("++BURZA++ snizuji pocet kusu u objednavkek  den: " + date + " chodId:" + chodId + " " + user.getInfoForDebug());
        // Drops one offered row at this point that now has fewer than one piece and nothing
        // issued, oldest first. Example: a donor row at Kusu 1 goes to 0 above and is deleted
        // here.
        getJdbcTemplate().update("DELETE FROM tobjednavky WHERE Vydejna_Id=? AND datum=? AND chod_id=? AND Kusu < 1 AND VydanoKusu = 0 AND Burza = 1 ORDER BY BurzaDatumCas LIMIT 1", vydejnaId, date.toString(), chodId);


        // The price split is recomputed for the buyer first and then for the donor, because the
        // piece count for the day changed on both sides.
        if(!donationFunction.rewritePrices(user.getId(), date)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " + cenaChodu + user.getInfoForDebug());
            return false;
        }

        // The donor is identified by the stravnikId read under lock above, not by the request's
        // user.
        if(!donationFunction.rewritePrices(stravnikId, date)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro prevzeti z burzy na den: " + date + ". Cena: " + cenaChodu + " strID: " + stravnikId);
            return false;
        }

        //sitem dotaci se přepíše zůstatek na uctu
        actualizeZustatekKreditu(user);

        //pokud byla dotace přepsána je třeba přepsat i spotrebu
        if(globalSetting.isSpotrebaAvailable()) {
            // Refreshes the cached monthly spending from the repriced rows. It is skipped when the
            // setting turns spending off.
            actualizeMesicniSpotreba(user);
        }

        // Logged and audited under the buyer's id. The donor appears only by strId inside the
        // text.
        String log = "***OBJEDNANO+BURZA*** Prevzeto jidlo chodId:" + chodId + "od uzivatele strId: " + stravnikId + " na den:" + date + ". Cena: " + cenaChodu + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);

        return true;
    }

    /*
     * Objednavka_id chodu
     * strid uzivatele
     */
    @Override
    @Transactional
    public boolean minusBurza(CanteenUser user, Object date, int objednavkaId) {
        // The stravnik_id condition keeps a user from touching another diner's order. The row
        // count is not checked, so the log and audit entry are written whatever matched. The
        // timestamp is set on removal as well as on offering.
        getJdbcTemplate().update("update tobjednavky SET Burza=0, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?", objednavkaId, user.getId());   

        String log = "***BURZA*** Objednavka ObjId:" + objednavkaId + " na den:" + date + " odebrana z burzy uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);

        return true;
    }

    /*
     * Objednavka_id chodu
     * strid uzivatele
     */
    @Override
    @Transactional
    public boolean plusBurza(CanteenUser user, Object date, int objednavkaId) {
        // Offers the order on the exchange. Setting BurzaDatumCas to now puts it at the back of
        // the oldest-first queue that getBurza takes pieces from, even if it was offered before.
        getJdbcTemplate().update("update tobjednavky SET Burza=1, BurzaDatumCas=NOW() WHERE Objednavka_Id=? AND stravnik_id = ?", objednavkaId, user.getId());   

        String log = "***BURZA*** Objednavka ObjId:" + objednavkaId + " na den:" + date + " dana do burzy uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.BURZA.getTypeId(), log);

        return true;
    }

    /*
     * Objednavka_id chodu
     * strid uzivatele
     * datum - objednavky
     */
    @Override
    @Transactional
    public boolean deleteOrder(CanteenUser user, Object date, int objednavkaId) {
        /*
         * Kontroly
         */ 

        Date parsedDate;
        try {
            // The cast requires a String; any other type raises ClassCastException rather than
            // reaching the catch.
            parsedDate = FORMATTER.parse((String)date);
        }
        catch (ParseException e) {
            LOGGER.error("Chyba při rušení (delete) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // The window is taken from the existing order's own template, so an order at a serving
        // point other than the user's current one gives no row and a null limit.
        OrderLimit limit = getLimit(user, parsedDate, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
        if(limit == null) {
            LOGGER.error("Chyba při rušení (delete) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // Once the cancellation deadline has passed nothing is changed, including the refund
        // below.
        if(limit.isLimitTimeCancelExceeded(parsedDate, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné zrušit (delete) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        //ošetření neplatnosti OP při přímé objednávce; vydanou objednávku zrušení ponechá, tak se nevrací
        if(isOrderOfUser(user, objednavkaId) && getTypObjednavky(objednavkaId) == 8 && isOrderPaid(objednavkaId, true)) {
            //vrácení peněz
            double cenaChodu = 0;
            // getTypObjednavky returns ZdrojObj_Id. Rows with value 8 are excluded from the sum in
            // actualizeZustatekKreditu, so what was paid for them has to be credited back. Users
            // with a whole-day or fixed-order rule get the whole day's sum, matching the delete
            // below that removes all of that day's orders.
            if(!(user.isSpecCelyDen() || user.isSpecPevneObjednavky())) {
                // Prices only this order's stored pieces, read before the row is deleted or
                // marked, because afterwards it would no longer count as active.
                cenaChodu = getCenaObjednavky(user, (String)date, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
            }
            else {
                cenaChodu = getOrdersSum(user, parsedDate, parsedDate);
            }
            // The refund is converted from double to BigDecimal. The trailing arguments are passed
            // as shown and not interpreted here.
            userDao.addMoneyToUser(user.getId(), BigDecimal.valueOf(cenaChodu), 9, 1);
        }

        String sql;

        // With marking enabled the rows stay in place with Platne -1, which every platne >= 0
        // filter then skips. Unlike the delete, this update also catches rows with zero pieces. In
        // both cases rows with any issued piece are left alone.
        if(globalSetting.isUsePlatne()) {
            sql = "UPDATE tobjednavky SET Platne = " + OrderState.ODHLASKA.getState() + " WHERE VydanoKusu=0 AND stravnik_id = ? AND vydejna_id = ? and datum = ?";
        }
        else {
            sql = "DELETE FROM tobjednavky WHERE VydanoKusu=0 AND kusu > 0 AND stravnik_id = ? AND vydejna_id = ? and datum = ? ";
        }
        // Users with the whole-day or fixed-order rule lose every unissued order of that day at
        // their serving point, not just the one named. For everyone else the order id narrows it
        // to one row.
        if(!(user.isSpecCelyDen() || user.isSpecPevneObjednavky())) {
            sql += "  AND Objednavka_Id=?";
        }
        // Values are placed at the placeholder positions. The order id is added only when its
        // clause was appended, so the counts always match.
        List args = new ArrayList();
        args.add(0, user.getId());
        args.add(1, user.getVydejna());
        args.add(2, date);
        if(!(user.isSpecCelyDen() || user.isSpecPevneObjednavky())) {
            args.add(3, objednavkaId);
        }
        // The affected-row count is not checked. A cancel that matched nothing still reprices,
        // refreshes the balance and audits.
        getJdbcTemplate().update(sql, args.toArray());

        // After deletion the remaining rows for the day are repriced, so a piece that moved to the
        // second price because of the cancelled one can move back.
        if(!donationFunction.rewritePrices(user.getId(), date)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro zruseni (delete) objednavky na den: " + date + user.getInfoForDebug());
            return false;
        }

        //sitem dotaci se přepíše zůstatek na uctu
        actualizeZustatekKreditu(user);

        // Only done when monthly spending is enabled. The balance was already refreshed just
        // above.
        if(globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        String log = "***ZRUSENO*** (delete) Objednavka ObjId:" + objednavkaId + " na den:" + date + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.DELETE.getTypeId(), log);

        return true;
    }

    /*
     * Objednavka_id chodu
     * strid uzivatele
     * datum - objednavky
     */
    @Override
    @Transactional
    public boolean makeAllDayOrder(CanteenUser user, Object date, int chodId) {

        //udělej objednávku pro chod který máš objednávat
        makeOrder(user, date, chodId, user.getVydejna(), false);

        //najdi první dostupné jídlo každého ostatního typu chodu
        int excludeTypChodu = getTypChodu(chodId);
        // The first order for the chosen course has already been attempted. Its result is ignored,
        // so the other courses are added even if it was refused.
        String strDt = date.toString();

        // Finds one course per other course type: the lowest cid that day that is approved,
        // displayed, priced for the user's category, covered by the top-priority template for that
        // day and category, and still under jidel_max active pieces. Courses for which the user
        // already has a zero-piece row are excluded. Example: with type 2 ordered and food
        // available in types 1 and 3, two ids come back.
        String sql = 
                "SELECT MIN(cid) FROM jidlo "
                + "JOIN tchody ON jidlo.cid = tchody.chod_id "
                + "JOIN tcenik ON jidlo.cid  = tcenik.chod_id "
                + "JOIN rtr_sablony ON jidlo.cid  = rtr_sablony.variant AND rtr_sablony.id_misto = jidlo.id_misto "
                + "WHERE typChodu <> ? AND tchody.zobrazitchod = 1 AND jidlo.datum = ? AND jidlo.schvaleno = 1 "
                + "AND cid NOT IN (SELECT chod_id FROM tobjednavky AS tobj WHERE jidlo.cid = tobj.chod_id AND jidlo.datum = tobj.datum AND jidlo.id_misto = tobj.vydejna_id AND tobj.stravnik_id = ? AND kusu = 0) "
                + "AND tcenik.kategorie_id = ? "
                + "AND (tcenik.platnostcenyod <= ?) AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) "
                + "AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? "
                + "AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = ?)) "
                + "AND rtr_sablony.priority = (SELECT priority FROM rtr_sablony AS sabl WHERE sabl.variant = jidlo.cid AND sabl.id_misto = jidlo.id_misto AND sabl.platiOd <= ? AND sabl.platiDo >= ? AND ((sabl.id_kategorie = 0) or (sabl.id_kategorie is null) or (sabl.id_kategorie = ?)) AND (sabl.dayOfWeek IS NULL OR sabl.dayOfWeek = (WEEKDAY(?) + 1)) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1) "
                + "AND (rtr_sablony.id_kategorie = 0 OR rtr_sablony.id_kategorie IS NULL OR rtr_sablony.id_kategorie = ?) "
                + "AND jidlo.jidel_max > IFNULL((SELECT SUM(Kusu) FROM tobjednavky WHERE tobjednavky.platne >= 0 AND tobjednavky.vydejna_id = jidlo.id_misto AND tobjednavky.datum=jidlo.datum and tobjednavky.chod_id = jidlo.cid),0) "
                + "GROUP BY typchodu";
        // Fourteen values in the order of the placeholders above; the excluded type, the date, the
        // user id and the category are repeated where the query needs them again.
        Object[] args = new Object[]{excludeTypChodu, strDt, user.getId(), user.getKategorie(), strDt, strDt, strDt, strDt, user.getKategorie(), strDt, strDt, user.getKategorie(), strDt, user.getKategorie()};
        List<Integer> cids = getJdbcTemplate().queryForList(sql, args, Integer.class);
        // Each course goes through makeOrder with all of its own checks. The method returns true
        // whatever these calls return.
        for(Integer cid: cids) {
            makeOrder(user, date, cid, user.getVydejna(), false);
        }

        return true;
    }

    /*
     * Objednavka_id chodu
     * strid uzivatele
     * datum - objednavky
     */
    @Override
    @Transactional
    public boolean makeOrder(CanteenUser user, Object date, int chodId, int vydejnaId, boolean reorder) {
        /*
         * Kontroly
         */ 

        Date parsedDate;
        try {
            // The cast requires a String. An unparsable value makes the whole order fail before
            // any check or write.
            parsedDate = FORMATTER.parse((String)date);
        }
        catch (ParseException e) {
            LOGGER.error("Chyba při vytváření (create) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + chodId + " . " + user.getInfoForDebug());
            return false;
        }

        // For new orders the window comes from the course's template for the user's serving point
        // and category, not from any existing row.
        OrderLimit limit = getLimit(user, parsedDate, chodId, UserController.BY_ID_CHOD);
        if(limit == null) {
            LOGGER.error("Chyba při vytváření (create) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ChodId: " + chodId + " . "  + user.getInfoForDebug());
            return false;
        }

        // Rejects the order after the ordering deadline for this date, taking the weekend setting
        // into account.
        if(limit.isLimitTimeOrderExceeded(parsedDate, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné objednat (create) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + chodId + " . "  + user.getInfoForDebug());
            return false;
        }

        // Priced as the next piece on top of what the user already holds, so an order beyond the
        // subsidised count gets the second price.
        double cenaChodu = getCenaChodu(user, (String)date, chodId, UserController.BY_ID_CHOD);

        //při reorderu se stav kreditu nekontroluje
        if(!reorder) {
            // Besides enough credit, or the overdraft rule with maxKredit, users whose rule
            // forbids cancelling or who order whole days are never refused for credit.
            if(user.getZustatekKreditu() >= cenaChodu || (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit()))
                || user.isSpecNemoznostOdhlasek() || user.isSpecCelyDen()) {
                //povolit vytvoření, pokud je dostatečný kredit
                //nebo pokud není nastaveno že se má kontrolovat kredit
            }
            else {
                LOGGER.info("Nedostatek kreditu pro objednání (create). Datum: " + date + " ChodId: " + chodId + " . "  + user.getInfoForDebug());
                return false;
            }
            // Lowers the cached balance right away, so a following makeOrder in the same request,
            // as in makeAllDayOrder, checks against the reduced credit.
            user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
        }

        /* 
         * Pokud se volá reorder, smažou se všechny objednávky daného typu chodu na daný den
         */
        int typChodu = getTypChodu(chodId);

        // A reorder first removes every order of the same course type that day, in any state and
        // at any serving point, refunding what was paid for the active ones with ZdrojObj_Id 8.
        if(reorder) {
            // Lists every order of the user that day whose course has the same type, at any
            // serving point and in any state, including issued ones.
            String sql = "SELECT objednavka_id FROM tobjednavky LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id WHERE datum = ? and stravnik_id = ? and tchody.typchodu = ?";

            // The date is bound as its string form. An empty list means nothing is removed.
            List<Integer> objednavky = getJdbcTemplate().queryForList(sql, new Object[] {date.toString(), user.getId(), typChodu}, Integer.class);

            //Vymazat všechny objednávky a vrátit peníze v případě k.OP
            for(Integer objednavka: objednavky) {
                //ošetření neplatnosti OP při přímé objednávce
                if(getTypObjednavky(objednavka) == 8 && isOrderPaid(objednavka, false)) {
                    //vrácení peněz
                    double cenaRusenehoChodu = getCenaObjednavky(user, (String)date, objednavka, UserController.BY_ID_OBJEDNAVKA);
                    // Refunds only rows with ZdrojObj_Id 8 that still have active pieces, because
                    // the balance formula leaves those rows out while the payment stays.
                    userDao.addMoneyToUser(user.getId(), BigDecimal.valueOf(cenaRusenehoChodu), 9, 1);
                }

                // The row is deleted only after its price was read, because getCenaObjednavky with
                // type 2 prices this row's stored pieces.
                sql = "DELETE FROM tobjednavky WHERE objednavka_id = ?";
                // Runs once per listed row, so the refund above always reads the row before it
                // disappears.
                getJdbcTemplate().update(sql, objednavka);
            }
        }

        /*
         * Kontrola zda už existuje objednávka
         */
        if(user.isSpecJenJednoJidloDenne() || user.isOnlyOneMessPerMeal()) {
            // Bulk users skip this check. For others, any single active order of this course type
            // with pieces that day, issued or not, blocks a second one.
            if(user.isHromadny() || !hasUserTypeOrdered(user, parsedDate, typChodu, false)) {
                //povolit
            }
            else {
                LOGGER.info("Uživatel již má objednávku není možné objednat (create). Datum: " + date + " ChodId: " + chodId + " . "  + user.getInfoForDebug());
                return false;
            }
        }

        // A new row starts with one piece and ZdrojObj_Id 3. If the unique key already exists,
        // only the time, Platne = 1 and the source are reset, so that row keeps the Kusu it had.
        String sql = "insert into tobjednavky (Stravnik_Id, Jidelna_Id, Vydejna_Id, Datum, Chod_Id,Kusu, CasObj, DatumObj, ZdrojObj_Id, platne, VlastChodu_Id, BurzaDatumCas) values (?, 0, ?, ?, ?, 1, CURTIME(),CURDATE(), 3, ?, ?, null) "
                + "ON DUPLICATE KEY UPDATE CasObj=CURTIME(), Platne = 1, ZdrojObj_Id = 3";
        // Binding !isUsePlatne gives Platne 1 when marking is off and 0 when it is on, matching
        // the values of PLATNY and NEPOTVRZENA_PRIHLASKA.
        Object[] args = new Object[] {user.getId(), vydejnaId, date.toString(), chodId, !globalSetting.isUsePlatne(), user.getVlastnostChodu()};
        getJdbcTemplate().update(sql, args);

        // The new piece is worked into the day's price split. If this fails the row already
        // exists, and the method returns false without refreshing the balance.
        if(!donationFunction.rewritePrices(user.getId(), date)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro vytvoreni (create)  objednavky na den: " + date + user.getInfoForDebug());
            return false;
        }

        //sitem dotaci se přepíše zůstatek na uctu
        actualizeZustatekKreditu(user);

        // Spending is refreshed only when enabled. The balance was already re-read just above.
        if(globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        // The label tells a reorder from a plain create in both the log and the MAKE audit entry.
        String log = "***OBJEDNANO*** (" + (reorder ? "reorder" : "create") + ") Objednavka ChodId:" + chodId + " na den:" + date + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.MAKE.getTypeId(), log);

        return true;
    }

    /*
     * INPUT: 
     * Objednavka_id chodu
     * strid uzivatele
     * datum - objednavky
     */
    @Override
    @Transactional
    public boolean plusOrder(CanteenUser user, Object date, int objednavkaId) {

        // The price is found through the order id's course before the date is parsed. The credit
        // check therefore runs before the time and bulk checks.
        double cenaChodu = getCenaChodu(user, (String)date, objednavkaId, UserController.BY_ID_OBJEDNAVKA);

        // The same rule as in getBurza: enough credit, or checking off and the balance reaching
        // price plus maxKredit.
        if(user.getZustatekKreditu() >= cenaChodu || (!user.isKontrolovatKredit() && user.getZustatekKreditu() >= (cenaChodu + user.getMaxKredit()))) {
            //povolit vytvoření, pokud je dostatečný kredit
            //nebo pokud není nastaveno že se má kontrolovat kredit
        }
        else {
            LOGGER.info("Nedostatek kreditu pro objednání (+1). Datum: " + date + " ChodId: " + objednavkaId + " . "  + user.getInfoForDebug());
            return false;
        }

        // A parse failure returns false without logging, unlike the other order methods.
        Date parsedDate;
        try {
            parsedDate = FORMATTER.parse((String)date);
        }
        catch (ParseException e) {
            return false;
        }

        // Looked up by order id, so the template is the one matching that row's course, serving
        // point and date.
        CanteenLimit limit = getLimit(user, parsedDate, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
        if(limit == null) {
            LOGGER.error("Chyba při vytváření (+1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + objednavkaId + " . "  + user.getInfoForDebug());
            return false;
        }

        // Adding pieces follows the ordering deadline, not the cancellation one.
        if(limit.isLimitTimeOrderExceeded(parsedDate, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + objednavkaId + " . "  + user.getInfoForDebug());
            return false;
        }

        // Extra pieces are allowed only where the template's hromadne flag is above 0. getLimit
        // treats a missing column as allowed.
        if(!limit.isHromadny()) {
            LOGGER.info("Nebylo možné vytvořit (+1) objedávku. Jídlo není možné objednávat jako hromadné. Datum: " + date + " ObjId: " + objednavkaId + " . "  + user.getInfoForDebug());
            return false;
        }

        // The cached balance is lowered here but not re-read from the database later in this
        // method. The user object keeps the locally reduced value.
        user.setZustatekKreditu(user.getZustatekKreditu() - cenaChodu);
        // One more piece on the user's own row, and Platne goes to 1 even if the row was
        // unconfirmed or marked.
        String sql = "update tobjednavky SET Kusu=Kusu+1, platne = 1 WHERE Objednavka_Id=?  AND stravnik_id = ?";
        getJdbcTemplate().update(sql, objednavkaId, user.getId());

        // Repricing runs after the increment, so the new piece can fall into the second-price
        // share.
        if(!donationFunction.rewritePrices(user.getId(), date)) {
            LOGGER.error("Nepovedlo se prepsat ceny pro pridani (+1) objednavky na den: " + date + user.getInfoForDebug());
            return false;
        }

        // Only monthly spending is refreshed. The balance stays as adjusted above.
        if(globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        String log = "***OBJEDNANO*** (+1) ObjId:" + objednavkaId+ " na den:" + date + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.PLUS.getTypeId(), log);

        return true;
    }


    /*
     * Objednavka_id chodu
     * strid uzivatele
     * datum - objednavky
     */
    @Override
    @Transactional
    public boolean minusOrder(CanteenUser user, Object date, int objednavkaId) {

        Date parsedDate;
        try {
            // The cast requires a String, and an unparsable date stops the method before any
            // check.
            parsedDate = FORMATTER.parse((String)date);
        }
        catch (ParseException e) {
            LOGGER.error("Chyba při rušení (-1) objednávky. Nebylo možné Parsovat datum. Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // Uses the existing row's template, so the cancellation deadline of that course and
        // serving point applies.
        OrderLimit limit = getLimit(user, parsedDate, objednavkaId, UserController.BY_ID_OBJEDNAVKA);
        if(limit == null) {
            LOGGER.error("Chyba při rušení (-1) objednávky. Nebyl vytvořen objekt limitu Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // After the cancellation deadline no piece can be removed, even one that was never issued.
        if(limit.isLimitTimeCancelExceeded(parsedDate, globalSetting.isWeekends())) {
            LOGGER.info("Nebylo možné zrušit (-1) objedávku. Vypršel časový limit. Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        // Only pieces not yet issued can be cancelled, because the row must have Kusu >
        // VydanoKusu. A row where everything is issued is left unchanged, and nothing is credited.
        // Taking the last piece also clears its price split, since rewritePrices skips rows
        // without pieces and the balance would still charge them.
        String sql = "update tobjednavky SET KusuC1 = IF(Kusu = 1, 0, KusuC1), KusuC2 = IF(Kusu = 1, 0, KusuC2), Kusu=Kusu-1, platne = 1 WHERE Objednavka_Id=? AND Kusu>VydanoKusu AND stravnik_id = ?";
        // Zero rows means the order is not the user's, does not exist, or has all its pieces
        // issued. The balance is left untouched in every one of those cases.
        if(getJdbcTemplate().update(sql, objednavkaId, user.getId()) == 0) {
            LOGGER.info("Nebylo možné zrušit (-1) objedávku. Žádný nevydaný kus. Datum: " + date + " ObjId: " + objednavkaId + " . " + user.getInfoForDebug());
            return false;
        }

        //prepocet cen po zruseni objednavky
        if(!donationFunction.rewritePrices(user.getId(), date)) {
            // The piece is already gone at this point. On failure the refund to the cached balance
            // below is skipped.
            LOGGER.error("Nepovedlo se prepsat ceny pro odebrani (-1) objednavky na den: " + date + user.getInfoForDebug());
            return false;
        }
        //a teď přičti cenu chodu k zůstatku
        double cenaChodu = getCenaChodu(user, (String)date, objednavkaId, UserController.BY_ID_OBJEDNAVKA);

        // Credits the price of a piece on top of the reduced count, which is the piece just
        // removed. Example: with pocetdot 2 and 3 pieces cut to 2, ks.kus+1 = 3 > 2, so the second
        // price is credited, provided the course-type limit does not decide first.
        user.setZustatekKreditu(user.getZustatekKreditu() + cenaChodu);

        if(globalSetting.isSpotrebaAvailable()) {
            actualizeMesicniSpotreba(user);
        }

        String log = "***ZRUSENO*** (-1). ObjId:" + objednavkaId+ " na den:" + date + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.MINUS.getTypeId(), log);

        return true;

    }

    /**
     * Returns what an existing row's stored pieces cost: Cena1VcetneDPH × KusuC1 + Cena2VcetneDPH
     * × KusuC2, using the price row for that course and category on the date. Example: one piece
     * of each at 40 and 70 gives 110. The outer query takes active rows of the user that day with
     * pieces, and queryForObject throws unless exactly one matches.
     */
    @Override
    public double getCenaObjednavky(CanteenUser user, String date, int id, int type) {
        Object[] args;
        String sql = "SELECT (SELECT Cena1VcetneDPH*tobjednavky.kusuC1+Cena2VcetneDPH*tobjednavky.kusuC2 " + 
                "FROM tcenik " + 
                "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky  " + 
                "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " + 
                "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " + 
                "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL))  AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 GROUP BY tcenik.dotChod, tcenik.kategorie_id) As ks on (tcenik.kategorie_id = ks.kategorie_id)  " + 
                "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) " +
                "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.typChodu FROM tobjednavky  " + 
                "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " + 
                "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " + 
                "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
                "WHERE tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) AND tobjednavky.platne >= 0 AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 AND tstravnici.Stravnik_id = tobjednavky.stravnik_id GROUP BY tchody.typChodu) As ks1 on (ks1.typChodu = tc.typChodu) " + 
                "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id " + 
                "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id " + 
                "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) " + 
                "WHERE tcenik.chod_id = tobjednavky.chod_id AND " + 
                "tstravnici.stravnik_id = ? AND " + 
                "(tcenik.platnostcenyod <= ?) AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) AND " + 
                "tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " + 
                "ORDER BY ks1.kus DESC, ks.kus DESC " + 
                "LIMIT 1) " + 
                "as CenaVcetneDPH " + 
                "FROM tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id "+
                "AND tobjednavky.platne >= 0 "+
                "AND Stravnik_Id= ? AND Datum = DATE(?) AND Kusu > 0 ";

        // Twenty values in placeholder order: three groups of user id and dates for the ks, ks1
        // and outer filters, then the user id and the date of the outer row. The last value binds
        // whichever filter the switch appends.
        args = new Object[] {user.getId(), date, date, date, date, date, user.getId(), date, date, date, date, date, user.getId(), date, date, date, date, user.getId(), date, id};

        // Chooses whether id names an order row or a course type. The price query itself is the
        // same for both.
        switch (type) {
        case UserController.BY_ID_OBJEDNAVKA:
            sql += " AND tobjednavky.objednavka_id = ? ";
            break;
        case UserController.BY_ID_TYPE:
            sql += " AND typChodu=? ";
            break;
        default:
            sql += " ? ";
            break;
        }

        return getJdbcTemplate().queryForObject(sql, args, Double.class);
    }

    /**
     * Cena chodu pro uživatele na daný den; type 2 znamená, že id je id objednávky, jinak id chodu.
     */
    @Override
    public double getCenaChodu(CanteenUser user, String date, int id, int type) {
        //ks1 = mnozstvi objednanych kusu daneho typu chodu
        //ks = mnozstvi objednanych dotovanych kusu v kategorii

        Object[] args;

        //u omezenych uzivatelu se k poctu kusu nepricita aktualne objednavany kus
        boolean limited = ((user.isOnlyOneMessPerMeal() || user.isSpecNemoznostOdhlasek()) && !user.isHromadny() && !user.isSpecCelyDen());

        // Twenty values in placeholder order. Position 15 binds id, which the switch below reads
        // either as a course id or as an order id whose course is looked up.
        args = new Object[] {user.getId(), date, date, date, date, date, date, user.getId(), date, date, date, date, date, date, id, user.getId(), date, date, date, date};

        // Non-subsidised courses always cost Cena2. Subsidised ones cost Cena2 once the counted
        // pieces of this course type pass PocetKusuDo or the category's subsidised pieces pass
        // pocetdot, and Cena1 otherwise. Unlimited users count the piece being priced (+1);
        // limited users do not. Example: pocetdot 1 with one piece held gives 2 > 1 and Cena2.
        // With no pieces held the count is NULL, the comparison is not true, and Cena1 applies.
        String sql = "SELECT IF (DotChod = 1,IF (ks1.kus" + (limited ? "" : "+1") + " > PocetKusuDo,Cena2VcetneDPH, if (ks.kus" + (limited ? "" : "+1") + " > tkategorie.pocetdot,Cena2VcetneDPH,Cena1VcetneDPH)),Cena2VcetneDPH) as CenaVcetneDPH " + 
                "FROM tcenik " + 
                "LEFT JOIN (SELECT SUM(Kusu) as kus, tcenik.kategorie_id FROM tobjednavky  " + 
                "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " + 
                "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " + 
                "WHERE tobjednavky.platne >= 0 AND tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL))  AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) AND tcenik.PlatnostCenyOd <= ? AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 GROUP BY tcenik.dotChod, tcenik.kategorie_id) As ks on (tcenik.kategorie_id = ks.kategorie_id)  " + 
                "LEFT JOIN tchody as tc ON (tcenik.chod_id = tc.chod_id) " +
                "LEFT JOIN (SELECT SUM(Kusu) as kus, tchody.typChodu FROM tobjednavky  " + 
                "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id " + 
                "LEFT JOIN tcenik ON tobjednavky.chod_id  = tcenik.chod_id " +
                "LEFT JOIN tchody ON tobjednavky.chod_id = tchody.chod_id " +
                "WHERE tobjednavky.stravnik_id = ? AND (tobjednavky.datum BETWEEN ? AND ?) AND tcenik.PlatnostCenyOd <= ? AND ((tcenik.platnostcenydo >=  ?) OR (tcenik.platnostcenydo IS NULL)) AND tobjednavky.platne >= 0 AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) AND tcenik.kategorie_id = tstravnici.kategorie_id AND tcenik.dotchod = 1 AND tstravnici.Stravnik_id = tobjednavky.stravnik_id GROUP BY tchody.typChodu) As ks1 on (ks1.typChodu = tc.typChodu) " + 
                "LEFT JOIN tkategorie ON tcenik.kategorie_ID = tkategorie.kategorie_id " + 
                "LEFT JOIN tchody ON tcenik.chod_id = tchody.chod_id " + 
                "LEFT JOIN tstravnici ON (tcenik.kategorie_id=tstravnici.kategorie_id) " + 
                "WHERE tcenik.chod_id = ";
        // Both cases bind id at the same position. Only the SQL decides whether it is read as a
        // course or resolved through the order row.
        switch (type) {
        case UserController.BY_ID_CHOD:
            sql += " ? ";
            break;
        case UserController.BY_ID_OBJEDNAVKA:
            sql += " (SELECT chod_id FROM tobjednavky WHERE Objednavka_Id = ?)";
            break;
        default:
            sql += " ? ";
            break;
        }
        // When the joins give several rows, the one with the highest per-type and per-category
        // counts decides the price. A course with no price valid for that date and category makes
        // queryForObject throw.
        sql +=  "AND tstravnici.stravnik_id = ? AND " + 
        "(tcenik.platnostcenyod <= ?) AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL)) AND " + 
        "tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >=  ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00')) " + 
        "ORDER BY ks1.kus DESC, ks.kus DESC " + 
        "LIMIT 1";
        
        return getJdbcTemplate().queryForObject(sql, args, Double.class);
    }

    /**
     * Sums KusuC1 × Cena1 + KusuC2 × Cena2 over the user's active orders dated from the first to
     * the last day of the current month, each priced by the row valid on its own date. Example:
     * three first-price pieces at 40 and one at 70 give 190. The outer IFNULL returns 0 for a
     * month without orders.
     */
    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        String sql = "SELECT IFNULL((SELECT " +
                "SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS CelkemCel " +
                " FROM" +
                " tcenik AS TCen" +
                " LEFT JOIN tstravnici AS TS " +
                " ON (TS.Kategorie_Id = TCen.Kategorie_Id)" +
                " LEFT JOIN tobjednavky AS TObj" +
                " ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id)" +
                " AND (TS.Stravnik_Id = ?)" +
                " WHERE TObj.Platne >= 0 AND (TObj.Datum BETWEEN DATE_ADD(LAST_DAY(DATE_SUB(NOW(), INTERVAL 1 MONTH)), INTERVAL 1 DAY) AND LAST_DAY(NOW()))" +
                " and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))" +
                " AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) AND (TObj.Datum >=TS.PlatnostOd))" +
                " group by TS.stravnik_id), 0)";


        // The database figure is read as BigDecimal and converted to double before being cached on
        // the user and returned.
        double spotreba = getJdbcTemplate().queryForObject(sql, new Object[] {user.getId()}, BigDecimal.class).doubleValue();

        user.setMesicniSpotreba(spotreba);
        return spotreba;
    }

    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        String sql = null;
        // Balance = the user's latest closing balance not after today + payments of kinds with
        // DruhPlatbyKonto > 0 − cost of active orders other than ZdrojObj_Id 8. Example: 100 + 500
        // − 320 = 280. If the user has no tstravnici row there is no result row, and
        // queryForObject throws.
        if(globalSetting.isUseDonation()) {
            //po dotaci zaokrouhleno na jednu desetinnou cislici
            sql =  
                    "SELECT ROUND(IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0),1) AS ZustatekKonta "+ 
                            "FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id= " + user.getId() +") as TStrav "+ 
                            "LEFT JOIN (SELECT TS.Stravnik_Id, "+ 
                            "SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objed1DPH "+ 
                            "FROM tcenik AS TCen "+ 
                            "LEFT JOIN tobjednavky AS TObj "+ 
                            "ON (TObj.Stravnik_Id = " + user.getId() +") AND (TCen.Chod_Id = TObj.Chod_Id) "+ 
                            "LEFT JOIN tstravnici AS TS "+ 
                            "ON (TS.Kategorie_Id = TCen.Kategorie_Id)"+ 
                            " and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "+ 
                            "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) WHERE TObj.Platne >= 0 AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND "+ 
                            "(TObj.Datum >=TS.PlatnostOd))  AND "+
                            "TObj.ZdrojObj_Id <> 8 AND (TS.Stravnik_Id = " + user.getId() +") GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) "+
                            "AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "+ 
                            "LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "+ 
                            "WHERE (TUz.DatumUzaverky <= current_date) AND TUz.Stravnik_Id = ? ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "+ 
                            "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) LEFT JOIN "+ 
                            "(SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id)"+ 
                            " AND TPL.Stravnik_Id =  "  + user.getId() + 
                            " WHERE "+
                            "(TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id) ";
        }
        else {
            // Without donation the order cost is Kusu × Cena1, without the two-price split and
            // without rounding, and the closing is compared with now() rather than current_date.
            // In both variants the user id is written into the text and the only placeholder is
            // the one in the tuzaverka subquery.
            sql =
                    "SELECT IFNULL(TPohled.Objed1DPH,0)*(-1) + IFNULL(TPlat.Castka,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta "+ 
                            "FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id=" + user.getId() +") as TStrav "+ 
                            "LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.Kusu,0) * TCen.Cena1VcetneDPH) AS Objed1DPH "+ 
                            "FROM tcenik AS TCen "+ 
                            "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) "+
                            "LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id)"+ 
                            " AND (TCen.Chod_Id = TObj.Chod_Id) "+
                            "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "+
                            "WHERE TObj.Platne >= 0 "+
                            "AND TObj.ZdrojObj_Id <> 8 "+
                            "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = \"0000-00-00\")) AND (TObj.Datum >=TS.PlatnostOd)) "+ 
                            "AND (TS.Stravnik_Id = " + user.getId() +") "+
                            "and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "+
                            "GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) "+
                            "AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id) "+ 
                            "LEFT JOIN "+ 
                            "(SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz "+ 
                            "WHERE (TUz.DatumUzaverky <= now()) AND TUz.Stravnik_Id = ? ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav "+ 
                            "ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id) "+ 
                            "LEFT JOIN "+ 
                            "(SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Castka FROM tplatby AS TPL LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + user.getId() +" WHERE "+ 
                            "(TDP.DruhPlatbyKonto >0) GROUP BY TPL.Stravnik_Id) AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)";
        }

        // Overwrites whatever the calling method set locally, making the database sum the cached
        // balance for the rest of the request.
        double zustatek = getJdbcTemplate().queryForObject(sql, BigDecimal.class, user.getId()).doubleValue();

        user.setZustatekKreditu(zustatek);

        return zustatek;
    }

    /**
     * Returns the ordering and cancellation window of the template for the course or the order, or
     * null when no template row exists or the lookup fails. Among matching rows the highest
     * Priority wins; on a tie a row for the specific weekday (WEEKDAY + 1, Monday = 1) beats one
     * with no weekday.
     */
    @Override
    public CanteenLimit getLimit(CanteenUser user, Date datum, int id, int type) {
        String sql = null;
        try {
            List args = new ArrayList();
            args.add(0, id);
            args.add(1, user.getVydejna());
            args.add(2, datum);
            args.add(3, user.getKategorie());

            switch (type) {
            case UserController.BY_ID_CHOD:
                // Six placeholders: course, serving point, weekday date, category, and the date
                // twice for platiOd and platiDo, which is why two more values are appended here.
                sql = "SELECT maxKusu, TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, TIME(vydejoddisplay) AS vydejoddisplay, TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo, hromadne FROM rtr_sablony WHERE rtr_sablony.variant = ? AND id_misto = ? AND (dayOfWeek IS NULL OR dayOfWeek = (WEEKDAY(?) + 1)) AND (id_kategorie = 0 or id_kategorie is null or id_kategorie = ?) AND platiOd <= DATE(?) AND (platiDo >= DATE(?) OR platiDo is NULL) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1";
                args.add(4, datum);
                args.add(5, datum);
                break;
            case UserController.BY_ID_OBJEDNAVKA:  //limit dle existujici objednavky
                // Four placeholders, so nothing is appended. Validity is checked against the
                // order's stored date, and the order must sit at the user's current serving point
                // to be found.
                sql = "SELECT maxKusu, TIME(objednatdo) AS limitObjednat, TIME(zrusitdo) AS limitZrusit, daysObjednat, daysZrusit, absoluteLimitObjednat, absoluteLimitZrusit, TIME(objednatdodisplay) AS objednatdodisplay, TIME(zrusitdodisplay) AS zrusitdodisplay, TIME(vydejoddisplay) AS vydejoddisplay, TIME(vydejdodisplay) AS vydejdodisplay, TIME(burzaod) AS burzaod, TIME(burzado) AS burzado, TIME(vydejDo) AS vydejDo, rtr_sablony.hromadne FROM tobjednavky LEFT JOIN rtr_sablony ON tobjednavky.chod_id = rtr_sablony.variant AND tobjednavky.Vydejna_Id = rtr_sablony.id_misto AND platiOd <= tobjednavky.datum AND (platiDo >= tobjednavky.datum OR platiDo is NULL) WHERE objednavka_id = ? AND Vydejna_Id = ? AND (dayOfWeek IS NULL OR dayOfWeek = (WEEKDAY(?) + 1)) AND (rtr_sablony.id_kategorie = 0 or rtr_sablony.id_kategorie is null or rtr_sablony.id_kategorie = ?) ORDER BY Priority DESC, dayOfWeek IS NULL LIMIT 1";
                break;
            // Any other type leaves sql null. The resulting exception is caught below, logged, and
            // turned into null.
            default:
                break;
            }

            // A query that matches no row raises EmptyResultDataAccessException, which returns
            // null without logging.
            Map<String, Object> results = getJdbcTemplate().queryForMap(sql, args.toArray());

            CanteenLimit limit = null;

            if(results.isEmpty()) {
                LOGGER.fatal("Nebyl nalezen žádný záznam pro zjištění limitů objednávek. chodId: " + id + ", datum: " + datum  + user.getInfoForDebug() + "\n" + sql);
            }
            else {
                // The absolute-limit flags become true only when the stored value equals 1. The
                // TIME() columns are cast to Date, and vydejDo to Time.
                limit = new CanteenLimit(
                        (Integer)results.get("daysObjednat"), (Integer)results.get("daysZrusit"), (Date)results.get("limitObjednat"), (Date)results.get("limitZrusit"), 
                        ((Integer)results.get("absoluteLimitObjednat")) == 1, ((Integer)results.get("absoluteLimitZrusit")) == 1,
                        (Date)results.get("objednatdodisplay"), (Date)results.get("zrusitdodisplay"), (Date)results.get("vydejoddisplay"), (Date)results.get("vydejdodisplay"), 
                        (Date)results.get("burzaod"), (Date)results.get("burzado"), (Time)results.get("vydejDo"), (Integer)results.get("maxKusu"));
                // getOrDefault applies only when the column is missing from the result. Any value
                // above 0 allows bulk additions.
                limit.setHromadny(((Integer)results.getOrDefault("hromadne",1)) > 0);
            }

            return limit;

        }
        catch(EmptyResultDataAccessException ex) {
            return null;
        }
        catch(Exception ex) {
            LOGGER.error("Chyba při zíkávání limitu. " + ex, ex);
            return null;
        }
    }

    /**
     * Zda má uživatel na daný den objednaný daný typ chodu.
     *
     * @param user uživatel
     * @param date datum
     * @param typChodu typ chodu
     * @param jenNevydane jen nevydané objednávky
     */
    @Override
    public boolean hasUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane) {
        // Delegates to getUserTypeOrdered, so the same filters apply: active rows with pieces, the
        // given course type and day, and optionally only unissued ones.
        Number number = getUserTypeOrdered(user, date, typChodu, jenNevydane);

        // A null result counts as not ordered. A returned id counts as ordered when it is above
        // zero.
        return number != null ? number.longValue() > 0 : false;
    }

    /**
     * Id objednávky uživatele daného typu chodu na daný den, null pokud žádná není nebo je jich více
     *
     * @param user uživatel
     * @param date datum
     * @param typChodu typ chodu
     * @param jenNevydane jen nevydané objednávky
     */
    @Override
    public Long getUserTypeOrdered(CanteenUser user, Date date, int typChodu, boolean jenNevydane) {
        // DATE(?) compares only the day part. The course type comes from the joined tchody row.
        String sql = "SELECT objednavka_id FROM tobjednavky join tchody on tobjednavky.chod_id = tchody.chod_id WHERE tobjednavky.platne >= 0 AND kusu > 0 AND typchodu = ? AND Stravnik_Id=? AND Datum = DATE(?)";
        if(jenNevydane) {
            // With this filter set, a row with any issued piece no longer counts.
            sql += " AND VydanoKusu = 0 ";
        }

        // A java.sql.Date is built from the millisecond value, so the driver binds a date rather
        // than a timestamp.
        Object[] args = new Object[] {typChodu, user.getId(), new java.sql.Date(date.getTime())};
        try {
            // queryForObject needs exactly one row. Zero rows and several rows are both caught
            // below and return null.
            return getJdbcTemplate().queryForObject(sql, args, Long.class);
        }
        catch(EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return null;
        }
        catch(IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return null;
        }
    }

    /**
     * Součet objednávek uživatele na časovém intervalu
     *
     * @param user uživatel
     * @param dateFrom od
     * @param dateTo do
     */
    @Override
    public double getOrdersSum(CanteenUser user, Date dateFrom, Date dateTo) {
        // The total comes from the database function getpredpis, given the user id, the donation
        // flag and the range. deleteOrder passes the same day as both bounds to refund a whole
        // day.
        String sql = "SELECT getpredpis(?, ?, ?, ?)";
        return getJdbcTemplate().queryForObject(sql, Double.class, user.getId(), globalSetting.isUseDonation(), dateFrom, dateTo);
    }

    /**
     * Získání ostatních plateb za období
     *
     * @param user uživatel
     * @param obdobi období
     */
    @Override
    public double getOthersSum(CanteenUser user, String obdobi) {

        // The current moment is used only to build the current period's key for the comparison
        // below.
        Calendar current = Calendar.getInstance();

        // The current period is computed live: this month's payments of kinds that do not count
        // to the account (DruhPlatbyKonto <= 0). Earlier periods are read from pavzust, and a
        // missing row makes queryForObject throw.
        if(!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
            //aktualni mesic si spocita pro dany user
            return getJdbcTemplate().queryForObject("SELECT IFNULL(SUM(TPL.Castka), 0) FROM tplatby AS TPL JOIN tdruhplatby AS TDP ON TPL.DruhPlatby_Id = TDP.DruhPlatby_Id "
                    + "WHERE TPL.Stravnik_Id = ? AND TDP.DruhPlatbyKonto <= 0 AND TPL.DatumPlatby BETWEEN DATE_FORMAT(CURDATE(), '%Y-%m-01') AND LAST_DAY(CURDATE())", Double.class, user.getId());
        }
        else {
            // Reads the stored jine column for this user and period. A missing row makes
            // queryForObject throw.
            return getJdbcTemplate().queryForObject("select jine from pavzust where oscis = ? and obdobi = ?", Double.class, user.getId(), obdobi);
        }
    }

    @Override
    public double getZustatekObdobi(CanteenUser user, String obdobi) {
        // The current moment is used only to build the current period's key for the comparison
        // below.
        Calendar current = Calendar.getInstance();

        // StringUtils.isEmpty accepts null, so an empty or null period goes to the stored-value
        // query, where `obdobi = NULL` matches no row and queryForObject throws.
        if(!StringUtils.isEmpty(obdobi) && obdobi.equals(HistoryReportServiceImpl.getCurrentRange(current))) {
            //aktualni mesic si spocita pro dany user
            return actualizeZustatekKreditu(user);
        }
        else {
            // For past periods the stored zustatek column is returned. Unlike the current-period
            // branch, the cached balance on the user is not changed.
            return getJdbcTemplate().queryForObject(
                    "select zustatek from pavzust where oscis = ? and obdobi = ?", 
                    Double.class, 
                    user.getId(), 
                    obdobi);
        }
    }

    private boolean isOrderOfUser(CanteenUser user, int objednavkaId) {
        // COUNT(*) always returns one row, so the result is a plain yes or no about whether the
        // order exists and belongs to this user.
        Integer count = getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tobjednavky WHERE Objednavka_Id = ? AND stravnik_id = ?", Integer.class, objednavkaId, user.getId());
        return count != null && count > 0;
    }

    /**
     * Whether the order still has active pieces, what getCenaObjednavky prices; with jenNevydane
     * only if none of them is issued, as the cancel in deleteOrder requires.
     */
    private boolean isOrderPaid(int objednavkaId, boolean jenNevydane) {
        // Counts the single order only while its state is active and it has pieces. With
        // jenNevydane, any issued piece makes it unpaid for refund purposes.
        String sql = "SELECT COUNT(*) FROM tobjednavky WHERE Objednavka_Id = ? AND Platne >= 0 AND Kusu > 0";
        if(jenNevydane) {
            sql += " AND VydanoKusu = 0";
        }
        return getJdbcTemplate().queryForObject(sql, Integer.class, objednavkaId) > 0;
    }

    /**
     * Returns the order's ZdrojObj_Id. Rows written by makeOrder and getBurza carry 3. A missing
     * order makes queryForObject throw.
     */
    private int getTypObjednavky(int objednavkaId) {
        String sql = "SELECT ZdrojObj_Id FROM tobjednavky WHERE Objednavka_Id = ?";
        return getJdbcTemplate().queryForObject(sql, Integer.class, objednavkaId);
    }

    /**
     * Shared by makeOrder and makeAllDayOrder to group courses by type. An unknown course id makes
     * queryForObject throw.
     */
    private int getTypChodu(int chodId) {
        String sql = "SELECT typChodu FROM tchody WHERE chod_id = ? ";
        return getJdbcTemplate().queryForObject(sql, Integer.class, chodId);
    }

    @Override
    @Transactional
    public boolean changeServery(CanteenUser user, int vydejnaId, int objednavkaId) {
        // The target must be public and not on the user's tzakvyd list. For users tied to one
        // serving point it must also equal their own point, whose id is written straight into the
        // text.
        String sql = "SELECT count(*) from tvydejny WHERE verejna = 1 AND vydejna_id = ? AND vydejna_id NOT IN (select vydejna_id from tzakvyd where stravnik_id = ?) ";
        if(user.isFixVydejna()) {
            sql += "AND vydejna_id = " + user.getVydejna();
        }
        int count = getJdbcTemplate().queryForObject(sql, Integer.class, vydejnaId, user.getId());

        // Zero means the target is not allowed, and the order stays where it was.
        if(count == 0) {
            return false;
        }

        // Moves only the user's own order. If the id belongs to someone else no row changes, yet
        // the log and audit below are still written.
        getJdbcTemplate().update("update tobjednavky SET vydejna_id=? WHERE Objednavka_Id=? AND stravnik_id = ?", vydejnaId, objednavkaId, user.getId());

        // The old point in the text is the user's assigned serving point as read from the user
        // object.
        String log = "***VYDEJNA*** Objednavce ObjId:" + objednavkaId + " změněna výdejna z VydId: " + user.getVydejna() + " na VydId:" + vydejnaId + " uzivatelem:" + user.getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(user.getId(), AuditFunction.AuditType.VYDEJNA.getTypeId(), log);

        return true;
    }

}

package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;
import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.auth.UserDao;
import cz.tortalin.zw.icant.auth.register.PasswordService;
import cz.tortalin.zw.icant.functions.AuditFunction;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Predstavuje jednoduche rozhrani pro praci s objednavkami jednotliveho
 * uzivatele.
 *
 *
 */
public class UserControllerImpl extends JdbcDaoSupport implements UserController {

    private static final Log LOGGER = LogFactory.getLog(UserControllerImpl.class);
    /**
     * Shared pattern for every method that takes the date as a String.
     */
    public static final FastDateFormat FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd");
    
    /**
     * Separator between the fields of the operation hash source. It must stay the same, or
     * existing hashes no longer match.
     */
    public static final String DELIMITER = ";";
    
    @Autowired
    private CanteenSetting globalSetting;
    @Autowired
    private UserDao userDao;
    @Autowired
    private TablesDao tablesDao;
    @Autowired
    private AuditFunction auditFunction;
    @Autowired
    private CanteenService canteenService;
    @Autowired
    private PasswordService passwordService;

    /**
     * Resolves the success messages shown after settings are saved.
     */
    @SuppressWarnings("AccessOverwritten")
    @Autowired
    @Qualifier(value = "localizationSource")
    ResourceBundleMessageSource messages;
    
    @Value("${mail.enabled}")
    private boolean mailEnabled;
    
    /**
     * Every operation hash includes this key, so changing it makes all previously issued hashes
     * fail isOperationHashEquals.
     */
    @Value("${app.secretKey}")
    private String secret;
    
    /**
     * Prevezme jidlo a korektne navysi kusy v tabulce objednavky a burza a zapise akci do tabulky kontrola
     * @param datum
     * @param id
     * @param sId
     * @param vId
     * @return
     */    
    @Override
    public boolean getBurza(Object datum, Object id, Object sId, Object vId) {
        // id and vId must be String instances holding decimal integers. Any cast, parse or service
        // exception is logged and reported as false, so callers learn only that the call failed.
        try {
            int chodId = Integer.parseInt((String) id);
            int vydejnaId = Integer.parseInt((String) vId);
            return canteenService.getBurza(getUser(), datum, chodId, vydejnaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při převzetí z burzy . " + ex, ex);
        }
        return false;
    }

    /**
     * zrusi jidlo v burze ( korektne prepise tabulku objednavky a burza a zapise akci do tabulky kontrola )
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean minusBurza(Object datum, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.minusBurza(getUser(), datum, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při zrušení z burzy . " + ex, ex);
        }
        return false;
    }
    /**
     * priradi jidlo do burzy ( korektne prepise tabulku objednavky a burza a zapise akci do tabulky kontrola )
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean plusBurza(Object datum, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.plusBurza(getUser(), datum, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při přidání do burzy . " + ex, ex);
        }
        return false;
    }
    /**
     * Zmeni vydejnu u objednavky
     * @param vydejna
     * @param id
     * @return
     */
    @Override
    public boolean changeServery(Object vydejna, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            int vydejnaId = Integer.parseInt((String) vydejna);
            return canteenService.changeServery(getUser(), vydejnaId, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při přidání do burzy . " + ex, ex);
        }
        return false;
    }
    /**
     * Smaze order z danneho dne s danym id korektne ( zapise akci do log tabulky )
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean deleteOrder(Object datum, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.deleteOrder(getUser(), datum, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při rušení objednávky . " + ex, ex);
        }
        return false;
    }
    /**
     * Objedna to co by se mel novym prikazem objednat
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean makeOrder(Object datum, Object id) {
        // Orders for the user's own serving point.
        return this.makeOrder(datum, id, this.getUser().getVydejna());
    }

    /**
     * Objedna to co by se mel novym prikazem objednat
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean makeOrder(Object datum, Object id, int vydejnaId) {
        // A plain order, not a reorder.
        return this.makeOrder(datum, id, vydejnaId, false);
    }

    /**
     * Objedna to co by se mel novym prikazem objednat
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean makeOrder(Object datum, Object id, int vydejnaId, boolean reorder) {
        try {
            int chodId = Integer.parseInt((String) id);
            return canteenService.makeOrder(getUser(), datum, chodId, vydejnaId, reorder);
        } catch (Exception ex) {
            LOGGER.error("Chyba při objednávání . " + ex, ex);
        }
        return false;
    }
    /**
     * zviseni mnozstvi u jidla podle mnozstevniho limitu
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean plusOrder(Object datum, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.plusOrder(getUser(), datum, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při přidávání objednávky . " + ex, ex);
        }
        return false;
    }
    /**
     * snizeni mnozstvi jidla u objednavky podle mnozstevniho limitu
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean minusOrder(Object datum, Object id) {
        try {
            int objednavkaId = Integer.parseInt((String) id);
            return canteenService.minusOrder(getUser(), datum, objednavkaId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při odebírání objednávky . " + ex, ex);
        }
        return false;
    }

    /**
     * Vrátí aktuální stav konta uzivatele.
     *
     * @param end Konečné datum výpočtu stavu kreditu
     * @return Aktuální stav konta
     */

    @Override
    public double getZustatekKreditu(Date end) {
        return getZustatekKreditu(getUser().getId(), null, end);
    }

    /**
     * Vrátí aktuální stav konta uzivatele daneho ID.
     *
     * @param uzivatelID ID uzivatele
     * @param start Počáteční datum výpočtu stavu kreditu
     * @param end Konečné datum výpočtu stavu kreditu
     * @return Aktuální stav konta
     */
    @Override
    public double getZustatekKreditu(int uzivatelID, Date start, Date end) {
        // Calendar months are zero-based, so the default start is 1 February 2000 at the current
        // time of day. With that start, almost everything falls into the in-range sums rather than
        // the history sums.
        if(start == null){
            Calendar cal = Calendar.getInstance();
            cal.set(2000, 1, 1);
            start = cal.getTime();
        }
        try {
            // Balance = payments before start − orders before start + payments in range − orders
            // in range + one closing balance. For example, 500 − 300 + 200 − 150 + 0 = 250. IFNULL
            // turns each missing subquery row into 0, so the expression itself is never null.
            String selectSqlText = 
            "SELECT IFNULL(TPlatHist.ZaplacenoHist,0) - IFNULL(TPohledHist.ObjednanoHist,0) + IFNULL(TPlat.Zaplaceno,0) - IFNULL(TPohled.Objednano,0) + IFNULL(TUzav.ZustatekKontaUz,0) AS ZustatekKonta"
            + " FROM (SELECT DISTINCT TS.Stravnik_Id FROM tstravnici AS TS WHERE stravnik_id=" + uzivatelID + ") as TStrav"
            + " LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS Objednano"
                + " FROM tcenik AS TCen"
                + " LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id)"
                + " LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id)"
                + " LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id)"
                + " WHERE (TObj.Datum BETWEEN ? AND ?)"
                + " AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd))"
                + " AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8"
                + " AND (TS.Stravnik_Id = " + uzivatelID + ") and ((TCen.PlatnostCenyOd <= TObj.Datum) and  ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))"
                + " GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohled ON (TStrav.Stravnik_Id = TPohled.Stravnik_Id)"
            + " LEFT JOIN (SELECT TS.Stravnik_Id, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) + SUM(IFNULL(TObj.KusuC2,0) * TCen.Cena2VcetneDPH) AS ObjednanoHist"
                + " FROM tcenik AS TCen"
                + " LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id)"
                + " LEFT JOIN tobjednavky AS TObj ON (TS.Stravnik_Id = TObj.Stravnik_Id) AND (TCen.Chod_Id = TObj.Chod_Id)"
                + " LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id)"
                + " WHERE (TObj.Datum < ?)"
                + " AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00')) AND (TObj.Datum >=TS.PlatnostOd))"
                + " AND TObj.Platne >= 0 AND TObj.ZdrojObj_Id <> 8"
                + " AND (TS.Stravnik_Id = " + uzivatelID + ") and ((TCen.PlatnostCenyOd <= TObj.Datum) and ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null )))"
                + " GROUP BY TS.Stravnik_Id ORDER BY TS.Stravnik_Id) AS TPohledHist ON (TStrav.Stravnik_Id = TPohledHist.Stravnik_Id)"
            + " LEFT JOIN (SELECT TUz.Stravnik_Id, TUz.ZustatekKontaUz FROM tuzaverka AS TUz"
                + " WHERE (TUz.DatumUzaverky <= ?) AND TUz.Stravnik_Id = ?"
                + " ORDER BY TUz.DatumUzaverky DESC LIMIT 1) AS TUzav ON(TStrav.Stravnik_Id = TUzav.Stravnik_Id)"
            + " LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS Zaplaceno FROM tplatby AS TPL"
                + " LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + uzivatelID
                + " WHERE (TDP.DruhPlatbyKonto >0)"
                + " AND DatumPlatby BETWEEN ? AND ?"
                + " GROUP BY TPL.Stravnik_Id)"
                + " AS TPlat ON (TStrav.Stravnik_Id = TPlat.Stravnik_Id)"
            + " LEFT JOIN (SELECT TPL.Stravnik_Id, SUM(TPL.Castka) AS ZaplacenoHist FROM tplatby AS TPL"
                + " LEFT JOIN tdruhplatby AS TDP ON (TPL.DruhPLatby_Id = TDP.DruhPlatby_Id) AND TPL.Stravnik_Id = " + uzivatelID
                + " WHERE (TDP.DruhPlatbyKonto >0)"
                + " AND DatumPlatby < ?"
                + " GROUP BY TPL.Stravnik_Id)"
                + " AS TPlatHist ON (TStrav.Stravnik_Id = TPlatHist.Stravnik_Id)";
            // Argument order must follow the eight placeholders in the query: orders BETWEEN start
            // and end, historic orders before start, the diner's closing on or before start,
            // payments BETWEEN start and end, then historic payments before start. Adding or
            // moving a subquery means reordering this list.
            List<Object> argsList = new ArrayList<>();
            argsList.add(0, new java.sql.Date(start.getTime()));
            argsList.add(1, new java.sql.Date(end.getTime()));
            argsList.add(2, new java.sql.Date(start.getTime()));
            argsList.add(3, new java.sql.Date(start.getTime()));
            argsList.add(4, uzivatelID);
            argsList.add(5, new java.sql.Date(start.getTime()));
            argsList.add(6, new java.sql.Date(end.getTime()));
            argsList.add(7, new java.sql.Date(start.getTime()));

            // The outer query yields a row only if the diner id exists in tstravnici. An unknown
            // id gives no row, which is handled below as a zero balance.
            return getJdbcTemplate().queryForObject(selectSqlText, argsList.toArray(), BigDecimal.class).doubleValue();
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu stavu kreditu. " + ex, ex);
            // A zero here cannot be told apart from a real zero balance.
            return 0;
        } catch (Exception ex) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + ex, ex);
            return 0;
        }
    }

    /**
     * Vypocita a ulozi stav kreditu. Pri chybe vraci 0.
     *
     * @param user Canteen user
     * @return Aktualni stav kreditu
     */
    @Override
    public double actualizeZustatekKreditu(CanteenUser user) {
        try { 
            // A missing or duplicate row from the service is logged at debug level only. Any other
            // failure is logged as an error; both give 0.
            return canteenService.actualizeZustatekKreditu(user); 
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu stavu kreditu. " + ex, ex);
            return 0;
        } catch (Exception ex) {
            LOGGER.error("Chyba při výpočtu stavu kreditu. " + ex, ex);
            return 0;
        }
    }

    /**
     * Vypocita a ulozi stav mesicni spotreby. Pri chybe vraci 0.
     *
     * @param user Canteen user
     * @return Aktualni stav mesicni spotreby
     */
    @Override
    public double actualizeMesicniSpotreba(CanteenUser user) {
        try { 
            // With consumption tracking turned off, no computation or save happens and 0 is
            // returned.
            if(!globalSetting.isSpotrebaAvailable()){
                return 0;
            }
            return canteenService.actualizeMesicniSpotreba(user); 
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Chyba při výpočtu měsíční spotřeby. " + ex, ex);
            return 0;
        } catch (Exception ex) {
            LOGGER.error("Chyba při výpočtu měsíční spotřeby. " + ex, ex);
            return 0;
        }
    }

    /**
     * Vrátí informaci o tom, zda má uživatel na daný den a chod neplatnou
     * objednávku.
     *
     * @param datum
     * @param idChod
     * @return
     */
    @Override
    public boolean hasNeplatneOrder(Object datum, long idChod) {
        try {
            // The cast keeps only the low 32 bits, so a chod id above the int range does not map
            // to the same course.
            int chodId = (int) idChod;
            String sql = "SELECT count(*) FROM tobjednavky WHERE stravnik_id = "
                    + getUser().getId()
                    + " AND datum = ? AND chod_id = ? "
                    + "AND platne = -1";

            // datum is bound as its toString() value. Only rows with platne = -1 are counted, so
            // valid orders never make this true.
            int pocetNeplatnych = getJdbcTemplate().queryForObject(sql, Integer.class, datum.toString(), chodId);
            return pocetNeplatnych > 0;

        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return false;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění platnosti. " + ex, ex);
            return false;
        }
    }
    /**
     * Metoda vrati nazev vydejny pro danne ID
     * @param vydejnaId id vydejny
     * @return Nazev menzy
     */
    @Override
    public String getVydejnaName(Object vydejnaId) {
        try {
            int idVydejna = Integer.parseInt((String) vydejnaId);
            String sql = "SELECT VydejnaTxt FROM tvydejny WHERE Vydejna_id = ?";

            // An unknown id gives no row and throws, which is mapped to "Unknown".
            return getJdbcTemplate().queryForObject(sql, new Object[] { idVydejna }, String.class);
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + ex, ex);
            return "Unknown";
        }
    }
    /**
     * ulozi rating do tabulky objednavky
     * @param id
     * @param rate
     * @return 
     */
    @Override
    public boolean saveRating(Object id, Object rate) {
        try {
            int orderId = Integer.parseInt((String) id);
            int rating = Integer.parseInt((String) rate);
            String sql = "UPDATE tobjednavky set rating = ? where objednavka_id = ? and stravnik_id = ?";

            // The stravnik_id condition limits the update to the current user's own order. True is
            // returned even when no row matched.
            getJdbcTemplate().update(sql, rating, orderId, getUser().getId());
            return true;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění nazvu vydejny. " + ex, ex);
            return false;
        }
    }

    /**
     * Metoda vraci true pokud uzivatel ma nejake objednavky na dany den
     *
     * @param datum datum
     * @param typChodu typ chodu
     * @param jenNevydane true pokud chceme vratit i jen nevydane objednavky
     * @return pokud uzivatel ma vybrane jidlo
     */
    @Override
    public boolean hasUserTypeOrdered(String datum, int typChodu, boolean jenNevydane){

        Date parsedDate;
        // The date must match FORMATTER's yyyy-MM-dd. An unparsable string is logged and treated
        // as "not ordered".
        try { parsedDate = FORMATTER.parse(datum);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return false;
        }
        
        try {
            return canteenService.hasUserTypeOrdered(getUser(), parsedDate, typChodu, jenNevydane);
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return false;
        } catch (IncorrectResultSizeDataAccessException ex) {
            // More than one matching order still counts as having ordered, so this returns true.
            // getUserTypeOrdered returns null in the same case.
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return true;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění zda má uživatel objednáno. " + ex, ex);
            return false;
        }
    }
    
    public Long getUserTypeOrdered(String datum, int typChodu, boolean jenNevydane){

        Date parsedDate;
        try { parsedDate = FORMATTER.parse(datum);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }
        
        try {
            return canteenService.getUserTypeOrdered(getUser(), parsedDate, typChodu, jenNevydane);
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.debug("Nebyly zjištěny žádné objednávky. " + ex, ex);
            return null;
        } catch (IncorrectResultSizeDataAccessException ex) {
            LOGGER.debug("Uživatel má více objednávek. " + ex, ex);
            return null;
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění zda má uživatel objednáno. " + ex, ex);
            return null;
        }
    }

    /**
     * Objedna vice za sebou jdouci chody - stejny pocet vicekrat po sobe
     * @param datum
     * @param id
     * @return
     */
    @Override
    public boolean makeAllDayOrder(Object datum, Object id) {
        try {
            int chodId = Integer.parseInt((String) id);
            return canteenService.makeAllDayOrder(getUser(), datum, chodId);
        } catch (Exception ex) {
            LOGGER.error("Chyba při zjištění platnosti. " + ex, ex);
        }
        return false;
    }

    /**
     * Metoda pro ziskani dat o uzivateli
     *
     * @return CanteenUser aktualniho uzivatela
     */
    @Override
    public CanteenUser getUser() {
        /*
         * Ze security kontextu si ziska autentizacni informace uzivatele
         * a vytahne si o nem informace.
         */
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // This requires an authenticated principal of type CanteenUserDetails. Otherwise it
        // throws, and the wrapper methods above turn that into false or 0.
        CanteenUserDetails canteenUserDetails = (CanteenUserDetails) auth.getPrincipal();

        return canteenUserDetails.getUser();
    }

    /**
     * Slouzi k ulozeni zmeny mail a mobil v tabulce tstravnici
     */
    @Override
    public String userSaveSettingAction() {
        try {

            String ins = "update tstravnici SET StravnikGSM = ?, `StravnikE-Mail` = ? WHERE Stravnik_Id=?";

            // These values come from the session user object that the form has bound into; nothing
            // is reloaded from the database.
            Object[] inputs = new Object[] { getUser().getMobil(), getUser().getEmail(), getUser().getId() };

            getJdbcTemplate().update(ins, inputs);
            String log = "***NASTAVENI*** Změněno osobní nastavení uzivatelem:" + getUser().getInfoForDebug();
            auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
            // A null outcome makes JSF redisplay the current view, both on success and on failure.
            return null;
        } catch (Exception ex) {
            LOGGER.error("Chyba při ukladani informaci o uzivateli . " + ex, ex);
        }
        return null;
    }

    /**
     * metoda umoznuje zmenit heslo zadanim noveho hesla dvakrat
     */
    @Override
    public String passwordSaveSettingAction() {
        String passwordSettingResult = passwordService.passwordSaveSetting(getUser());
        // The result text is shown at the component id passwordSetting:errorMessage and is also
        // returned as the outcome.
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage", new FacesMessage(passwordSettingResult));
        return passwordSettingResult;
    }

    /**
     * Vrací celkovou cenu objednávek stravníka za zadané období
     *
     * @param startDate, počáteční datum
     * @param endDate, koncové datum
     * @return cena objednávek, nebo 0 při chybě
     */
    @Override
    public double getOrdersSum(Date startDate, Date endDate) {

        try {
            return canteenService.getOrdersSum(getUser(), startDate, endDate);
        } catch (Exception ex) {
            LOGGER.error(
                    "Chyba při pouštění SQL funkce GetPredpis. " + ex, ex);
        }
        return 0;
    }
    /**
     * Vraci celkove zaplaceno v zadanem obdobi
     * @param pocatekObdobi
     * @param konecObdobi
     * @param zustatekObdobi
     * @param zustatekOdObdobi
     * @return
     */
    @Override
    public double getPaymentsSum(Date pocatekObdobi, Date konecObdobi, String zustatekObdobi, String zustatekOdObdobi) {
        try {
            // Orders in the period, plus the balance at zustatekObdobi, minus the balance at
            // zustatekOdObdobi, plus other payments. For example, 1200 + 300 − 100 + 50 = 1450.
            // Each helper returns 0 on a data error, so a failed part silently counts as zero.
            return canteenService.getOrdersSum(getUser(), pocatekObdobi, konecObdobi)
            + getZustatekObdobi(zustatekObdobi)
            - getZustatekObdobi(zustatekOdObdobi)
            + getOthersSum(zustatekObdobi);
        } catch (Exception ex) {
            LOGGER.error("Chyba při pouštění SQL funkce GetPredpis. " + ex, ex);
        }
        return 0;
    }
    
    /**
     * Ziska cenu daneho chodu v dany den
     * @param day
     * @param menuItemId
     * @return cena chodu, ktera je pro daneho uzivatele vzdycky jen jedina
     */
    @Override
    public Double getMealPrice(String day, int menuItemId){
        try{
            // The last argument selects the service's pricing variant and differs between the
            // price methods below. A missing or ambiguous price gives null, not 0.
            return canteenService.getCenaChodu(getUser(), day, menuItemId, BY_ID_CHOD);
        } catch(IncorrectResultSizeDataAccessException exception){
            return null;
        } catch(DataAccessException exception){
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return null;
        }
    }
    
    /**
     * Metoda spocita cenu jidla uzivatele v dany den
     * @param day, den pro ktery spocitame cenu
     * @param obrTyp, kategorie chodu
     * @return suma zvoleneho chodu
     */
    @Override
    public double getMealSumPrice(String day, int obrTyp){
    
        try{
            // Same service call as getMealSumPriceByOrder, but with obrTyp and a different last
            // argument. A missing or ambiguous price gives 0.
            return canteenService.getCenaObjednavky(getUser(), day, obrTyp, BY_ID_TYPE);
        } catch(IncorrectResultSizeDataAccessException exception){
            return 0;
        } catch(DataAccessException exception){
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }

    /**
     * Metoda spocita cenu jidla uzivatele v dany den
     * @param day, den pro ktery spocitame cenu
     * @param orderId, id objednavky
     * @return suma zvoleneho chodu
     */
    @Override
    public double getMealSumPriceByOrder(String day, int orderId){
    
        try{
            return canteenService.getCenaObjednavky(getUser(), day, orderId, BY_ID_OBJEDNAVKA);
        } catch(IncorrectResultSizeDataAccessException exception){
            return 0;
        } catch(DataAccessException exception){
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }
    
    /**
     * Vrátí hodnotu zůstatku konta pro zadané období
     *
     * @param den, který zvolíme pro které částky se zajímáme
     * @return částka jako double
     */
    @Override
    public double getZustatekObdobi(String den){

        try{
            return canteenService.getZustatekObdobi(getUser(), den);
        } catch(IncorrectResultSizeDataAccessException exception){
            return 0;
        } catch(DataAccessException exception){
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }
    
    /**
     * Vraci cenu ostatnich plateb v danem obdobi
     *
     * @param datum, obdobi ve kterem chceme vypocitat zbytek ceny
     * @return cena ostatnich plateb
     */
    @Override
    public double getOthersSum(String datum){

        try{
            return canteenService.getOthersSum(getUser(), datum);
        } catch(IncorrectResultSizeDataAccessException exception){
            return 0;
        } catch(DataAccessException exception){
            LOGGER.error("Chyba při získávání sumy objednávek", exception);
            return 0;
        }
    }
    
    /**
     * Ziska limit podle objednavky
     * @param datum
     * @param objednavkaId
     * @return 
     */
    @Override
    public CanteenLimit getLimitByObjednavka(String datum, int objednavkaId){
        Date parsedDate;
        
        try { parsedDate = FORMATTER.parse(datum);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }
        // Differs from getLimitByChod only in the id passed and the final flag, BY_ID_OBJEDNAVKA
        // here and BY_ID_CHOD there. A bad date gives null.
        return canteenService.getLimit(getUser(), parsedDate, objednavkaId, BY_ID_OBJEDNAVKA);
    }
    
    /**
     * ziska limit podle zvoleneho chodu
     * @param datum
     * @param chodId
     * @return 
     */
    @Override
    public CanteenLimit getLimitByChod(String datum, int chodId){
        Date parsedDate;
        
        try { parsedDate = FORMATTER.parse(datum);
        } catch (ParseException e) {
            LOGGER.error("Chyba při parsování data.");
            return null;
        }
        return canteenService.getLimit(getUser(), parsedDate, chodId, BY_ID_CHOD);
    }
    
    /**
     * vraci datum posledni objednavky podle nastaveni zobrazeni posledni objednavky
     * @return 
     */
    @Override
    public Date getLastOrderDate() {

        try { 
            // The online setting takes precedence; the offline query runs only when the online one
            // is off.
            if(globalSetting.isShowLastOrderOnline()){
                // With no matching orders MAX returns NULL, so the result is null.
                return getJdbcTemplate().queryForObject(
                    "select max(datum) from tobjednavky where stravnik_id = ? and kusu >0 and platne >= 0;",
                    Date.class,
                    getUser().getId());
            }
            if(globalSetting.isShowLastOrderOffline()){
                // Each missing column maximum falls back to 2010-01-01. A user with no rows
                // therefore gets 2010-01-01 rather than null.
                return getJdbcTemplate().queryForObject(
                    "select GREATEST(COALESCE(MAX(dto),'2010-01-01'), COALESCE(MAX(dts),'2010-01-01'), COALESCE(MAX(dtv),'2010-01-01')"
                        + ", COALESCE(MAX(dtds),'2010-01-01'), COALESCE(MAX(dtsv),'2010-01-01')) lastOrder from pavpoctyobj where oscis = ?;",
                    Date.class,
                    getUser().getId());
            }
            return null;
        } catch (IncorrectResultSizeDataAccessException ex) {
            // neni nic zjisteno, nedelame nic. Zustava null
            return null;
        }
    }

    /**
     * Ziska seznam nazvu alergenu podle zadaneho nestrukturovaneho seznamu
     *
     * @param unstructured, seznam cisel alergenu oddelenych carkou
     *
     * @return seznam radku jednotlivych alergenu (nazev, popis, cislo, pismeno)
     */
    @Override
    public List<Map<String, Object>> getAlergensFromUnstructured(String unstructured) {

        // Each item is a number, optionally followed by letters. For "1,7a,12" the WHERE becomes
        // "cislo = ? OR (cislo = ? AND pismeno = ?) OR cislo = ?" with parameters 1, 7, a, 12.
        // Items are not trimmed, and a null argument throws NullPointerException.
        String[] alergens = unstructured.split(",");
        
        int i = 0;
        String condition = "";
        List<String> args = new ArrayList<>();
        // The language placeholder sits in the JOIN, before every WHERE placeholder, so it must
        // stay first in args.
        args.add(0, getUser().getLocale().getLanguage());
        for(String s : alergens){
            // The split happens only where a digit is followed by a non-digit. So "7a" becomes
            // ["7", "a"], "12" stays whole, and in "7a1b" only the first two parts are used.
            String[] parts = s.split("(?<=\\d)(?=\\D)");
            if(i > 0){
                condition += " OR ";
            }
            // An empty input still produces one item, "", which becomes the condition cislo = ''.
            if(parts.length == 1){
                condition += "alergeny.cislo = ?";
                args.add(parts[0]);
            }else{
                condition += "(alergeny.cislo = ? AND alergeny.pismeno = ?)";
                args.add(parts[0]);
                args.add(parts[1]);
            }
            i++;
        }

        String sql = "SELECT IFNULL(alergeny_lang.text, alergeny.nazev) as nazev, " + 
                "IFNULL(alergeny_lang.popis, alergeny.popis) as popis, cislo, pismeno" + 
                " FROM alergeny LEFT JOIN alergeny_lang ON alergeny.id = alergeny_lang.id_alergen and language = ?" + 
                " WHERE " + condition + " ORDER BY cislo, pismeno";
        return getJdbcTemplate().queryForList(sql, args.toArray());
    }

    /**
     * Slouzi k ulozeni zmeny jazyka v tabulce tstravnici
     */
    @Override
    public String saveLocaleAction(String language) {
        // The session user's locale is set before persisting, so the save and the audit see the
        // new language. The view root is switched too, so the current page renders in it.
        getUser().setLocale(LocaleUtils.toLocale(language));
        userDao.saveLocale(getUser(), language);

        FacesContext.getCurrentInstance().getViewRoot().setLocale(getUser().getLocale());
        String log = "***SETTING*** Nastaveny jazyk uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        // The message is resolved in the new locale, because getUser().getLocale() was changed
        // above.
        FacesContext.getCurrentInstance().addMessage("errorMessage",
                new FacesMessage(messages.getMessage("successLanguageSetting", new Object[] {}, getUser().getLocale())));
        return messages.getMessage("successLanguageSetting", new Object[] {}, getUser().getLocale());
    }
    
    /**
     * Slouzi k ulozeni nastaveni notifikaci uzivatele
     */
    @Override
    public String saveNotificationsAction() {
        // Persists whatever notification choices the form bound into the session user.
        userDao.saveNotifications(getUser());
        String log = "***SETTING*** Nastaveny notifikace uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage",
                new FacesMessage(messages.getMessage("successNotificationSetting", new Object[] {}, getUser().getLocale())));
        return messages.getMessage("successNotificationSetting", new Object[] {}, getUser().getLocale());
    }
    
    /**
     * Slouzi k ulozeni nastaveni alergenu uzivatele
     */
    @Override
    public String saveAlergensAction() {
        // Persists whatever allergen choices the form bound into the session user.
        userDao.saveAlergens(getUser());
        String log = "***SETTING*** Nastaveny alergeny uzivatelem:" + getUser().getInfoForDebug();
        LOGGER.info(log);
        auditFunction.audit(getUser().getId(), AuditFunction.AuditType.SETTING.getTypeId(), log);
        FacesContext.getCurrentInstance().addMessage("passwordSetting:errorMessage",
                new FacesMessage(messages.getMessage("successAllergenSetting", new Object[] {}, getUser().getLocale())));
        return messages.getMessage("successAllergenSetting", new Object[] {}, getUser().getLocale());
    }

   /**
     * Metoda vrátí informaci o zblokování statusu STORNO.
     *
     * @return true pokud je omezení zapnuto.
     */
    @Override
    public boolean isStatusBlocked() {
        // Blocking is decided per the user's serving point and category, not per user.
        return getTablesDao().isStatusBlocked(getUser().getVydejna(), getUser().getKategorie());
    }

    public TablesDao getTablesDao() {
        return tablesDao;
    }

    public void setTablesDao(TablesDao tablesDao) {
        this.tablesDao = tablesDao;
    }

    /**
     * Vraci aktualne nastavenou strukturu alergenu daneho uzivatele
     * @return 
     */
    @Override
    public List<Alergen> getAllergens() {
        List<Alergen> retval = new ArrayList<>();
        List<Map<String,Object>> resultset = tablesDao.getAlergens(getUser());

        for(Map<String,Object> alergen : resultset){
            // id and cislo are parsed through toString(), so a null id, cislo, nazev or popis
            // throws. pismeno may be null.
            retval.add(new Alergen(Integer.parseInt(alergen.get("id").toString()),
                                   Integer.parseInt(alergen.get("cislo").toString()),
                                   alergen.get("nazev").toString(),
                                   alergen.get("popis").toString(),
                                   (String) alergen.get("pismeno")));
        }
        
        return retval;
    }
    
    @Override
    public List<Alergen> getAllergensFirsColumn() {
        // Numbers 1 to 7 go to the first column and everything above 7 to the second. Each call
        // reloads the allergen list from the database.
        return getAllergens().stream().filter(a -> a.getNumber() <= 7).collect(Collectors.toList());
    }

    @Override
    public List<Alergen> getAllergensSecondColumn() {
        return getAllergens().stream().filter(a -> a.getNumber() > 7).collect(Collectors.toList());
    }
    public AuditFunction getAuditFunction() {
        return auditFunction;
    }

    public void setAuditFunction(AuditFunction auditFunction) {
        this.auditFunction = auditFunction;
    }

    @Override
    public String getOperationHash(int itemId, String itemDate, String itemType) {
        // The hash covers the user's random value, the secret key, the item id, the item date and
        // the item type, joined by DELIMITER. It changes whenever any of these changes.
        String hashSrc = getOperationHash(String.valueOf(itemId), itemDate, itemType);
        
        // Base64 output can contain '+', '/' and '=', so it is URL-encoded for use in links. The
        // single-argument URLEncoder.encode uses the platform default charset.
        return URLEncoder.encode(calculateOperationHash(hashSrc));
    }
    
    @Override
    public boolean isOperationHashEquals(String originalHash, String itemId, String itemDate, String itemType){
        String hashSrc = getOperationHash(itemId, itemDate, itemType);
        
        // The comparison is against raw Base64, not the URL-encoded form. The caller must
        // therefore pass the hash already decoded, as request parameter decoding does.
        return calculateOperationHash(hashSrc).equals(originalHash);
    }
    
    private String getOperationHash(String itemId, String itemDate, String itemType){
        // The random value and the secret are both required. Without them, a hash for an id, date
        // and type could be rebuilt from the visible values alone.
        return getUser().getRandom() + DELIMITER + secret + DELIMITER + itemId + DELIMITER + itemDate + DELIMITER + itemType;
    }
    
    private String calculateOperationHash(String hashSrc){
        try {
            // On failure this returns null, which getOperationHash and isOperationHashEquals pass
            // on unchecked.
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            byte[] hash = digester.digest(hashSrc.getBytes("UTF-8"));
            
            return Base64.encodeBase64String(hash);
        } catch (NoSuchAlgorithmException ex) {
            LOGGER.error("Chyba při generování hashe. " + ex, ex);
            return null;
        } catch (UnsupportedEncodingException ex) {
            LOGGER.error("Chyba při generování hashe. " + ex, ex);
            return null;
        }
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

}

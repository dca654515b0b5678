/*
 * Reads and writes diners over the canteen tables through JdbcTemplate. Every getUserBy lookup
 * ends in loadUser. loadUser takes the newest row matching a condition, maps it to a CanteenUser,
 * then adds preferences, allergen choices, the unconfirmed message count and the credit balance
 * with further queries. The save methods write those parts back, and the message methods share one
 * valid-and-unconfirmed filter. Password reset tokens count only while unexpired, and payments are
 * inserted into tplatby dated today.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.Alergen;
import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.Message;
import cz.tortalin.zw.icant.db.TablesDao;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Diners, their preferences, messages, password reset tokens and payments over the canteen tables.
 */
public class UserDaoImpl extends JdbcDaoSupport implements UserDao {

    /**
     * One shared instance supplies the second CanteenUser constructor argument for every loaded
     * row.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A diner's row valid today, with serving point, category and static data. */
    private static final String USER_SELECT = "SELECT s.Stravnik_Id, s.EvCislo, s.OsCislo, s.StravnikJmeno, s.StravnikPrijmeni, s.StravnikGSM, "
            + "s.StravnikEmail, s.Jazyk, s.Kategorie_Id, s.Vydejna_Id, s.SpecialniPravidlo, s.JednoJidlo, s.KontrolovatKredit, s.MaxKredit, "
            + "s.Hromadny, s.FixVydejna, s.VlastChodu_Id, s.VariabilniSymbol, k.velikostPorce, st.Heslo, st.kreditSend, st.Inkaso, "
            + "st.InkasoMin, st.InkasoMax, v.VydejnaTxt FROM tstravnici s JOIN tstravnicistat st ON s.Stravnik_Id = st.Stravnik_Id "
            + "LEFT JOIN tkategorie k ON s.Kategorie_Id = k.Kategorie_Id LEFT JOIN tvydejny v ON s.Vydejna_Id = v.Vydejna_Id WHERE ";

    /**
     * Keeps rows whose validity started today or earlier and whose end is today or later, missing,
     * or the zero date. Each of the three counts as still valid.
     */
    private static final String VALID_TODAY = " AND s.PlatnostOd <= CURDATE() AND (s.PlatnostDo >= CURDATE() OR s.PlatnostDo IS NULL OR s.PlatnostDo = '0000-00-00')";

    /** Messages valid now that the diner has not confirmed. */
    private static final String UNCONFIRMED_MESSAGES = " FROM ic_messages WHERE validFrom <= NOW() AND (validTo IS NULL OR validTo >= NOW()) "
            + "AND message_id NOT IN (SELECT message_id FROM ic_message_confirm WHERE stravnik_id = ?)";

    @Autowired
    private TablesDao tablesDao;

    @Autowired
    private CanteenSetting globalSetting;

    @Override
    public CanteenUser getUserById(int id, int vydejnaId) {
        CanteenUser user = loadUser("s.Stravnik_Id = ?" + VALID_TODAY, id);
        // A positive vydejnaId replaces the serving point stored on the diner and rereads its
        // name. Zero or negative keeps the stored one.
        if (user != null && vydejnaId > 0) {
            user.setVydejna(vydejnaId);
            // An unknown vydejnaId makes queryForObject throw instead of leaving the name null.
            user.setVydejnaName(getJdbcTemplate().queryForObject("SELECT VydejnaTxt FROM tvydejny WHERE Vydejna_Id = ?", String.class, vydejnaId));
        }
        return user;
    }

    @Override
    public CanteenUser getUserByEvc(String evc) {
        return loadUser("s.EvCislo = ?" + VALID_TODAY, evc);
    }

    @Override
    public CanteenUser getUserByOsc(String osc) {
        return loadUser("s.OsCislo = ?" + VALID_TODAY, osc);
    }

    @Override
    public CanteenUser getUserByUsersId(int usersId, boolean ignoreActual) {
        // ignoreActual drops the validity filter, so an expired diner row can be found. The newest
        // PlatnostOd still wins.
        return loadUser("s.Users_Id = ?" + (ignoreActual ? "" : VALID_TODAY), usersId);
    }

    private CanteenUser loadUser(String condition, Object arg) {
        // Sorting by PlatnostOd descending and taking one row picks the latest validity start. For
        // example, if two rows for one evidence number are both valid today, the one that started
        // later is used.
        List<CanteenUser> users = getJdbcTemplate().query(USER_SELECT + condition + " ORDER BY s.PlatnostOd DESC LIMIT 1", (rs, row) -> {
            CanteenUser user = new CanteenUser(rs.getInt("Stravnik_Id"), RANDOM.nextLong());
            user.setName(rs.getString("EvCislo"));
            user.setPersonalNumber(rs.getString("OsCislo"));
            user.setFirstName(rs.getString("StravnikJmeno"));
            user.setLastName(rs.getString("StravnikPrijmeni"));
            user.setMobil(rs.getString("StravnikGSM"));
            user.setEmail(rs.getString("StravnikEmail"));
            // LocaleUtils.toLocale turns a code such as cs into a Locale. A NULL column gives a
            // null locale, and a malformed code throws.
            user.setLocale(LocaleUtils.toLocale(rs.getString("Jazyk")));
            user.setKategorie(rs.getInt("Kategorie_Id"));
            user.setVydejna(rs.getInt("Vydejna_Id"));
            // VydejnaTxt comes from a LEFT JOIN, so a diner without a matching serving point gets
            // a null name.
            user.setVydejnaName(rs.getString("VydejnaTxt"));
            user.setSpecialniPravidlo(rs.getInt("SpecialniPravidlo"));
            user.setOnlyOneMessPerMeal(rs.getBoolean("JednoJidlo"));
            user.setKontrolovatKredit(rs.getBoolean("KontrolovatKredit"));
            user.setMaxKredit(rs.getDouble("MaxKredit"));
            user.setHromadny(rs.getBoolean("Hromadny"));
            user.setFixVydejna(rs.getBoolean("FixVydejna"));
            // getObject with a cast keeps a NULL column as null, where getInt would give 0.
            user.setVlastnostChodu((Integer) rs.getObject("VlastChodu_Id"));
            user.setVariableSymbol(rs.getString("VariabilniSymbol"));
            // The category is LEFT JOINed, so a diner without a category row reads 0 here.
            user.setVelikostPorce(rs.getInt("velikostPorce"));
            user.setPassword(rs.getString("Heslo"));
            user.setKreditSend(rs.getBigDecimal("kreditSend"));
            user.setInkaso(rs.getBoolean("Inkaso"));
            user.setInkasoMin(rs.getBigDecimal("InkasoMin"));
            user.setInkasoMax(rs.getBigDecimal("InkasoMax"));
            return user;
        }, arg);
        // No matching row gives null, which callers such as CanteenUserDetailsService check for.
        if (users.isEmpty()) {
            return null;
        }
        CanteenUser user = users.get(0);
        Map<String, Object> preferences = new HashMap<>();
        // Every preference value is read as a string. If a key appears twice, the last row read
        // wins.
        getJdbcTemplate().query("SELECT settingKey, settingValue FROM ic_userpreferences WHERE stravnik_id = ?",
                rs -> { preferences.put(rs.getString("settingKey"), rs.getString("settingValue")); }, user.getId());
        user.setPreferences(preferences);
        List<Integer> chosen = getJdbcTemplate().queryForList("SELECT id_alergen FROM ic_useralergeny WHERE stravnik_id = ?", Integer.class, user.getId());
        Map<Alergen, Boolean> alergens = new HashMap<>();
        // Every allergen that tablesDao returns enters the map, set to true only if its id is
        // among the diner's chosen ids. Alergen equality uses number and letter only, so two rows
        // sharing both collapse into one entry.
        for (Map<String, Object> row : tablesDao.getAlergens(user)) {
            Alergen alergen = new Alergen((Integer) row.get("id"), (Integer) row.get("cislo"), (String) row.get("nazev"),
                    (String) row.get("popis"), (String) row.get("pismeno"));
            alergens.put(alergen, chosen.contains(alergen.getId()));
        }
        user.setAlergens(alergens);
        // Uses the same count as getUnreadedMessagesCount, taken at load time and not updated on
        // later confirmations here.
        user.setUnreadedMessages(getUnreadedMessagesCount(user));
        // The database function GetKonto receives the diner id and the donation flag from
        // CanteenSetting. Its result becomes the balance stored on the user.
        user.setZustatekKreditu(getJdbcTemplate().queryForObject("SELECT GetKonto(?, ?)", Double.class, user.getId(), globalSetting.isUseDonation()));
        return user;
    }

    @Override
    public void saveAlergens(CanteenUser user) {
        // Replaces the whole selection. All rows are deleted first, then one row is inserted for
        // each allergen mapped to true, so false or null entries leave no row.
        getJdbcTemplate().update("DELETE FROM ic_useralergeny WHERE stravnik_id = ?", user.getId());
        for (Map.Entry<Alergen, Boolean> entry : user.getAlergens().entrySet()) {
            if (Boolean.TRUE.equals(entry.getValue())) {
                getJdbcTemplate().update("INSERT INTO ic_useralergeny (stravnik_id, id_alergen) VALUES (?, ?)", user.getId(), entry.getKey().getId());
            }
        }
    }

    @Override
    public void saveNotifications(CanteenUser user) {
        for (Map.Entry<String, Boolean> entry : user.getNotifications().entrySet()) {
            // Each notification is stored as a preference with the text true or false, and a null
            // value becomes false.
            saveOrUpdatePreference(user, entry.getKey(), String.valueOf(Boolean.TRUE.equals(entry.getValue())));
        }
    }

    @Override
    public void saveLocale(CanteenUser user, String locale) {
        getJdbcTemplate().update("UPDATE tstravnici SET Jazyk = ? WHERE Stravnik_Id = ?", locale, user.getId());
    }

    @Override
    public void saveOrUpdatePreference(CanteenUser user, String key, String value) {
        // When a row with the same key already exists, only its value changes. The in-memory map
        // is updated after the write, so a failed write leaves it untouched.
        getJdbcTemplate().update("INSERT INTO ic_userpreferences (stravnik_id, settingKey, settingValue) VALUES (?, ?, ?) "
                + "ON DUPLICATE KEY UPDATE settingValue = VALUES(settingValue)", user.getId(), key, value);
        user.getPreferences().put(key, value);
    }

    @Override
    public List<Message> getActiveMessages(CanteenUser user) {
        return getMessages(user, false);
    }

    @Override
    public List<Message> getBlockingMessages(CanteenUser user) {
        return getMessages(user, true);
    }

    private List<Message> getMessages(CanteenUser user, boolean blocking) {
        // Blocking and non-blocking messages are fetched as separate lists. Both keep only
        // messages valid now and not yet confirmed by this diner, newest validFrom first.
        return getJdbcTemplate().query("SELECT message_id, subject, text, validFrom" + UNCONFIRMED_MESSAGES + " AND blocking = ? ORDER BY validFrom DESC",
                (rs, row) -> {
                    Message message = new Message();
                    message.setId(rs.getInt("message_id"));
                    message.setSubject(rs.getString("subject"));
                    message.setText(rs.getString("text"));
                    message.setValidFrom(rs.getTimestamp("validFrom"));
                    return message;
                }, user.getId(), blocking);
    }

    @Override
    public int getUnreadedMessagesCount(CanteenUser user) {
        // Counts blocking and non-blocking messages alike, because no blocking filter is added.
        return getJdbcTemplate().queryForObject("SELECT COUNT(*)" + UNCONFIRMED_MESSAGES, Integer.class, user.getId());
    }

    @Override
    public void confirmMessage(CanteenUser user, int messageId) {
        // INSERT IGNORE turns a repeated confirmation into a no-op instead of an error.
        getJdbcTemplate().update("INSERT IGNORE INTO ic_message_confirm (message_id, stravnik_id, dateConfirmed) VALUES (?, ?, NOW())", messageId, user.getId());
    }

    @Override
    public Integer getUserIdWithEmailByUserName(String userName) {
        // Only a diner valid today with an email qualifies. A NULL email fails the <> test just as
        // an empty one does.
        List<Integer> ids = getJdbcTemplate().queryForList("SELECT s.Stravnik_Id FROM tstravnici s WHERE s.EvCislo = ? AND s.StravnikEmail <> ''"
                + VALID_TODAY, Integer.class, userName);
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    public String getPasswordResetToken(Integer userId) {
        // Only unexpired tokens are returned, newest first, so an older valid token is passed
        // over.
        List<String> tokens = getJdbcTemplate().queryForList("SELECT token FROM ic_passwordreset_request WHERE stravnik_id = ? AND validUntil > NOW() "
                + "ORDER BY dateCreated DESC", String.class, userId);
        return tokens.isEmpty() ? null : tokens.get(0);
    }

    @Override
    public Integer getUserByToken(String token) {
        // The token alone decides the diner, as long as it has not expired.
        List<Integer> ids = getJdbcTemplate().queryForList("SELECT stravnik_id FROM ic_passwordreset_request WHERE token = ? AND validUntil > NOW()",
                Integer.class, token);
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    public void invalidateTokens(CanteenUser user) {
        // Removes all of the diner's tokens, expired or not.
        getJdbcTemplate().update("DELETE FROM ic_passwordreset_request WHERE stravnik_id = ?", user.getId());
    }

    @Override
    public boolean hasUserMoneyTypeInMonth(Integer userId, Integer moneyTypeId, Integer ownerId, Integer year, Integer month) {
        // True when at least one payment with that type and owner falls in the given calendar year
        // and month.
        return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tplatby WHERE Stravnik_Id = ? AND DruhPlatby_Id = ? AND Vlastnik_Id = ? "
                + "AND YEAR(DatumPlatby) = ? AND MONTH(DatumPlatby) = ?", Integer.class, userId, moneyTypeId, ownerId, year, month) > 0;
    }

    @Override
    public boolean isUserInCafeteria(String userNameEvidenceNumber) {
        return getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM tstravnici s WHERE s.EvCislo = ? AND s.Cafeteria = 1" + VALID_TODAY,
                Integer.class, userNameEvidenceNumber) > 0;
    }

    @Override
    public boolean addMoneyToUser(Integer userId, BigDecimal value, Integer moneyTypeId, Integer ownerId) {
        // The same insert with no description and no creation time.
        return addMoneyToUser(userId, value, moneyTypeId, ownerId, null, null);
    }

    @Override
    public boolean addMoneyToUser(Integer userId, BigDecimal value, Integer moneyTypeId, Integer ownerId, String description, BigInteger creationDate) {
        // The payment date is always the database's current date. The method returns true when a
        // row was inserted.
        return getJdbcTemplate().update("INSERT INTO tplatby (Stravnik_Id, DruhPlatby_Id, Castka, DatumPlatby, Vlastnik_Id, Popis, CasVytvoreni) "
                + "VALUES (?, ?, ?, CURDATE(), ?, ?, ?)", userId, moneyTypeId, value, ownerId, description, creationDate) > 0;
    }
}

/*
 * Runs read-only queries on the canteen's code tables through the JdbcTemplate that JdbcDaoSupport
 * supplies, so a data source must be set before either method is called.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.auth.CanteenUser;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Reads the canteen's code tables.
 */
public class TablesDao extends JdbcDaoSupport {

    /**
     * Whether cancelling is blocked for the serving point and category; a row with 0 stands for
     * every serving point or every category.
     */
    public boolean isStatusBlocked(int vydejna, int kategorie) {
        // IN (0, ?) also matches wildcard rows: for vydejna 3 and kategorie 2, a blocked row with
        // vydejna_id 0 and kategorie_id 2 counts.
        Integer count = getJdbcTemplate().queryForObject(
                "SELECT COUNT(*) FROM ic_statusblock WHERE blokovano = 1 AND vydejna_id IN (0, ?) AND kategorie_id IN (0, ?)",
                Integer.class, vydejna, kategorie);
        return count != null && count > 0;
    }

    /** Rows id, cislo, nazev, popis, pismeno in the user's language. */
    public List<Map<String, Object>> getAlergens(CanteenUser user) {
        // The left join keeps allergens that have no translation in the user's language, and
        // IFNULL then falls back to the untranslated name and description.
        return getJdbcTemplate().queryForList("SELECT alergeny.id, cislo, IFNULL(alergeny_lang.text, alergeny.nazev) AS nazev, "
                + "IFNULL(alergeny_lang.popis, alergeny.popis) AS popis, pismeno FROM alergeny "
                + "LEFT JOIN alergeny_lang ON alergeny.id = alergeny_lang.id_alergen AND alergeny_lang.language = ? ORDER BY cislo, pismeno",
                user.getLocale().getLanguage());
    }
}

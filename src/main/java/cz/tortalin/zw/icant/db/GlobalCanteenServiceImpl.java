/*
 * Reads canteen data with SQL through the JdbcTemplate of JdbcDaoSupport: a user's payment and
 * order history, period meal counts merged with online orders, a course-type name and the
 * operating supplier's details; it also writes the application version. Each read catches every
 * failure, logs it and returns null or a fallback value instead of throwing, so callers must
 * handle those values. The history query embeds localized words from the injected message source.
 * The meal-count read turns a period into a date range with static helpers of
 * HistoryReportServiceImpl.
 */
package cz.tortalin.zw.icant.db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class GlobalCanteenServiceImpl extends JdbcDaoSupport implements GlobalCanteenService {

    private static final Log LOGGER = LogFactory.getLog(GlobalCanteenServiceImpl.class);

    /**
     * Translates the piece and released words that are embedded in the order descriptions of the
     * history.
     */
    @Autowired
    @Qualifier("localizationSource")
    ResourceBundleMessageSource messages;

    @Override
    public List<HistoryDto> getHistory(Integer userId, String locale, Date begin, Date end) {
        try {
            // Placeholder order follows the query: language twice for the payment-type and
            // payment-method joins, user and date range for payments, then language three times
            // for the course, dish and order-source joins, then user and date range for orders.
            Object[] args = {locale, locale, userId, begin, end, locale, locale, locale, userId, begin, end};
            // The locale string is used as a language code for the message bundle and, unchanged,
            // for every *_lang join.
            Locale loc = new Locale(locale);
            // Payment branch: price is the negated sum of the receipt-line prices when positive,
            // otherwise the payment amount, and receipt lines tied to an order are excluded. Order
            // branch: price is the negated cost of both price tiers, using the price list and
            // diner category valid on the order date; for example 2 pieces at 30 and 1 at 45 give
            // -(60 + 45) = -105. The merged rows are sorted ascending by date.
            String sql = "SELECT * FROM\n"
                    + "((SELECT tplatby.datumPlatby as datum, IF(prodcelkdph>0, -SUM(prodcelkdph), tplatby.castka) as cena, concat(if(nazev is null, '', nazev), ' | ', if(mnozstvi is null, '',CAST(-SUM(mnozstvi) AS CHAR)), if(mnozstvi is null, '', 'ks - '), IFNULL(tdruhplatby_lang.text, tdruhplatby.druhplatbyTxt),', ', IFNULL(tzpusobplatby_lang.text, ZpusobPlatbyTxt)) as popis FROM tplatby\n"
                    + "LEFT JOIN tdruhplatby ON tplatby.druhplatby_id = tdruhplatby.druhplatby_id\n"
                    + "LEFT JOIN tdruhplatby_lang ON tplatby.DruhPlatby_Id = tdruhplatby_lang.id_druhplatby and tdruhplatby_lang.language = ?\n"
                    + "LEFT JOIN tzpusobplatby ON tplatby.zpusobplatby_Id=tzpusobplatby.zpusobplatby_Id\n"
                    + "LEFT JOIN tzpusobplatby_lang ON tplatby.ZpusobPlatby_Id = tzpusobplatby_lang.id_zpusobplatby and tzpusobplatby_lang.language = ?\n"
                    + "LEFT JOIN tuctenky as tuc ON tplatby.uctenka_id = tuc.Uctenka_id\n"
                    + "left join poh on tuc.uctenka_id = poh.id_uctenka\n"
                    + "left join sklad as skl on poh.id_zbozi = skl.id\n"
                    + "WHERE tplatby.stravnik_Id= ? AND datumPlatby BETWEEN DATE(?) AND DATE(?) and poh.id_objednavka is null\n"
                    + "GROUP BY platba_id, id_zbozi, poh.id_uctenka, datum, poh.prodcelkdph, poh.mnozstvi, tdruhplatby_lang.text, tzpusobplatby_lang.text\n"
                    + "ORDER by datumPlatby DESC)\n"
                    + "UNION ALL\n"
                    + "(SELECT tobjednavky.datum as datum,\n"
                    + "(-(tcenik.cena1vcetnedph*tobjednavky.kusuC1 + tcenik.cena2vcetnedph*tobjednavky.kusuC2)) as cena,\n"
                    + "concat(IFNULL(tchody_lang.text, tchody.ChodTxt), ' - ', CAST(kusu AS CHAR), ' ks objednáno / ', CAST(vydanoKusu AS CHAR), ' " + messages.getMessage("ks", new Object[]{}, loc) + " " + messages.getMessage("released", new Object[]{}, loc) + "', '; Výdejna: ', vydejnaTxt, '; Zdroj: ', IFNULL(tzdrojeobj_lang.text, ZdrojObjTxt)) as popis\n"
                    + "FROM tobjednavky\n"
                    + "LEFT JOIN tstravnici ON tobjednavky.stravnik_id = tstravnici.stravnik_id AND ((tobjednavky.datum <= tstravnici.platnostdo) OR (tstravnici.platnostdo is null) OR (tstravnici.platnostdo = '0000-00-00')) AND (tobjednavky.datum >=tstravnici.platnostod)\n"
                    + "LEFT JOIN tchody ON tobjednavky.chod_Id=tchody.Chod_Id\n"
                    + "LEFT JOIN tchody_lang ON tchody.chod_id = tchody_lang.id_chod and tchody_lang.language = ?\n"
                    + "LEFT JOIN jidlo ON tobjednavky.chod_Id = jidlo.cid AND schvaleno=1 AND tobjednavky.datum = jidlo.datum AND tobjednavky.vydejna_id = jidlo.id_misto\n"
                    + "LEFT JOIN jidlo_lang ON jidlo.id = jidlo_lang.id_jidlo and jidlo_lang.language = ?\n"
                    + "LEFT JOIN tvydejny ON tobjednavky.vydejna_id = tvydejny.vydejna_id\n"
                    + "LEFT JOIN tzdrojeobj ON tobjednavky.ZdrojObj_Id = tzdrojeobj.ZdrojObj_Id\n"
                    + "LEFT JOIN tzdrojeobj_lang ON tobjednavky.ZdrojObj_Id = tzdrojeobj_lang.id_zdrojobj and tzdrojeobj_lang.language = ?\n"
                    + "LEFT JOIN tcenik ON tcenik.chod_id = tobjednavky.chod_id  AND tcenik.kategorie_id = tstravnici.kategorie_id\n"
                    + "WHERE tobjednavky.Stravnik_Id=?\n" +
                   "AND tobjednavky.datum BETWEEN DATE(?) AND DATE(?)\n" +
                   "AND kusu <> 0 AND tobjednavky.Platne >= 0\n" +
                   "AND ((tcenik.platnostcenyod <=  tobjednavky.datum) AND ((tcenik.platnostcenydo >= tobjednavky.datum) OR (tcenik.platnostcenydo IS NULL)))\n" +
                    "GROUP BY tobjednavky.objednavka_id, tchody_lang.text, jidlo_lang.text, jidlo.id, tzdrojeobj_lang.text, tcenik.Cena1VcetneDPH, tcenik.Cena2VcetneDPH\n"
                    + "ORDER BY tobjednavky.datum DESC)) as history\n"
                    + "ORDER BY datum;";
            List<Map<String, Object>> res = getJdbcTemplate().queryForList(sql, args);
            List<HistoryDto> result = new ArrayList<>();
            for (Map<String, Object> record : res) {
                // Rows whose description is null or empty are dropped, and the price passes
                // through a double into BigDecimal.
                if (!StringUtils.isEmpty((String) record.get("popis"))) {
                    HistoryDto history = new HistoryDto();
                    history.setDate((Date) record.get("datum"));
                    history.setDescription((String) record.get("popis"));
                    history.setPrice(BigDecimal.valueOf((double) record.get("cena")));
                    result.add(history);
                }
            }
            return result;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.warn("Chyba pri nacitani historie objednávek. Záznam pro dané období neexistuje záznam, nebo je jich více.");
            return null;
        } catch (Exception ex) {
            LOGGER.error("Chyba pri nacitani historie objednávek", ex);
            return null;
        }
    }

    @Override
    public PavPoctyObjDto getPavPoctyObj(Integer userId, String obdobi) {
        try {
            // queryForMap demands exactly one row, so a missing row lands in the warn branch and
            // several rows land in the general branch; both return null.
            String sql = "select id, O, S, V, DS, SV from pavpoctyobj where oscis = ? and obdobi = ?";
            Map<String, Object> res = getJdbcTemplate().queryForMap(sql, new Object[]{userId, obdobi});
            PavPoctyObjDto pavPoctyObj = null;
            if (!res.isEmpty()) {
                // id arrives as Long and is narrowed to int, while the count columns are read as
                // Integer.
                pavPoctyObj = new PavPoctyObjDto(((Long) res.get("id")).intValue(), userId, obdobi);
                pavPoctyObj.setObedy((Integer) res.get("O"));
                pavPoctyObj.setSnidane((Integer) res.get("S"));
                pavPoctyObj.setVecere((Integer) res.get("V"));
                pavPoctyObj.setDopSvaciny((Integer) res.get("DS"));
                pavPoctyObj.setOdpSvaciny((Integer) res.get("SV"));
            }

            // ------ nacteni online objednavek, rovnou z tobjednavek ---------
            if ( pavPoctyObj != null ) {
                Date startDate = HistoryReportServiceImpl.computeStartDateFromRange(obdobi);
                Date endDate = HistoryReportServiceImpl.computeEndDateFromRange(obdobi);
                // Each subquery sums kusu for one terminal symbol within the range. Rows with
                // platne 0 are added, rows with platne 1 are skipped, and all other values are
                // subtracted; for example 3 pieces with platne 0 and 1 piece with platne 2 give 3
                // - 1 = 2. FROM verze LIMIT 1 only supplies one row to hold the scalar subqueries,
                // so an empty verze table makes the method return null.
                String onlineSql = "select "
                        + "(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'O' and platne <> 1 and datum between ? AND ?) AS O,\n"
                        + "(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'S' and platne <> 1 and datum between ? AND ?) AS S,\n"
                        + "(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'V' and platne <> 1 and datum between ? AND ?) AS V,\n"
                        + "(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'DS' and platne <> 1 and datum between ? AND ?) AS DS,\n"
                        + "(select CAST(IFNULL(sum(kusu*IF(platne=0,1,-1)),0) AS SIGNED) from tobjednavky JOIN tchody ON tobjednavky.chod_id = tchody.chod_id where stravnik_id = ? and symbolterminalu = 'SV' and platne <> 1 and datum between ? AND ?) AS SV FROM verze LIMIT 1";
                    // User, start and end repeat five times, once for each subquery in the column
                    // order O, S, V, DS, SV.
                    res = getJdbcTemplate().queryForMap(onlineSql, new Object[]{userId, startDate, endDate, userId, startDate, endDate, userId, startDate, endDate, userId, startDate, endDate, userId, startDate, endDate});
                    if (!res.isEmpty()) {
                        // Online sums are added to the stored counts; if a stored count is null,
                        // the unboxing fails here and the method returns null through the error
                        // branch.
                        pavPoctyObj.setObedy(pavPoctyObj.getObedy() + ( (Long)res.get("O")).intValue() );
                        pavPoctyObj.setSnidane(pavPoctyObj.getSnidane() + ( (Long)res.get("S")).intValue() );
                        pavPoctyObj.setVecere(pavPoctyObj.getVecere() + ( (Long)res.get("V")).intValue() );
                        pavPoctyObj.setDopSvaciny(pavPoctyObj.getDopSvaciny() + ( (Long)res.get("DS")).intValue() );
                        pavPoctyObj.setOdpSvaciny(pavPoctyObj.getOdpSvaciny() + ( (Long)res.get("SV")).intValue() );
                    }
            }

            return pavPoctyObj;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.warn("Chyba pri nacitani počtů objednávek z PavPoctyObj. Záznam pro dané období neexistuje záznam, nebo je jich více.");
            return null;
        } catch (Exception ex) {
            LOGGER.error("Chyba pri nacitani počtů objednávek z PavPoctyObj", ex);
            return null;
        }
    }

    @Override
    public String getChodNameBySymbol(String symbol) {
        try {
            // A symbol with no course, or with several distinct type names, ends in a catch
            // branch; that case and a null name all yield the fallback label Nevyužito.
            String name = getJdbcTemplate().queryForObject("select DISTINCT TypChoduTxt from ttypychodu join tchody on ttypychodu.typchodu_id = tchody.typchodu where tchody.symbolterminalu = ?;", String.class, new Object[]{symbol});
            return name == null ? "Nevyužito" : name;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.warn("Chyba pri nacitani názvu typu chodu.");
            return "Nevyužito";
        } catch (Exception ex) {
            LOGGER.error("Chyba pri nacitani názvu typu chodu.", ex);
            return "Nevyužito";
        }
    }

    @Override
    public Jidelna getInfoOnJidelna() {
        // The placeholder is returned whenever the lookup fails, so this method never returns
        // null.
        Jidelna jidelna = new Jidelna("Nezname", "Nezname", "Nezname");
        try {
            // Only the supplier row with provozovna 1 is read; zero or several such rows leave the
            // placeholder in place.
            String sql = "SELECT * FROM dodavatel WHERE provozovna=1";
            Map<String, Object> res = getJdbcTemplate().queryForMap(sql);
            if (!res.isEmpty()) {
                jidelna = new Jidelna((String) res.get("nazev"), (String) res.get("ulice"), (String) res.get("obec"));
                jidelna.setUlice((String) res.get("ulice"));
                jidelna.setMesto((String) res.get("obec"));
                jidelna.setPsc((String) res.get("psc"));
                jidelna.setIco((String) res.get("ico"));
                jidelna.setDic((String) res.get("dico"));
                jidelna.setNazevBanky((String) res.get("nazev_banky"));
                // Produces "prefix-number", or only the number when no prefix is stored.
                jidelna.setCisloUctu((res.get("predcisli") == null ? "" : (String) res.get("predcisli") + "-") + (String) res.get("cislo_uctu"));
                jidelna.setKodBanky((String) res.get("kod_banky"));
                jidelna.setPracovnik((String) res.get("pracovnik"));
                jidelna.setTelefone((String) res.get("telefon"));
                jidelna.setMail((String) res.get("email"));
            }
            return jidelna;
        } catch (EmptyResultDataAccessException ex) {
            LOGGER.warn("Chyba pri nacitani jidelny. Záznam s provozovna = 1 neexistuje, nebo je jich více.");
            return jidelna;
        } catch (Exception ex) {
            LOGGER.error("Chyba pri nacitani jidelny", ex);
            return jidelna;
        }
    }

    @Override
    public void updateJidelnaVersion(String version) {
        // Keeps at most the first 10 characters, so 1.2.3-SNAPSHOT becomes 1.2.3-SNAP; a null
        // passes through as null.
        version = StringUtils.substring(version, 0, 10);
        // The update has no WHERE clause, so every verze row gets the value, and unlike the read
        // methods, errors reach the caller.
        String sql = "UPDATE verze set iCanteen = ?";
        getJdbcTemplate().update(sql, new Object[]{version});
    }

}

/*
 * Builds the approved menu of one day as a list of MenuDto, either for every serving place or for
 * a single one. Course and dish texts come in the requested language, falling back to the base
 * texts. A dish without text is described by its joined recipe names. When the injected
 * CanteenSetting enables soup splitting, the text before the first semicolon becomes a separate
 * soup item. Items keep the query order, by serving place and then by course order.
 */
package cz.tortalin.zw.icant.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MenuService extends JdbcDaoSupport {

	private static final String SOUP_SEPARATOR = ";";
	
	@Autowired
	CanteenSetting canteenSetting;

	public List<MenuDto> getMenuOnDay(String day, String locale, boolean disableViewLimitations) {
		// Passing null means no serving-place filter is applied.
		return getMenuOnDay(null, day, locale, disableViewLimitations);
	}

	public List<MenuDto> getMenuOnDay(Integer serveryId, String day, String locale, boolean disableViewLimitations) {
		List<MenuDto> menu = new ArrayList<>();
		String sql = "SELECT jidlo.id, cid, datum, IFNULL(tchody_lang.text, tchody.ChodTxt) as ChodTxti18, tchody.SymbolTerminalu, "
				+ "IFNULL(jidlo_lang.text, jidlo.str) as stri18, jidel_max, "
				+ "GROUP_CONCAT(tvydejny.VydejnaTxt SEPARATOR ', ') as vydejnyTxt, "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r0 AND datum = jidlo.datum) AS \"nazev_r0\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r1 AND datum = jidlo.datum) AS \"nazev_r1\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r2 AND datum = jidlo.datum) AS \"nazev_r2\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r3 AND datum = jidlo.datum) AS \"nazev_r3\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r4 AND datum = jidlo.datum) AS \"nazev_r4\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r5 AND datum = jidlo.datum) AS \"nazev_r5\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r6 AND datum = jidlo.datum) AS \"nazev_r6\", "
                + "(SELECT nazev FROM recepty WHERE recepty.id=jidlo.r7 AND datum = jidlo.datum) AS \"nazev_r7\""
				+ " FROM jidlo "
				+ "LEFT JOIN tchody ON cid=Chod_Id LEFT JOIN tchody_lang ON tchody.chod_id = tchody_lang.id_chod and tchody_lang.language = ? "
				+ "LEFT JOIN jidlo_lang ON jidlo.id = jidlo_lang.id_jidlo and jidlo_lang.language = ? "
				+ "LEFT join tvydejny ON jidlo.id_misto = tvydejny.vydejna_id "
				+ "WHERE schvaleno = 1 AND datum = ? ";
		// Unless limitations are disabled, only courses flagged for display are listed; this
		// clause has no placeholder, so the argument positions stay the same.
		if (!disableViewLimitations) {
			sql += "AND tchody.zobrazitchod = 1 ";
		}
		if (serveryId != null) {
			sql += "AND id_misto = ? ";
		}
		sql += "GROUP BY cid, datum, ChodTxti18, stri18, id ORDER BY id_misto, poradiChodu";

		// Arguments follow the placeholders in order: language twice for the translation joins,
		// then the day, then the serving place only when filtering by it.
		List args = new ArrayList();
		args.add(0, locale);
		args.add(1, locale);
		args.add(2, day);
		if (serveryId != null) {
			args.add(3, serveryId);
		}
		List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql, args.toArray());
		for (Map<String, Object> row : rows) {
			Long id = (Long) row.get("id");
            // if there is no menu text - take it from the recipe names
            String stri18 = (String) row.get("stri18");
            if ( StringUtils.isEmpty(stri18) ) {
                stri18 = "";
                // Joins the non-empty recipe names r0 to r7 with commas; for example, r0 Soup and
                // r2 Rice give Soup, Rice.
                for ( int i = 0 ; i < 8 ; i +=1 ) {
                    String recipe = (String) row.get("nazev_r" + i);
                    if (StringUtils.isNotEmpty(recipe)) {
                        stri18 = stri18.isEmpty() ? recipe : stri18 + ", " + recipe;
                    }
                }
            }
			String dish = (String) row.get("ChodTxti18");
			String servery = (String) row.get("vydejnyTxt");
			// For example, Beef soup, ; Goulash, dumplings, gives a soup item Beef soup and a main
			// item Goulash, dumplings. Only the first semicolon splits the text, and a soup that
			// is empty or equal by MenuDto equality to one already listed is not added again.
			if (canteenSetting.isSplitSoup()
					&& StringUtils.isNotEmpty(stri18) && stri18.contains(SOUP_SEPARATOR)) {
				// existuje polevka
				String soup = StringUtils.substringBefore(stri18.trim(), SOUP_SEPARATOR).trim(); // odstran vsechny mezery ze zacatku a konce
				soup = StringUtils.removeEnd(soup, ","); // z polevky odstran carku na konci
				MenuDto menuItem = new MenuDto(id, soup, "Polévka", servery);
				if (StringUtils.isNotEmpty(soup) && !menu.contains(menuItem)) {
					menu.add(menuItem);
				}
				stri18 = StringUtils.substringAfter(stri18, SOUP_SEPARATOR); // odstran polevku ze stringu
			}
			if (StringUtils.isNotEmpty(stri18)) {
				stri18 = StringUtils.removeEnd(stri18.trim(), ","); // z hlavniho jidla odstran carku na konci
			}
			// The main item is added even when its text is empty.
			MenuDto menuItem = new MenuDto(id, stri18, dish, servery);
			menu.add(menuItem);
		}
		return menu;
	}
}

/*
 * Recomputes how the pieces ordered by one diner on one date are split between the KusuC1 and
 * KusuC2 columns of their orders. rewritePrices loads each order with its price-list row and
 * category limit, then walks the rows keeping running allowances for the day and the current dish
 * type. It writes each order's split back by its id, so rows earlier in the ORDER BY use up the
 * price-1 allowance first.
 */
package cz.tortalin.zw.icant.functions;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class DonationFunction extends JdbcDaoSupport {
	@SuppressWarnings("unchecked")
	public boolean rewritePrices(int userID, Object date) {
		// Day is 1 to 31, so -1 makes the first row always take the new-day branch.
		int tmDat = -1;
		int tmTyp = -1;
		int mxKusuTyp = 0;
		int mxKusuDot = 0;
		int pocDot = 0;
		int pocDotTyp = 0;
		int kusu = 0;
		int resultKusuC1 = 0;
		int resultKusuC2 = 0;

		String sql = "SELECT TObj.objednavka_id, TObj.Kusu, TCen.dotchod, "
				+ " TS.stravnik_id, extract(day from datum) as Day,tkategorie.pocetdot, "
				+ " TCh.TypChodu, TCen.PocetKusuDo, TCh.ChodTxt, TObj.Kusu, TObj.KusuC1, "
				+ " TObj.KusuC2, TCen.Cena1VcetneDPH, SUM(IFNULL(TObj.KusuC1,0) * TCen.Cena1VcetneDPH) "
				+ "AS Celkem FROM tcenik AS TCen " + " LEFT JOIN tobjednavky AS TObj "
				+ " ON (TObj.Stravnik_Id = ?) AND (TCen.Chod_Id = TObj.Chod_Id) "
				+ "LEFT JOIN tstravnici AS TS ON (TS.Kategorie_Id = TCen.Kategorie_Id) AND (TCen.PocetKusu = 1)  "
				+ "and ((TCen.PlatnostCenyOd <= TObj.Datum) and   ((TCen.PlatnostCenyDo >= TObj.Datum) or (TCen.PlatnostCenyDo is null ))) "
				+ " and (TS.stravnik_id = ?) " + "LEFT JOIN tkategorie "
				+ " on TS.kategorie_id = tkategorie.kategorie_id "
				+ "LEFT JOIN tchody AS TCh ON (TCh.Chod_Id = TObj.Chod_Id) "
				+ "WHERE  (TObj.Datum = ?) "
				+ "AND TObj.Kusu > 0 "
				+ "AND TObj.platne >= 0 "
				+ "AND (((TObj.Datum <=TS.PlatnostDo) OR (TS.PlatnostDo IS NULL) OR (TS.PlatnostDo = '0000-00-00') ) "
				+ "AND (TObj.Datum >=TS.PlatnostOd))"
				+ "GROUP BY TObj.Datum, TS.Kategorie_Id, TCh.Chod_id,TS.Stravnik_Id, TObj.vydejna_id, TObj.objednavka_id, TCen.dotchod, TCen.PocetKusuDo, TCen.Cena1VcetneDPH "
				+ "ORDER BY TS.Stravnik_Id, TObj.Datum, TCh.PrioritaC12, TObj.objednavka_id, TCh.TypChodu";

		// userID fills both placeholders, for the orders join and the diner join; the date is
		// bound as its string form.
		List<Map<String, Object>> allRows = this.getJdbcTemplate().queryForList(sql, userID, userID, date.toString());
		int objednavka_id = 0;
		for (Map currentRow : allRows) {
			int dat = (Integer) currentRow.get("Day");
			int typ = (Integer) currentRow.get("TypChodu");
			kusu = (Integer) currentRow.get("Kusu");

			if (tmDat != dat) {
				mxKusuDot = Integer.parseInt(currentRow.get("pocetDot").toString());
				mxKusuTyp = Integer.parseInt(currentRow.get("pocetKusuDo").toString());
				pocDot = mxKusuDot;
				pocDotTyp = mxKusuTyp;
				tmTyp = typ;
				tmDat = dat;
			}

			// A new dish type refills only the per-type allowance, while the per-day allowance
			// keeps shrinking.
			if (tmTyp != typ) {
				pocDotTyp = Integer.parseInt(currentRow.get("pocetKusuDo").toString());
				tmTyp = typ;
			}

			// Split the ordered pieces between price 1 (KusuC1) and price 2 (KusuC2)
			// using the remaining per-day and per-type limits.
			if (((Boolean) currentRow.get("DotChod")) && (kusu <= pocDot)) {
				if ((pocDotTyp == 0) && (mxKusuTyp == 0)) {
					resultKusuC1 = 0;
					resultKusuC2 = kusu;
				} else {
					// Example: pocDotTyp 2, kusu 3 gives C1 2, C2 1, pocDotTyp 0, then pocDot
					// drops by 2.
					if (kusu <= pocDotTyp) {
						resultKusuC1 = kusu;
						resultKusuC2 = 0;
						pocDotTyp -= kusu;
					} else {
						if (kusu > pocDotTyp) {
							resultKusuC1 = pocDotTyp;
							resultKusuC2 = kusu - pocDotTyp;
							pocDotTyp = 0;
						}
					}
				}
				pocDot -= resultKusuC1;
			} else {
				// Example: pocDot 2, pocDotTyp 1, kusu 3 gives C1 1, C2 2, and the day allowance
				// goes to 0.
				if ((Boolean) currentRow.get("DotChod")) {
					if ((pocDot == 0) && (mxKusuDot == 0)) {
						resultKusuC1 = 0;
						resultKusuC2 = kusu;
					} else {
						if (pocDotTyp > pocDot) {
							resultKusuC1 = pocDot;
							resultKusuC2 = kusu - pocDot;
						} else {
							resultKusuC1 = pocDotTyp;
							resultKusuC2 = kusu - pocDotTyp;
						}
						pocDot = 0;
					}
				} else {
					// Dishes without DotChod never get price 1.
					resultKusuC1 = 0;
					resultKusuC2 = kusu;
				}
			}

			objednavka_id = Integer.parseInt(currentRow.get("objednavka_id").toString());
			// Each row is updated on its own by order id, inside the loop.
			this.getJdbcTemplate().execute(
					"UPDATE tobjednavky SET KusuC1 = " + resultKusuC1 + ", KusuC2 = " + resultKusuC2
							+ " WHERE objednavka_id =" + objednavka_id);
		}

		return true;
	}
}

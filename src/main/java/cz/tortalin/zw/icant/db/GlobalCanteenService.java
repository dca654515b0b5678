/*
 * Declares canteen-wide reads and writes and a diner's history. UserAccountSession passes
 * getHistory a period's first and last day and a language code.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;
import java.util.List;

/**
 * Canteen-wide data and a diner's history.
 */
public interface GlobalCanteenService {

    List<HistoryDto> getHistory(Integer userId, String locale, Date begin, Date end);

    PavPoctyObjDto getPavPoctyObj(Integer userId, String obdobi);

    String getChodNameBySymbol(String symbol);

    Jidelna getInfoOnJidelna();

    void updateJidelnaVersion(String version);
}

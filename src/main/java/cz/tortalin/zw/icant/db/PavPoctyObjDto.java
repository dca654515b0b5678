/*
 * Carries five course counts for one diner in one period. The id, user and period are fixed by the
 * constructor, while each count is set afterwards and reads null until its setter runs.
 */
package cz.tortalin.zw.icant.db;

/**
 * Order counts of a diner in a period, by course symbol.
 */
public class PavPoctyObjDto {

    private final int id;
    private final Integer userId;
    private final String obdobi;
    /**
     * The counts are boxed, so a count that was never set reads as null rather than zero.
     */
    private Integer obedy;
    private Integer snidane;
    private Integer vecere;
    private Integer dopSvaciny;
    private Integer odpSvaciny;

    public PavPoctyObjDto(int id, Integer userId, String obdobi) {
        this.id = id;
        this.userId = userId;
        this.obdobi = obdobi;
    }

    public int getId() { return id; }
    public Integer getUserId() { return userId; }
    public String getObdobi() { return obdobi; }
    public Integer getObedy() { return obedy; }
    public void setObedy(Integer obedy) { this.obedy = obedy; }
    public Integer getSnidane() { return snidane; }
    public void setSnidane(Integer snidane) { this.snidane = snidane; }
    public Integer getVecere() { return vecere; }
    public void setVecere(Integer vecere) { this.vecere = vecere; }
    public Integer getDopSvaciny() { return dopSvaciny; }
    public void setDopSvaciny(Integer dopSvaciny) { this.dopSvaciny = dopSvaciny; }
    public Integer getOdpSvaciny() { return odpSvaciny; }
    public void setOdpSvaciny(Integer odpSvaciny) { this.odpSvaciny = odpSvaciny; }
}

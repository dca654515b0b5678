/*
 * Extends OrderLimit. The first six constructor arguments pass to OrderLimit unchanged. The rest
 * add display times for ordering, cancelling and serving, the exchange window, a serving end time
 * and a piece maximum. All of these are fixed at construction. Only the hromadny flag can change
 * later.
 */
package cz.tortalin.zw.icant.db;

import java.sql.Time;
import java.util.Date;

import universalrouter.comm.OrderLimit;

/**
 * Order and cancel limits of a course's template, with the times shown to the diner.
 */
public class CanteenLimit extends OrderLimit {

    private final Date objednatDoDisplay;
    private final Date zrusitDoDisplay;
    private final Date vydejOdDisplay;
    private final Date vydejDoDisplay;
    private final Date burzaOd;
    private final Date burzaDo;
    /**
     * A time of day only, held as java.sql.Time, unlike the full Date display values.
     */
    private final Time vydejDo;
    /**
     * An Integer, so null is possible and differs from zero.
     */
    private final Integer maxKusu;
    /**
     * The constructor does not set this flag, so it stays false until setHromadny is called.
     */
    private boolean hromadny;

    public CanteenLimit(Integer daysObjednat, Integer daysZrusit, Date limitObjednat, Date limitZrusit,
            boolean absoluteLimitObjednat, boolean absoluteLimitZrusit, Date objednatDoDisplay, Date zrusitDoDisplay,
            Date vydejOdDisplay, Date vydejDoDisplay, Date burzaOd, Date burzaDo, Time vydejDo, Integer maxKusu) {
        super(daysObjednat, daysZrusit, limitObjednat, limitZrusit, absoluteLimitObjednat, absoluteLimitZrusit);
        this.objednatDoDisplay = objednatDoDisplay;
        this.zrusitDoDisplay = zrusitDoDisplay;
        this.vydejOdDisplay = vydejOdDisplay;
        this.vydejDoDisplay = vydejDoDisplay;
        this.burzaOd = burzaOd;
        this.burzaDo = burzaDo;
        this.vydejDo = vydejDo;
        this.maxKusu = maxKusu;
    }

    public boolean isHromadny() { return hromadny; }
    public void setHromadny(boolean hromadny) { this.hromadny = hromadny; }
    public Date getObjednatDoDisplay() { return objednatDoDisplay; }
    public Date getZrusitDoDisplay() { return zrusitDoDisplay; }
    public Date getVydejOdDisplay() { return vydejOdDisplay; }
    public Date getVydejDoDisplay() { return vydejDoDisplay; }
    public Date getBurzaOd() { return burzaOd; }
    public Date getBurzaDo() { return burzaDo; }
    public Time getVydejDo() { return vydejDo; }
    public Integer getMaxKusu() { return maxKusu; }
}

/*
 * A plain mutable holder of eight boolean switches, each false until its setter is called.
 */
package cz.tortalin.zw.icant.db;

/**
 * The canteen's flags, set from application.properties.
 */
public class CanteenSetting {

    private boolean splitSoup;
    /**
     * UserDaoImpl passes this flag to GetKonto when loading a diner, so it changes the balance
     * every loaded diner shows.
     */
    private boolean useDonation;
    private boolean spotrebaAvailable;
    private boolean usePlatne;
    private boolean weekends;
    private boolean showWeekends;
    private boolean showLastOrderOnline;
    private boolean showLastOrderOffline;

    /**
     * Each flag has a bean getter and setter, so a property binder can fill it by name.
     */
    public boolean isSplitSoup() { return splitSoup; }
    public void setSplitSoup(boolean splitSoup) { this.splitSoup = splitSoup; }
    public boolean isUseDonation() { return useDonation; }
    public void setUseDonation(boolean useDonation) { this.useDonation = useDonation; }
    public boolean isSpotrebaAvailable() { return spotrebaAvailable; }
    public void setSpotrebaAvailable(boolean spotrebaAvailable) { this.spotrebaAvailable = spotrebaAvailable; }
    public boolean isUsePlatne() { return usePlatne; }
    public void setUsePlatne(boolean usePlatne) { this.usePlatne = usePlatne; }
    public boolean isWeekends() { return weekends; }
    public void setWeekends(boolean weekends) { this.weekends = weekends; }
    public boolean isShowWeekends() { return showWeekends; }
    public void setShowWeekends(boolean showWeekends) { this.showWeekends = showWeekends; }
    public boolean isShowLastOrderOnline() { return showLastOrderOnline; }
    public void setShowLastOrderOnline(boolean showLastOrderOnline) { this.showLastOrderOnline = showLastOrderOnline; }
    public boolean isShowLastOrderOffline() { return showLastOrderOffline; }
    public void setShowLastOrderOffline(boolean showLastOrderOffline) { this.showLastOrderOffline = showLastOrderOffline; }
}

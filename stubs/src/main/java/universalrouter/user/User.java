/*
 * Keeps the user's data in plain fields with getters and setters that do no checks. Preferences
 * start as an empty HashMap, the time stamp as the moment of construction, the locale as the JVM
 * default, and both inkaso bounds as zero. Every other field keeps its Java default.
 */
package universalrouter.user;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Replacement of the maker's library class universalrouter.user.User, written from its callers in
 * this project: a plain bean of the diner's data. Only the members the project calls are here.
 */
public class User {

    private int id;
    private String name;
    private String firstName;
    private String lastName;
    private String password;
    private String passwordcurrent;
    private String passwordsecond;
    private Map<String, Object> preferences = new HashMap<>();
    private int specialniPravidlo;
    private boolean onlyOneMessPerMeal;
    private double zustatekKreditu;
    private double mesicniSpotreba;
    private boolean kontrolovatKredit;
    private double maxKredit;
    private int velikostPorce;
    private boolean fixVydejna;
    private boolean hromadny;
    private int vydejna;
    private String vydejnaName;
    private int kategorie;
    private Integer vlastnostChodu;
    private Date timeStamp = new Date();
    private Locale locale = Locale.getDefault();
    private String mobil;
    private String email;
    private boolean inkaso;
    private BigDecimal inkasoMin = BigDecimal.ZERO;
    private BigDecimal inkasoMax = BigDecimal.ZERO;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPasswordcurrent() { return passwordcurrent; }
    public void setPasswordcurrent(String passwordcurrent) { this.passwordcurrent = passwordcurrent; }
    public String getPasswordsecond() { return passwordsecond; }
    public void setPasswordsecond(String passwordsecond) { this.passwordsecond = passwordsecond; }
    public Map<String, Object> getPreferences() { return preferences; }
    public void setPreferences(Map<String, Object> preferences) { this.preferences = preferences; }
    public int getSpecialniPravidlo() { return specialniPravidlo; }
    public void setSpecialniPravidlo(int specialniPravidlo) { this.specialniPravidlo = specialniPravidlo; }
    public boolean isOnlyOneMessPerMeal() { return onlyOneMessPerMeal; }
    public void setOnlyOneMessPerMeal(boolean onlyOneMessPerMeal) { this.onlyOneMessPerMeal = onlyOneMessPerMeal; }
    public double getZustatekKreditu() { return zustatekKreditu; }
    public void setZustatekKreditu(double zustatekKreditu) { this.zustatekKreditu = zustatekKreditu; }
    public double getMesicniSpotreba() { return mesicniSpotreba; }
    public void setMesicniSpotreba(double mesicniSpotreba) { this.mesicniSpotreba = mesicniSpotreba; }
    public boolean isKontrolovatKredit() { return kontrolovatKredit; }
    public void setKontrolovatKredit(boolean kontrolovatKredit) { this.kontrolovatKredit = kontrolovatKredit; }
    public double getMaxKredit() { return maxKredit; }
    public void setMaxKredit(double maxKredit) { this.maxKredit = maxKredit; }
    public int getVelikostPorce() { return velikostPorce; }
    public void setVelikostPorce(int velikostPorce) { this.velikostPorce = velikostPorce; }
    public boolean isFixVydejna() { return fixVydejna; }
    public void setFixVydejna(boolean fixVydejna) { this.fixVydejna = fixVydejna; }
    public boolean isHromadny() { return hromadny; }
    public void setHromadny(boolean hromadny) { this.hromadny = hromadny; }
    public int getVydejna() { return vydejna; }
    public void setVydejna(int vydejna) { this.vydejna = vydejna; }
    public String getVydejnaName() { return vydejnaName; }
    public void setVydejnaName(String vydejnaName) { this.vydejnaName = vydejnaName; }
    public int getKategorie() { return kategorie; }
    public void setKategorie(int kategorie) { this.kategorie = kategorie; }
    public Integer getVlastnostChodu() { return vlastnostChodu; }
    public void setVlastnostChodu(Integer vlastnostChodu) { this.vlastnostChodu = vlastnostChodu; }
    public Date getTimeStamp() { return timeStamp; }
    public void setTimeStamp(Date timeStamp) { this.timeStamp = timeStamp; }
    public Locale getLocale() { return locale; }
    public void setLocale(Locale locale) { this.locale = locale; }
    public String getMobil() { return mobil; }
    public void setMobil(String mobil) { this.mobil = mobil; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public boolean isInkaso() { return inkaso; }
    public void setInkaso(boolean inkaso) { this.inkaso = inkaso; }
    public BigDecimal getInkasoMin() { return inkasoMin; }
    public void setInkasoMin(BigDecimal inkasoMin) { this.inkasoMin = inkasoMin; }
    public BigDecimal getInkasoMax() { return inkasoMax; }
    public void setInkasoMax(BigDecimal inkasoMax) { this.inkasoMax = inkasoMax; }
}

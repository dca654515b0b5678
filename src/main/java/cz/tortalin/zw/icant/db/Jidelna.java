/*
 * A mutable bean of the canteen's details, returned by GlobalCanteenService.getInfoOnJidelna.
 * Name, street and town come through the constructor. The other fields are set only through
 * setters and stay null until then.
 */
package cz.tortalin.zw.icant.db;

/**
 * The canteen's details.
 */
public class Jidelna {

    /**
     * There is no setter, so the name is fixed once the object is built.
     */
    private String nazev;
    private String ulice;
    private String mesto;
    private String psc;
    private String ico;
    private String dic;
    private String nazevBanky;
    private String cisloUctu;
    private String kodBanky;
    private String pracovnik;
    private String telefone;
    private String mail;

    /**
     * Only three fields are set here, so code reading the others must allow null.
     */
    public Jidelna(String nazev, String ulice, String mesto) {
        this.nazev = nazev;
        this.ulice = ulice;
        this.mesto = mesto;
    }

    public String getNazev() { return nazev; }
    public String getUlice() { return ulice; }
    /**
     * Street and town can still be replaced after construction, unlike the name.
     */
    public void setUlice(String ulice) { this.ulice = ulice; }
    public String getMesto() { return mesto; }
    public void setMesto(String mesto) { this.mesto = mesto; }
    public String getPsc() { return psc; }
    public void setPsc(String psc) { this.psc = psc; }
    public String getIco() { return ico; }
    public void setIco(String ico) { this.ico = ico; }
    public String getDic() { return dic; }
    public void setDic(String dic) { this.dic = dic; }
    public String getNazevBanky() { return nazevBanky; }
    public void setNazevBanky(String nazevBanky) { this.nazevBanky = nazevBanky; }
    public String getCisloUctu() { return cisloUctu; }
    public void setCisloUctu(String cisloUctu) { this.cisloUctu = cisloUctu; }
    public String getKodBanky() { return kodBanky; }
    public void setKodBanky(String kodBanky) { this.kodBanky = kodBanky; }
    public String getPracovnik() { return pracovnik; }
    public void setPracovnik(String pracovnik) { this.pracovnik = pracovnik; }
    public String getTelefone() { return telefone; }
    public void setTelefone(String telefone) { this.telefone = telefone; }
    public String getMail() { return mail; }
    public void setMail(String mail) { this.mail = mail; }
}

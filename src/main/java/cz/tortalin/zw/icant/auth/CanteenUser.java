/*
 * Extends the shared user with canteen-specific state: unread message count, last login,
 * per-allergen flags and how they are shown, notification switches, credit amount, variable symbol
 * and personal number. getShowAlergens reads the "showAlergen" preference once and caches it, and
 * getAlergenClass combines that mode with the allergen map to pick a CSS class. setAlergens must
 * run before hasUserAlergen or getAlergenClass, and loadNotifications only sees what the inherited
 * preferences hold when it is called.
 */
package cz.tortalin.zw.icant.auth;

import cz.tortalin.zw.icant.db.Alergen;
import cz.tortalin.zw.icant.mailing.MailingTemplate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import universalrouter.user.User;

public class CanteenUser extends User {

	/**
	 * Code compared against getSpecialniPravidlo() in isSpecJenDvaDruhy; the other rule checks
	 * compare against literal codes.
	 */
	private static final int SPEC_JEN_DVA_DRUHY = 91;

	/**
	 * Each constant's key is the name of the matching MailingTemplate, and that key is used both
	 * to look up the user's preference and as the key in the notifications map.
	 */
	public enum Notification {
		NO_ORDER(MailingTemplate.NO_ORDERS.getTemplateName()),
		KREDIT_SEND(MailingTemplate.KREDIT_SEND.getTemplateName()),
		HISTORY_REPORT(MailingTemplate.HISTORY_REPORT.getTemplateName());

        private final String key;

        Notification(String key) {
            this.key = key;
        }

		public String getKey() {
			return key;
		}
	}

	private int unreadedMessages;
    private Date lastLoginTime;

	/**
	 * Null means the preference has not been read yet; getShowAlergens fills it on first call and
	 * setShowAlergens overrides it.
	 */
	private Integer showAlergens = null;
	/**
	 * Entries whose value is true count as the user's allergens in hasUserAlergen and are
	 * highlighted by getAlergenClass.
	 */
	private Map<Alergen, Boolean> alergens;

	private Map<String, Boolean> notifications = new HashMap<>();

	private BigDecimal kreditSend;

	private String variableSymbol;

	private String personalNumber;

	/**
	 * Given only at construction and has no setter.
	 */
	private long random;

    public CanteenUser(int userId, long random) {
		setId(userId);
		this.random = random;
	}

	public long getRandom() {
		return random;
	}

	public int getUnreadedMessages() {
		return unreadedMessages;
	}

	public void setUnreadedMessages(final int unreadedMessages) {
		this.unreadedMessages = unreadedMessages;
	}

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /**
     * True only if some entry's Alergen id equals the given id and its value is true; for example
     * {id 3 = false} with id 3 gives false. Matching uses Integer.equals, so a null id matches no
     * entry with a non-null id.
     */
    public boolean hasUserAlergen(Integer id) {

		return alergens.entrySet().stream()
			.filter(entry -> entry.getKey().getId().equals(id))
			.filter(alergenBooleanEntry -> alergenBooleanEntry.getValue())
			.count() > 0;
	}

	public Map<Alergen, Boolean> getAlergens() {
		return alergens;
	}

	public void setAlergens(final Map<Alergen, Boolean> alergens) {
		this.alergens = alergens;
	}

	/**
	 * Parsed once and cached, so later preference changes are not seen unless setShowAlergens is
	 * called. The stored value is cast to String, so a non-String value throws ClassCastException
	 * and non-numeric text throws NumberFormatException, leaving the field null so the next call
	 * tries again.
	 */
	public int getShowAlergens() {
		if (showAlergens == null) {
			if (getPreferences().containsKey("showAlergen")) {
				showAlergens = Integer.parseInt((String) getPreferences().get("showAlergen"));
			} else {
				showAlergens = 2;
			}
		}
		return showAlergens;
	}

	public void setShowAlergens(final int showAlergens) {
		this.showAlergens = showAlergens;
	}

	/**
	 * Each isSpec check compares the rule code with one fixed number, so at most one of them is
	 * true for a given user.
	 */
	public boolean isSpecNemoznostOdhlasek() {
		return 9 == getSpecialniPravidlo();
	}

	public boolean isSpecJenJednoJidloAll() {
		return 2 == getSpecialniPravidlo();
	}

	public boolean isSpecCelyDen() {
		return 8 == getSpecialniPravidlo();
	}

	public boolean isSpecJenJednoJidloDenne() {
		return 1 == getSpecialniPravidlo();
	}

	public boolean isSpecPevneObjednavky() {
		return 7 == getSpecialniPravidlo();
	}

	public boolean isSpecJenDvaDruhy() {
		return SPEC_JEN_DVA_DRUHY == getSpecialniPravidlo();
	}

	/**
	 * Widens the inherited rule: true if the parent says so or the user has either of these two
	 * special rules.
	 */
	@Override
	public boolean isOnlyOneMessPerMeal() {
		return super.isOnlyOneMessPerMeal() || isSpecJenDvaDruhy() || isSpecNemoznostOdhlasek();
	}

	/**
	 * @return css class value for circle indicating allergen true/false.
	 */
	public String getAlergenClass(final int id, final String pismeno) {

		// The lookup finds a stored entry only if Alergen's equals and hashCode treat this probe,
		// built from id and pismeno with a null first argument, as equal to the stored key;
		// otherwise it falls back to false.
		Alergen alergen = new Alergen(null, id, pismeno);
		Boolean highlight = alergens.getOrDefault(alergen, false);

		// Mode 1 hides every circle; 2 and any unknown mode show grey; 3 marks flagged allergens
		// "important" and others grey; 4 greys flagged ones and hides the rest; 5 marks flagged
		// "important" and hides the rest. Example: mode 4 with an unflagged allergen returns
		// "none".
		switch (getShowAlergens()) {
			case 1:
				return "none";
			case 2:
				return "textGrey";
			case 3:
				if (highlight) {
					return "important";
				} else {
					return "textGrey";
				}
			case 4:
				if (highlight) {
					return "textGrey";
				} else {
					return "none";
				}
			case 5:
				if (highlight) {
					return "important";
				} else {
					return "none";
				}
			default:
				return "textGrey";
		}
	}

	/**
	 * Vraci info o uzivateli stravniku pro logovani.
	 */
	public String getInfoForDebug(){
		// Plain concatenation, so any missing value is printed as "null".
		return " strID:"+getId() + " | Stravnik:"+getLastName() + " " + getFirstName() + " Kredit:"
				+getZustatekKreditu()+" Vydejna:"+getVydejnaName() + " " +getTimeStamp();
	}

	/**
	 * Copies only keys present in the preferences; each value goes through toString and
	 * Boolean.valueOf, so any text other than "true" (ignoring case) becomes false. Absent keys
	 * leave existing map entries untouched.
	 */
	public void loadNotifications() {
		if(getPreferences().containsKey(Notification.NO_ORDER.getKey())) {
			notifications.put(Notification.NO_ORDER.getKey(), Boolean.valueOf(getPreferences().get(Notification.NO_ORDER.getKey()).toString()));
		}
		if(getPreferences().containsKey(Notification.KREDIT_SEND.getKey())) {
			notifications.put(Notification.KREDIT_SEND.getKey(), Boolean.valueOf(getPreferences().get(Notification.KREDIT_SEND.getKey()).toString()));
		}
		if(getPreferences().containsKey(Notification.HISTORY_REPORT.getKey())) {
			notifications.put(Notification.HISTORY_REPORT.getKey(), Boolean.valueOf(getPreferences().get(Notification.HISTORY_REPORT.getKey()).toString()));
		}
	}

	/**
	 * Returns the field itself, so changes made by callers affect this user.
	 */
	public Map<String, Boolean> getNotifications() {
		return notifications;
	}

	public BigDecimal getKreditSend() {
		return kreditSend;
	}

	public void setKreditSend(BigDecimal kreditSend) {
		this.kreditSend = kreditSend;
	}

	public String getVariableSymbol() {
		return variableSymbol;
	}

	public void setVariableSymbol(String variableSymbol) {
		this.variableSymbol = variableSymbol;
	}

	public String getPersonalNumber() {
		return personalNumber;
	}

	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}
}

/*
 * Reads and writes the canteen's mail tables through Spring's JdbcTemplate. It finds recipients
 * for each notification kind and keeps the queue of send requests in ic_sendmail_request. Requests
 * are inserted with result 0 and no dateSent. They are then read back as pending by
 * getMailContentForTemplateMailSend or getUsersForTemplateMailSend, and closed by the
 * markMailAsSent methods, which set result and dateSent. Most recipient queries filter users
 * through MAILING_USERS_BASE_CONDITION, and the opt-in queries also require an ic_userpreferences
 * row for the template whose value is 'true'.
 */
package cz.tortalin.zw.icant.mailing;

import cz.tortalin.zw.icant.db.CanteenSetting;
import cz.tortalin.zw.icant.db.TablesDao;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class BaseMailingDao extends JdbcDaoSupport implements MailingDao {

	/** User has a valid e-mail address and is currently valid */
	private static final String MAILING_USERS_BASE_CONDITION = "StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._-]*@[a-zA-Z0-9][a-zA-Z0-9._-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "
			+ "AND tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >= CURDATE()) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00'))";

	/**
	 * Read for isUseDonation, which every low-credit statement passes as the second argument of
	 * the database function GetKonto.
	 */
	@Autowired
	private CanteenSetting globalSetting;
	
	@Autowired
	private TablesDao tablesDao;

	@Override
	public List<PrivateMailMessage> getMailContentForTemplateMailSend(MailingTemplate template) {
		// Pending means no dateSent, result still 0 and dateRequestSend already past. The inner
		// join with ic_sendmail_content drops requests inserted without a content_id. Grouping by
		// user and e-mail gives one row per recipient, so when a user has several pending requests
		// only one of them comes back per call.
		String sql = "select request_id, StravnikEmail, subject, content from "
				+ "ic_sendmail_request JOIN ic_sendmail_content ON ic_sendmail_request.content_id = ic_sendmail_content.content_id "
				+ "JOIN tstravnici ON ic_sendmail_request.stravnik_id = tstravnici.stravnik_Id "
				+ "WHERE " + MAILING_USERS_BASE_CONDITION + " AND dateSent is NULL "
				+ "AND result = 0 AND template_id = ? AND dateRequestSend < NOW() GROUP BY tstravnici.stravnik_id, StravnikEmail";
		List<Map<String, Object>> results = getJdbcTemplate().queryForList(sql, new Object[] { template.getTemplateId() });
		List<PrivateMailMessage> messages = new ArrayList<>();
		if (!results.isEmpty()) {
			for (Map<String, Object> result : results) {
				// The stored content goes under the key messageData, and request_id becomes the
				// message id so markMailAsSent(long, int) can later close that exact request.
				Map<String, Object> mailBody = new HashMap<>();
				mailBody.put("messageData", result.get("content"));
				String subject = (String)result.get("subject");
				String receiver = (String)result.get("StravnikEmail");
				PrivateMailMessage privateMailMessage = new PrivateMailMessage(subject, mailBody, receiver);
				privateMailMessage.setTemplate(template.getTemplateName());
				privateMailMessage.setMessageId(Long.valueOf((Integer)result.get("request_id")));
				messages.add(privateMailMessage);
			}
		}
		return messages;
	}
	
	@Override
	public String getUserMailById(Integer userId) {
		// queryForObject expects exactly one row, so a user who is not found or fails the base
		// condition makes JdbcTemplate throw rather than return null.
		String sql = "select StravnikEmail \n" + 
				"from tstravnicistat \n" + 
				"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id WHERE " + MAILING_USERS_BASE_CONDITION
				+ " AND tstravnici.stravnici_id = ? GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
		return getJdbcTemplate().queryForObject(sql, String.class, userId);
	}

	@Override
	public List<Integer> getUsersForHistoryReport() {
		// The preference key is the enum's toString, that is its templateName. The WHERE test on
		// settingKey and settingValue drops users without such a row despite the LEFT JOIN.
		// Returns stravnici_id values, not e-mails.
		String sql = "select tstravnici.stravnici_id \n" + 
				"from tstravnicistat \n" + 
				"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
				"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " + 
				"WHERE " + MAILING_USERS_BASE_CONDITION 
				+ " AND settingKey='" + MailingTemplate.HISTORY_REPORT 
				+ "' AND settingValue='true'"
				+ " GROUP BY tstravnicistat.stravnik_id";		
		return getJdbcTemplate().queryForList(sql, Integer.class);
	}

	@Override
	public List<String> getUsersKreditLessThanAmount() {
		int vydejna = 0;
		int kategorie = 0;
		// Both arguments are passed as 0. While the status is blocked, nothing is queried or
		// updated and an empty list is returned.
		if (getTablesDao().isStatusBlocked(vydejna, kategorie)) {
			return new ArrayList<>();
		}
		// Step one re-arms users whose GetKonto balance has reached kreditSend again by clearing
		// lastKredit, so a later drop notifies them anew.
		String sqlUpdate = "update tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " + 
				"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " + 
				"SET lastKredit = null WHERE " + MAILING_USERS_BASE_CONDITION
				+ " AND settingKey='" + MailingTemplate.KREDIT_SEND
				+ "' AND settingValue='true'" 
				+ " AND tstravnicistat.kreditSend <= GetKonto(tstravnicistat.stravnik_id, ?)"; 
		getJdbcTemplate().update(sqlUpdate, globalSetting.isUseDonation());
		// Step two selects opted-in users below their kreditSend threshold whose lastKredit is
		// still null. For example, with kreditSend 100, a balance of 80 is selected and a balance
		// of 120 is not.
		String sql = "select StravnikEmail \n" + 
				"from tstravnicistat \n" + 
				"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " + 
				"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " +
				"WHERE " + MAILING_USERS_BASE_CONDITION
				+ " AND settingKey='" + MailingTemplate.KREDIT_SEND
				+ "' AND settingValue='true'" 
				+ " AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?)"
				+ " AND tstravnicistat.lastKredit IS NULL GROUP BY tstravnicistat.stravnik_id, StravnikEmail";		
		List<String> emails = getJdbcTemplate().queryForList(sql, String.class, globalSetting.isUseDonation());
		// Step three stamps lastKredit for users under the threshold, so later selects skip them
		// until step one clears it. It must run after the select, or the list read above would be
		// empty.
		sqlUpdate = "update tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " + 
				"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " + 
				"SET lastKredit = NOW() WHERE " + MAILING_USERS_BASE_CONDITION
				+ " AND settingKey='" + MailingTemplate.KREDIT_SEND
				+ "' AND settingValue='true'" 
				+ " AND tstravnicistat.kreditSend > GetKonto(tstravnicistat.stravnik_id, ?)"
				+ "AND (tstravnicistat.lastKredit IS NULL "
				+ "OR tstravnicistat.lastKredit < DATE_ADD(tstravnicistat.lastKredit, INTERVAL 1 MONTH))";
		getJdbcTemplate().update(sqlUpdate, globalSetting.isUseDonation());
		return emails;
	}
	
	@Override
	public List<Integer> getUsersForPasswordSend() {
		return getUsersForTemplateMailSend(MailingTemplate.PASSWORD_SEND.getTemplateId());
	}
	
	@Override
	public List<Integer> getUsersForPasswordRecoverySend() {
		return getUsersForTemplateMailSend(MailingTemplate.PASSWORD_RECOVERY_SEND.getTemplateId());
	}
	
	@Override
	public List<Integer> getUsersForTemplateMailSend(Integer templateId) {
		// Unlike getMailContentForTemplateMailSend, this needs no content row, so requests
		// inserted without a content_id are found as well.
		String sql = "select tstravnici.stravnici_id \n" + 
				"from tstravnicistat \n" + 
				"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id " +
				"LEFT JOIN ic_sendmail_request ON tstravnicistat.stravnik_id = ic_sendmail_request.stravnik_id " + 
				"WHERE " + MAILING_USERS_BASE_CONDITION + " AND dateSent is NULL "
				+ "AND result = 0 AND template_id = ? AND dateRequestSend < NOW() GROUP BY tstravnicistat.stravnik_id";		
		return getJdbcTemplate().queryForList(sql, Integer.class, new Object[]{templateId});
	}
	
	@Override
	public boolean markMailAsSentSuccess(int stravnikId, int templateId) {
		// Closes every request of this user for the template, pending or not, with result 1.
		// Returns true when at least one row changed.
		return getJdbcTemplate().update("UPDATE ic_sendmail_request SET result = 1, dateSent = NOW() WHERE stravnik_id = ? AND template_id = ?", 
				new Object[] {stravnikId, templateId}) > 0;
	}
	
	@Override
	public boolean markMailAsSent(long requestId, int result) {
		// Closes a single request by its id with the given result code. Returns false when no row
		// has that id.
		return getJdbcTemplate().update("UPDATE ic_sendmail_request SET result = ?, dateSent = NOW() WHERE request_id = ?", 
				new Object[] {result, requestId}) > 0;
	}
	
	@Override
	public boolean markMailAsSentSuccess(long requestId) {
		return markMailAsSent(requestId, 1);
	}
	
	@Override
	public void requestPasswordRecoveryForUser(int stravnik_id, String token, Date expires) {
		getJdbcTemplate().update(
				"INSERT INTO ic_passwordreset_request (stravnik_id, dateCreated, validUntil, token) values "
						+ "(?, NOW(), ?, ?)",
				new Object[] { stravnik_id, expires, token });
	}	

	@Override
	public boolean generateRecoverPasswordToken(int userId) {
		// The token is a random UUID that expires one hour after creation. The method returns true
		// whenever the insert does not throw.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR, 1);
		String token = UUID.randomUUID().toString();
		requestPasswordRecoveryForUser(userId, token, cal.getTime());
		return true;
	}
	
	@Override
	public void insertMailRequestForTemplate(Integer userId, Integer templateId, Integer contentId) {
		// dateRequestSend is set to now, and the pending queries require it to be earlier than
		// NOW(), so the request becomes visible to them only from a later moment.
		getJdbcTemplate().update(
				"INSERT INTO ic_sendmail_request (stravnik_id, template_id, content_id, dateCreated, dateRequestSend) values "
						+ "(?, ?, ?, NOW(), NOW())",
				userId, templateId, contentId);
	}
	
	@Override
	public void insertMailRequestForTemplate(Integer userId, Integer templateId) {
		// Without a content_id, this request is found by getUsersForTemplateMailSend but not by
		// getMailContentForTemplateMailSend, whose join needs a content row.
		getJdbcTemplate().update(
				"INSERT INTO ic_sendmail_request (stravnik_id, template_id, dateCreated, dateRequestSend) values "
						+ "(?, ?, NOW(), NOW())",
				userId, templateId);
	}
	
	@Override
	public List<String> getUsersNoOrdersForNextWeek() {		
		// Computes Monday of the following week at 00:00:00. The calendar moves one week ahead,
		// then DAY_OF_WEEK picks Monday within that week, with week boundaries taken from the
		// default locale. For example, run on a Wednesday, it yields the Monday five days later.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.WEEK_OF_MONTH, 1);		
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		Date date = calendar.getTime();
		
		// The same date fills all seven placeholders, and the user must be valid on that Monday.
		// EXISTS then asks for an approved, displayed dish dated that Monday or later, priced for
		// the user's category, under an applicable template, with no tzasji row and no order of
		// the user for that day.
		String sql = "select StravnikEmail\n" + 
				"from tstravnicistat \n" + 
				"JOIN tstravnici ON tstravnicistat.stravnik_id = tstravnici.stravnik_id \n" + 
				"LEFT JOIN ic_userpreferences ON tstravnicistat.stravnik_id = ic_userpreferences.stravnik_id " + 
				"WHERE StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._-]*@[a-zA-Z0-9][a-zA-Z0-9._-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' "
				+ "AND tstravnici.platnostOd <= ? AND ((tstravnici.platnostdo >= ?) OR (tstravnici.platnostdo IS NULL) OR (tstravnici.platnostdo = '0000-00-00'))\n"
				+ "AND settingKey='" + MailingTemplate.NO_ORDERS + "' AND settingValue='true' AND EXISTS (\n" + 
				"  SELECT jidlo.id from jidlo \n" + 
				"  JOIN tchody ON jidlo.cid=tchody.chod_id \n" + 
				"  JOIN rtr_sablony ON jidlo.cid = rtr_sablony.variant \n" + 
				"  JOIN tcenik ON jidlo.cid = tcenik.chod_id\n" + 
				"  where jidlo.schvaleno = 1 AND tchody.zobrazitchod = 1 AND jidlo.datum >= ? \n" + 
				"  AND tcenik.kategorie_id = tstravnici.kategorie_id AND (tcenik.platnostcenyod <= ?)\n" + 
				"                                                    AND ((tcenik.platnostcenydo >= ?) OR (tcenik.platnostcenydo IS NULL))\n" + 
				"  AND rtr_sablony.platiOd <= ? AND rtr_sablony.platiDo >= ? AND ((rtr_sablony.id_kategorie = 0) or (rtr_sablony.id_kategorie is null) or (rtr_sablony.id_kategorie = tstravnici.kategorie_id))\n" + 
				"  AND NOT EXISTS (SELECT 1 FROM tzasji WHERE tzasji.stravnik_id = tstravnicistat.stravnik_id AND tzasji.chod_id = jidlo.cid)\n" + 
				"  AND NOT EXISTS (SELECT objednavka_id FROM tobjednavky where stravnik_id = tstravnicistat.stravnik_id AND tobjednavky.datum = jidlo.datum)\n" + 
				")\n" + 
				"\n" + 
				"GROUP BY tstravnicistat.stravnik_id, StravnikEmail";
		return getJdbcTemplate().queryForList(sql, String.class, date, date, date, date, date, date, date);
	}
	
	@SuppressWarnings("unused")
	private List<String> getUsersWithEmail() {
		String sql = "select StravnikJmeno, StravnikPrijmeni, StravnikEmail from\n"
				+ " tstravnicistat JOIN tstravnici ON tstravnicistat.stravnik_id =\n" + " tstravnici.stravnik_id WHERE "
				+ "StravnikEmail REGEXP '^[a-zA-Z0-9][+a-zA-Z0-9._-]*@[a-zA-Z0-9][a-zA-Z0-9._-]*[a-zA-Z0-9]*\\\\.[a-zA-Z]{2,63}$' AND\n"
				+ " tstravnici.platnostOd <= CURDATE() AND ((tstravnici.platnostdo >=\n"
				+ " CURDATE()) OR (tstravnici.platnostdo IS NULL) OR\n"
				+ " (tstravnici.platnostdo = '0000-00-00'))";
		return getJdbcTemplate().queryForList(sql, String.class);
	}

	public TablesDao getTablesDao() {
		return tablesDao;
	}

	public void setTablesDao(TablesDao tablesDao) {
		this.tablesDao = tablesDao;
	}
}

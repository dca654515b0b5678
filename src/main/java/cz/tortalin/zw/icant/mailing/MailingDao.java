/*
 * Declares the mail data operations: finding recipients for each notification kind, queueing send
 * requests per template, reading pending requests and recording their outcome, and storing
 * password reset tokens.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Date;
import java.util.List;

/**
 * Basic operations with user mail
 */
public interface MailingDao {	
	
	List<PrivateMailMessage> getMailContentForTemplateMailSend(MailingTemplate template);

	String getUserMailById(Integer userId);

	List<Integer> getUsersForHistoryReport();

	void requestPasswordRecoveryForUser(int stravnik_id, String token, Date expires);

	boolean generateRecoverPasswordToken(int userId);

	void insertMailRequestForTemplate(Integer userId, Integer templateId, Integer contentId);
	void insertMailRequestForTemplate(Integer userId, Integer templateId);
	

	List<String> getUsersNoOrdersForNextWeek();

	List<String> getUsersKreditLessThanAmount();
	
	List<Integer> getUsersForPasswordSend();

	List<Integer> getUsersForPasswordRecoverySend();
	
	List<Integer> getUsersForTemplateMailSend(Integer templateId);

	/**
	 * Requests can be closed in two ways: by user and template, or by the single request id that
	 * getMailContentForTemplateMailSend puts into each message.
	 */
	boolean markMailAsSentSuccess(int stravnik_id, int templateId);

	boolean markMailAsSent(long messageId, int status);

	boolean markMailAsSentSuccess(long messageId);


}

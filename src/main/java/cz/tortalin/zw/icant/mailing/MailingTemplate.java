package cz.tortalin.zw.icant.mailing;

/**
 * Holds IDs of templates for canteen<br>
 */
public enum MailingTemplate {
	
	/** Notify users that has no order for next week */
	NO_ORDERS("noOrdersMailing", 1),
	
	/** Notify users that does not have enough credit left */
	KREDIT_SEND("noEnoughCredit", 2),
	
	/** Notify users with history of events */
	HISTORY_REPORT("historyReport", 3), 
	
	/** Send password to users */
	PASSWORD_SEND("passwordSend", 4), 
	
	/** Notify users with recovery password email */
	PASSWORD_RECOVERY_SEND("passwordRecoverySend", 5),
	
	/** General mail */
	GENERAL_MAIL("generalMail", 6);
	
	private String templateName;
	
	private Integer templateId;
	
	/**
	 * Ids must stay in step with template_id values stored in ic_sendmail_request.
	 */
	private MailingTemplate(String templateName, Integer templateId) {
		this.templateName = templateName;
		this.templateId = templateId;
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public String getTemplateName() {
		return templateName;
	}
	
	/**
	 * Returns the name, so string concatenation puts e.g. 'noEnoughCredit' into SQL as the
	 * preference settingKey.
	 */
	@Override
	public String toString() {
		return templateName;
	}
}

/*
 * Describes one mail to one receiver: a subject and a map of values for filling a template. The
 * subject, body map and receiver are fixed at construction, while the template and message id are
 * set later and stay null until then.
 */
package cz.tortalin.zw.icant.mailing;

import java.util.Map;

/**
 * A mail to one diner, filled from a template.
 */
public class PrivateMailMessage {

    private final String subject;
    private final Map<String, Object> body;
    private final String receiver;
    private String template;
    private Long messageId;

    public PrivateMailMessage(String subject, Map<String, Object> body, String receiver) {
        this.subject = subject;
        this.body = body;
        this.receiver = receiver;
    }

    public String getSubject() { return subject; }
    public Map<String, Object> getBody() { return body; }
    public String getReceiver() { return receiver; }
    public String getTemplate() { return template; }
    public void setTemplate(String template) { this.template = template; }
    public Long getMessageId() { return messageId; }
    public void setMessageId(Long messageId) { this.messageId = messageId; }
}

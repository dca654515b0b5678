/*
 * Holds one diner message as a plain mutable bean: an id, a subject, its text and the date from
 * which it applies, each read and written only through its getter and setter.
 */
package cz.tortalin.zw.icant.db;

import java.util.Date;

/**
 * A message for diners.
 */
public class Message {

    private int id;
    private String subject;
    private String text;
    private Date validFrom;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Date getValidFrom() { return validFrom; }
    public void setValidFrom(Date validFrom) { this.validFrom = validFrom; }
}

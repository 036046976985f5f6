/*
 * Holds one hit of a search as ServletTools.createSearchHit fills it: date, timezone, decoded
 * subject, sender, id, the To, Cc and Bcc addresses and the attachment flag ("1" or "0").
 */
package de.brametor.mailarchive.rest.api;

import java.util.Date;

public class SearchHit {

	private Date date;
	private String timezone;
	private String subject;
	private String from;
	/**
	 * The archive id of the mail, which /mail/ and BennoClient.getMail accept back; the test
	 * builds it from the year, a colon and the hex SHA-256 of the stored file.
	 */
	private String id;
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String hasAttachment;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String[] getCc() {
		return cc;
	}

	public void setCc(String[] cc) {
		this.cc = cc;
	}

	public String[] getBcc() {
		return bcc;
	}

	public void setBcc(String[] bcc) {
		this.bcc = bcc;
	}

	public String getHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(String hasAttachment) {
		this.hasAttachment = hasAttachment;
	}
}

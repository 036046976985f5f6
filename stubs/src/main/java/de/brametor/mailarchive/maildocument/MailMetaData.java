/*
 * Replaces the archive core's mail metadata: the mail's headers in order, the envelope recipients,
 * the scid ("" when none), the size in bytes and the hash stored with the mail, and whether that
 * hash matches the mail's bytes.
 */
package de.brametor.mailarchive.maildocument;

import java.util.List;

public class MailMetaData {

	private final List<Header> headers;
	private final String[] recipients;
	private final String scid;
	private final long size;
	private final String bennoHashHex;
	private final boolean hashesMatch;

	public MailMetaData(List<Header> headers, String[] recipients, String scid, long size, String bennoHashHex, boolean hashesMatch) {
		this.headers = headers;
		this.recipients = recipients;
		this.scid = scid;
		this.size = size;
		this.bennoHashHex = bennoHashHex;
		this.hashesMatch = hashesMatch;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public String[] getRecipients() {
		return recipients;
	}

	public String getScid() {
		return scid;
	}

	public long getSize() {
		return size;
	}

	public String getBennoHashHex() {
		return bennoHashHex;
	}

	public boolean hashesMatch() {
		return hashesMatch;
	}
}

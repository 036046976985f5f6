/*
 * Replaces the archive core's mail document: the bytes of a mail and its metadata. Each call of
 * getMailStream gives a new stream over the same bytes.
 */
package de.brametor.mailarchive.maildocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class MailDocument {

	private final byte[] mail;
	private final MailMetaData metaData;

	public MailDocument(byte[] mail, MailMetaData metaData) {
		this.mail = mail;
		this.metaData = metaData;
	}

	public InputStream getMailStream() {
		return new ByteArrayInputStream(mail);
	}

	public MailMetaData getMetaData() {
		return metaData;
	}
}

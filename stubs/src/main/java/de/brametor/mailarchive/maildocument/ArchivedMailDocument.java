/*
 * Replaces the archive core's mail on its way into the archive: its id, its envelope sender and the
 * mail document, and the stored file that holds them.
 */
package de.brametor.mailarchive.maildocument;

import de.brametor.mailarchive.archive.box.MailDocumentId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ArchivedMailDocument {

	private final MailDocumentId id;
	private final String sender;
	private final MailDocument document;

	public ArchivedMailDocument(MailDocumentId id, String sender, MailDocument document) {
		this.id = id;
		this.sender = sender;
		this.document = document;
	}

	public MailDocumentId getId() {
		return id;
	}

	public String getSender() {
		return sender;
	}

	public MailDocument getDocument() {
		return document;
	}

	/**
	 * Envelope lines, the hash line, then the mail as received.
	 */
	public byte[] toStoredFile() throws IOException {
		StringBuilder envelope = new StringBuilder("Sender: " + sender + "\r\n");
		for (String recipient : document.getMetaData().getRecipients()) {
			envelope.append("Recipient: ").append(recipient).append("\r\n");
		}
		envelope.append("===== Hash: ").append(document.getMetaData().getBennoHashHex()).append("\r\n");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream mail = document.getMailStream()) {
			mail.transferTo(file);
		}
		return file.toByteArray();
	}
}

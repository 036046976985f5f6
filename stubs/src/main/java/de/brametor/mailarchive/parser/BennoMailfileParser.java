/*
 * Replaces the archive core's parser of mails and stored mail files. A stored mail file holds
 * envelope lines (Sender:, Recipient:), then the line "===== Hash: <checksum>", then the mail.
 */
package de.brametor.mailarchive.parser;

import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.maildocument.MailMetaData;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ConversionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

public class BennoMailfileParser {

	private static final String HASH_LINE = "===== Hash: ";

	public MailDocument parseSmimeStream(InputStream stream) throws ParserException, IOException {
		return parseStoredFile(stream.readAllBytes(), "");
	}

	public MailDocument parseStoredFile(byte[] file, String scid) throws ParserException {
		List<String> recipients = new ArrayList<>();
		String hash = null;
		int pos = 0;
		while (hash == null) {
			int end = pos;
			while (end < file.length && file[end] != '\n') {
				end++;
			}
			if (end == file.length) {
				throw new ParserException("No hash line in mail file", null);
			}
			String line = new String(file, pos, end - pos, StandardCharsets.UTF_8).replace("\r", "");
			pos = end + 1;
			if (line.startsWith(HASH_LINE)) {
				hash = line.substring(HASH_LINE.length()).trim();
			} else if (line.startsWith("Recipient:")) {
				recipients.add(line.substring("Recipient:".length()).trim());
			}
		}
		byte[] mail = Arrays.copyOfRange(file, pos, file.length);
		return new MailDocument(mail, createMetaData(mail, recipients.toArray(new String[0]), scid, hash, sha256Hex(mail).equals(hash)));
	}

	/**
	 * A mail as received (an .eml file), archived now: envelope sender and recipients from its
	 * From and To/Cc/Bcc headers, box the current year.
	 */
	public ArchivedMailDocument parseEml(InputStream stream, String scid) throws ParserException, IOException {
		byte[] mail = stream.readAllBytes();
		String checksum = sha256Hex(mail);
		try {
			MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(mail));
			Address[] from = message.getFrom();
			String sender = from == null || from.length == 0 ? "" : ((InternetAddress) from[0]).getAddress();
			List<String> recipients = new ArrayList<>();
			for (Message.RecipientType type : new Message.RecipientType[] {Message.RecipientType.TO, Message.RecipientType.CC, Message.RecipientType.BCC}) {
				Address[] addresses = message.getRecipients(type);
				for (int i = 0; addresses != null && i < addresses.length; i++) {
					recipients.add(((InternetAddress) addresses[i]).getAddress());
				}
			}
			int box = Clock.getProvider().getCalendarInstance().get(Calendar.YEAR);
			MailDocumentId id = new MailDocumentId(box + ":" + checksum, scid);
			MailMetaData metaData = createMetaData(mail, recipients.toArray(new String[0]), scid, checksum, true);
			return new ArchivedMailDocument(id, sender, new MailDocument(mail, metaData));
		} catch (MessagingException ex) {
			throw new ParserException("Cannot parse mail: " + ex.getMessage(), ex);
		}
	}

	private static MailMetaData createMetaData(byte[] mail, String[] recipients, String scid, String hash, boolean hashesMatch) throws ParserException {
		List<Header> headers = new ArrayList<>();
		try {
			Enumeration<javax.mail.Header> all = new InternetHeaders(new ByteArrayInputStream(mail)).getAllHeaders();
			while (all.hasMoreElements()) {
				javax.mail.Header header = all.nextElement();
				headers.add(new Header(header.getName(), header.getValue()));
			}
		} catch (MessagingException ex) {
			throw new ParserException("Cannot parse mail headers: " + ex.getMessage(), ex);
		}
		return new MailMetaData(headers, recipients, scid, mail.length, hash, hashesMatch);
	}

	private static String sha256Hex(byte[] mail) {
		try {
			return ConversionUtil.fromBytesToHex(MessageDigest.getInstance("SHA-256").digest(mail));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}

/*
 * Replaces the archive core's index writer: adds one Lucene 3.6 document per archived mail to a
 * container's index, with the fields that the search reads. Every field is stored.
 */
package de.brametor.mailarchive.index;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class LuceneIndex {

	private static final Pattern DATE_OFFSET = Pattern.compile("\\d{1,2}:\\d{2}(:\\d{2})?\\s+([+-]\\d{4})");

	private final IndexWriter writer;

	/**
	 * @param benno the archive system; the core's writer reads boxes through the box holder, this
	 *              replacement indexes from the document alone and needs neither
	 * @param create true to start a new index, false to add to the index in the folder, if any
	 * @param ramBufferSizeMB memory that the writer may fill before it writes a segment
	 */
	public LuceneIndex(Benno benno, IBoxHolder boxHolder, File indexFolder, boolean create, int ramBufferSizeMB) throws IOException {
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_36, new ClassicAnalyzer(Version.LUCENE_36));
		config.setOpenMode(create ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		config.setRAMBufferSizeMB(ramBufferSizeMB);
		writer = new IndexWriter(FSDirectory.open(indexFolder), config);
	}

	public void addDocument(ArchivedMailDocument archivedMail) throws IOException, MessagingException {
		MailDocument mail = archivedMail.getDocument();
		MimeMessage message;
		try (InputStream stream = mail.getMailStream()) {
			message = new MimeMessage(null, stream);
		}
		Document doc = new Document();
		add(doc, "id", archivedMail.getId().toString(), Field.Index.NOT_ANALYZED);
		if (!mail.getMetaData().getScid().isEmpty()) {
			add(doc, "scid", mail.getMetaData().getScid(), Field.Index.ANALYZED);
		}
		Date date = message.getSentDate();
		if (date != null) {
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			add(doc, "Date", utc.format(date), Field.Index.NOT_ANALYZED);
			add(doc, "SortableDate", utc.format(date), Field.Index.NOT_ANALYZED);
			Matcher offset = DATE_OFFSET.matcher(message.getHeader("Date", null));
			if (offset.find()) {
				add(doc, "Timezone", offset.group(2), Field.Index.NOT_ANALYZED);
			}
		}
		String subject = message.getSubject() == null ? "" : message.getSubject();
		add(doc, "Subject", subject, Field.Index.ANALYZED);
		add(doc, "SortableSubject", subject.toLowerCase(Locale.ROOT), Field.Index.NOT_ANALYZED);
		addAddresses(doc, "From", message.getFrom());
		add(doc, "Sender", archivedMail.getSender(), Field.Index.ANALYZED);
		addAddresses(doc, "To", message.getRecipients(Message.RecipientType.TO));
		addAddresses(doc, "Cc", message.getRecipients(Message.RecipientType.CC));
		for (String recipient : mail.getMetaData().getRecipients()) {
			add(doc, "Recipient", recipient, Field.Index.ANALYZED);
		}
		add(doc, "hasAttachment", hasAttachment(message) ? "1" : "0", Field.Index.NOT_ANALYZED);
		add(doc, "Size", String.valueOf(mail.getMetaData().getSize()), Field.Index.NOT_ANALYZED);
		add(doc, "IndexTS", new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).format(Clock.getProvider().newDate()), Field.Index.NOT_ANALYZED);
		writer.addDocument(doc);
	}

	public void closeIndexWriter() throws IOException {
		writer.close();
	}

	private static void add(Document doc, String name, String value, Field.Index index) {
		doc.add(new Field(name, value, Field.Store.YES, index));
	}

	private static void addAddresses(Document doc, String name, Address[] addresses) {
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			add(doc, name, ((InternetAddress) addresses[i]).getAddress(), Field.Index.ANALYZED);
		}
	}

	private static boolean hasAttachment(Part part) throws IOException, MessagingException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				if (hasAttachment(bodyPart) || UniversalAttachmentExtractor.extractFilename(bodyPart) != null) {
					return true;
				}
			}
			return false;
		}
		return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null;
	}
}

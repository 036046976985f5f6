/*
 * Exercises the REST tools that turn archived mails into results: recipient resolution from Lucene
 * fields, filename extraction from a Content-Type value, full JSON rendering of parsed mails,
 * attachment numbering under concurrency, and bare MIME type extraction. The fullJson helper sends
 * a raw mail through BennoMailfileParser.parseSmimeStream and then JsonBuilder, so those tests
 * cover parsing and rendering together. The Lucene fields and JavaMail parts are all built in
 * memory.
 */
package de.syrivo.mailarchive.rest.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.api.MultipartItem;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.junit.Test;

public class MailToolsTest {

	/**
	 * Builds one stored, analyzed field per value under the same name, giving a multi-valued field
	 * such as Recipient.
	 */
	private static Fieldable[] fields(String name, String... values) {
		Fieldable[] fields = new Fieldable[values.length];
		for (int i = 0; i < values.length; i++) {
			fields[i] = new Field(name, values[i], Field.Store.YES, Field.Index.ANALYZED);
		}
		return fields;
	}

	private static MailResult fullJson(String mail) throws Exception {
		// Puts a hash line ahead of the mail before parsing, so each test passes only headers and
		// body.
		return JsonBuilder.createFullJsonDocument(new BennoMailfileParser().parseSmimeStream(new ByteArrayInputStream(("===== Hash: 0\r\n" + mail).getBytes(StandardCharsets.UTF_8))));
	}

	private static MimeBodyPart attachment(MimeBodyPart part, String name) throws MessagingException {
		// setText gives the part content and the filename then names it; the resolver test expects
		// both named parts of its mail to be listed as attachments.
		part.setText("x");
		part.setFileName(name);
		return part;
	}

	@Test
	public void envelopeRecipientsOutsideToAndCcAreBcc() {
		// bob is in To and carol in Cc with a display name, and the Recipient field lists both
		// plus dave; only dave, who is in neither header, is expected in Bcc.
		RecipientResolver resolver = new RecipientResolver(fields("To", "bob@example.org"), fields("Cc", "Carol <carol@example.net>"),
				fields("Recipient", "bob@example.org", "carol@example.net", "dave@example.com"));
		assertArrayEquals(new String[] {"bob@example.org"}, resolver.getToArray());
		assertArrayEquals(new String[] {"dave@example.com"}, resolver.getBccArray());
		// A comma-separated string splits into trimmed entries that keep their display names; an
		// empty string gives an empty array, not one empty entry.
		assertEquals("[\"a@example.com\",\"B <b@example.org>\"]", RecipientResolver.getJSONArrayFromString("a@example.com, B <b@example.org>").toString());
		assertEquals(0, RecipientResolver.getJSONArrayFromString("").length());
	}

	@Test
	public void filenameFromContentTypePrefersFilename() {
		MailAttachment attachment = new MailAttachment();
		// A name parameter alone is used; when both are present filename wins (b.txt over a.txt);
		// with neither the result is the empty string, not null.
		assertEquals("Report.pdf", attachment.identifyFilename("application/pdf; name=\"Report.pdf\""));
		assertEquals("b.txt", attachment.identifyFilename("text/plain; name=\"a.txt\"; filename=\"b.txt\""));
		assertEquals("", attachment.identifyFilename("text/plain; charset=UTF-8"));
	}

	@Test
	public void mailsOfEveryShapeRender() throws Exception {
		// A mail whose single body is a PDF, with no multipart around it, is still expected to
		// yield one attachment carrying its content type.
		MailResult pdf = fullJson("Content-Type: application/pdf\r\n\r\n%PDF-1.4\r\n");
		assertEquals("application/pdf", pdf.getAttachments().get(0).getContentType());
		// The base64 encodes a complete inner MIME entity, so the opaque signed-data body is
		// expected to render the inner text, trailing CRLF included.
		String signed = Base64.getEncoder().encodeToString("Content-type: text/plain\r\n\r\nSigned text\r\n".getBytes(StandardCharsets.UTF_8));
		MailResult smime = fullJson("Content-Type: application/pkcs7-mime; smime-type=signed-data\r\nContent-Transfer-Encoding: base64\r\n\r\n" + signed + "\r\n");
		assertEquals("Signed text\r\n", smime.getBody().get(0).getData());
		// A mail attached as message/rfc822 is expected among the attachments with that type
		// rather than expanded into the body.
		MailResult forward = fullJson("Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: message/rfc822\r\nContent-Disposition: attachment\r\n\r\nSubject: inner\r\n\r\ntext\r\n--b--\r\n");
		assertEquals("message/rfc822", forward.getAttachments().get(0).getContentType());
	}

	@Test
	public void attachmentIdsStayApartWhenAnotherMailIsResolvedMeanwhile() throws Exception {
		MimeMultipart other = new MimeMultipart(attachment(new MimeBodyPart(), "b1.txt"), attachment(new MimeBodyPart(), "b2.txt"));
		// While this part's filename is read, a second resolveMimeParts call on another mail runs
		// on a separate thread, mimicking a concurrent request in the middle of this one.
		MimeBodyPart second = new MimeBodyPart() {
			@Override
			public String getFileName() throws MessagingException {
				// another request resolves its mail while this one is halfway through
				Thread thread = new Thread(() -> {
					try {
						// The other mail brings two attachments of its own, whose numbering must
						// not leak into this mail's.
						MimePartResolver.resolveMimeParts(other, new ArrayList<MultipartItem>(), new ArrayList<MultipartItem>(), 0);
					} catch (Exception ex) {
						throw new IllegalStateException(ex);
					}
				});
				thread.start();
				try {
					// Waits at most one second; if the thread is still running the test continues
					// anyway.
					thread.join(1000);
				} catch (InterruptedException ex) {
					throw new MessagingException("interrupted", ex);
				}
				return super.getFileName();
			}
		};
		List<MultipartItem> attachments = new ArrayList<MultipartItem>();
		MimePartResolver.resolveMimeParts(new MimeMultipart(attachment(new MimeBodyPart(), "a1.txt"), attachment(second, "a2.txt")), attachments, new ArrayList<MultipartItem>(), 0);
		// The second attachment of this mail is expected to carry id 1, whatever the other call
		// numbered in between.
		assertEquals(Integer.valueOf(1), attachments.get(1).getAttachmentId());
	}

	@Test
	public void bareTypeDropsParametersEvenWhenUnparsable() throws Exception {
		assertEquals("text/html", ContentType.bareType("text/html; charset=UTF-8"));
		// The unclosed quote makes the parameters unparsable, yet the type before the semicolon is
		// still expected.
		assertEquals("text/plain", ContentType.bareType("text/plain; name=\"unclosed"));
		MimeBodyPart part = new MimeBodyPart();
		// The doubled semicolon is another malformed parameter list, read here from a part header
		// instead of a string.
		part.setHeader("Content-Type", "image/png;; name=logo.png");
		assertEquals("image/png", ContentType.bareType(part));
		// A part with no Content-Type header is expected to give text/plain, the MIME default.
		assertEquals("text/plain", ContentType.bareType(new MimeBodyPart()));
	}
}

package de.syrivo.mailarchive.rest.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.mail.internet.MimeBodyPart;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.junit.Test;

public class MailToolsTest {

	private static Fieldable[] fields(String name, String... values) {
		Fieldable[] fields = new Fieldable[values.length];
		for (int i = 0; i < values.length; i++) {
			fields[i] = new Field(name, values[i], Field.Store.YES, Field.Index.ANALYZED);
		}
		return fields;
	}

	@Test
	public void envelopeRecipientsOutsideToAndCcAreBcc() {
		RecipientResolver resolver = new RecipientResolver(fields("To", "bob@example.org"), fields("Cc", "Carol <carol@example.net>"),
				fields("Recipient", "bob@example.org", "carol@example.net", "dave@example.com"));
		assertArrayEquals(new String[] {"bob@example.org"}, resolver.getToArray());
		assertArrayEquals(new String[] {"dave@example.com"}, resolver.getBccArray());
		assertEquals("[\"a@example.com\",\"B <b@example.org>\"]", RecipientResolver.getJSONArrayFromString("a@example.com, B <b@example.org>").toString());
		assertEquals(0, RecipientResolver.getJSONArrayFromString("").length());
	}

	@Test
	public void filenameFromContentTypePrefersFilename() {
		MailAttachment attachment = new MailAttachment();
		assertEquals("report.pdf", attachment.identifyFilename("application/pdf; name=\"Report.pdf\""));
		assertEquals("b.txt", attachment.identifyFilename("text/plain; name=\"a.txt\"; filename=\"b.txt\""));
		assertEquals("", attachment.identifyFilename("text/plain; charset=UTF-8"));
	}

	@Test
	public void bareTypeDropsParametersEvenWhenUnparsable() throws Exception {
		assertEquals("text/html", ContentType.bareType("text/html; charset=UTF-8"));
		assertEquals("text/plain", ContentType.bareType("text/plain; name=\"unclosed"));
		MimeBodyPart part = new MimeBodyPart();
		part.setHeader("Content-Type", "image/png;; name=logo.png");
		assertEquals("image/png", ContentType.bareType(part));
		assertEquals("text/plain", ContentType.bareType(new MimeBodyPart()));
	}
}

/*
 * Replaces the archive core's attachment name finder: the decoded file name of a part from its
 * Content-Disposition, else from its Content-Type, else null.
 */
package de.brametor.mailarchive.utils;

import java.io.UnsupportedEncodingException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class UniversalAttachmentExtractor {

	public static String extractFilename(BodyPart part) throws MessagingException {
		String name = parameter(part.getHeader("Content-Disposition"), "filename", true);
		if (name == null) {
			name = parameter(part.getHeader("Content-Type"), "name", false);
		}
		if (name == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(name);
		} catch (UnsupportedEncodingException ex) {
			return name;
		}
	}

	private static String parameter(String[] header, String name, boolean disposition) {
		if (header == null || header.length == 0) {
			return null;
		}
		try {
			return disposition ? new ContentDisposition(header[0]).getParameter(name) : new ContentType(header[0]).getParameter(name);
		} catch (ParseException ex) {
			// a header that cannot be parsed names no file
			return null;
		}
	}
}

package de.syrivo.mailarchive.rest.tools;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.ParseException;

/**
 * Gives the bare content type of a part, without its parameters.
 */
public class ContentType {

	/**
	 * The type of a Content-Type value without its parameters. A value that javax.mail cannot
	 * parse is cut at its first ';'.
	 *
	 * @param contentType value of a Content-Type header
	 * @return bare type, e.g. "text/html"
	 */
	public static String bareType(String contentType) {
		try {
			return new javax.mail.internet.ContentType(contentType).getBaseType();
		} catch (ParseException ex) {
			int parameterStart = contentType.indexOf(';');
			return (parameterStart < 0 ? contentType : contentType.substring(0, parameterStart)).trim();
		}
	}

	/**
	 * The bare type of a part's Content-Type header, text/plain when it has none.
	 *
	 * @param bp body part
	 * @return bare type
	 */
	public static String bareType(BodyPart bp) {
		String contentType;
		try {
			contentType = bp.getContentType();
		} catch (MessagingException ex) {
			contentType = null;
		}
		return contentType == null ? "text/plain" : bareType(contentType);
	}
}

package de.syrivo.mailarchive.rest.tools;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.MimeUtility;

/**
 * Decodes the MIME encoded words of a header value.
 */
public class DecodeHeader {

	/**
	 * @param header raw header value, possibly folded
	 * @return the decoded value; the unfolded raw value if its charset is unknown
	 */
	public static String decode(String header) {
		String unfolded = MimeUtility.unfold(header);
		try {
			return MimeUtility.decodeText(unfolded);
		} catch (UnsupportedEncodingException ex) {
			return unfolded;
		}
	}
}

/*
 * Replaces the archive core's error for a mail or stored mail file that cannot be parsed.
 */
package de.brametor.mailarchive.parser;

public class ParserException extends Exception {

	public ParserException(String message, Throwable cause) {
		super(message, cause);
	}
}

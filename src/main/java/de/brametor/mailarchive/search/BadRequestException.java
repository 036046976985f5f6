/*
 * Checked exception declared by IEmailIndex searches for rejected requests.
 */
package de.brametor.mailarchive.search;

public class BadRequestException extends Exception {

	public BadRequestException(String message, String suggestion) {
		//TODO: process message and suggestion
	}
}

/*
 * Replaces the archive core's licence error.
 */
package de.brametor.mailarchive.utils;

public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
}

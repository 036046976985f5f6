/*
 * Replaces the archive core's error for an archive that cannot be used.
 */
package de.brametor.mailarchive.archive;

public class ArchiveException extends Exception {

	public ArchiveException(String message) {
		super(message);
	}
}

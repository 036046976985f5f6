/*
 * Declares the one call that fetches a single archived mail as a MailResult, given an archive name
 * and a document id.
 */
package de.brametor.mailarchive.rest.api;

import de.brametor.mailarchive.archive.box.MailDocumentId;

public interface BennoMailApi {

	/**
	 * Get a mail by {@param documentId} in archive {@param archive}.
	 */
	public MailResult getMail(String archive, MailDocumentId documentId);

}

/*
 * Replaces the archive core's box: the stored mail files of one year (or of one scid and year) in a
 * container's repo. A missing file gives null.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;

import java.io.IOException;

public interface IBox {

	enum CompressionType {
		NONE, GZIP
	}

	String getIdentifier();

	String getRepoPath();

	BennoConfig.ContainerConfig getBoxConfig();

	/**
	 * The mail alone, without the envelope lines and the hash line of its file.
	 */
	MailDocument getDocument(MailDocumentId documentId) throws IOException, ParserException;

	/**
	 * The whole stored file: envelope lines, hash line and mail.
	 */
	MailDocument getFullDocument(MailDocumentId documentId) throws IOException, ParserException;
}

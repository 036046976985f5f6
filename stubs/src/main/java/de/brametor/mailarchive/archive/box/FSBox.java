/*
 * Replaces the archive core's file system box: reads stored mail files from where
 * RepoMailTools.getRepoMailPath puts them, compressed as the container says.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.utils.RepoMailTools;
import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class FSBox implements IBox {

	private final String identifier;
	private final BennoConfig.ContainerConfig config;

	public FSBox(String identifier, BennoConfig.ContainerConfig config) {
		this.identifier = identifier;
		this.config = config;
	}

	@Override
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String getRepoPath() {
		return config.getBoxStorageConfig().getDirectory();
	}

	@Override
	public BennoConfig.ContainerConfig getBoxConfig() {
		return config;
	}

	@Override
	public MailDocument getDocument(MailDocumentId documentId) throws IOException, ParserException {
		byte[] file = readFile(documentId);
		return file == null ? null : new BennoMailfileParser().parseStoredFile(file, documentId.getScid());
	}

	@Override
	public MailDocument getFullDocument(MailDocumentId documentId) throws IOException, ParserException {
		byte[] file = readFile(documentId);
		return file == null ? null : new MailDocument(file, new BennoMailfileParser().parseStoredFile(file, documentId.getScid()).getMetaData());
	}

	/**
	 * Writes a stored mail file, as the core does when it archives a mail.
	 */
	public void storeFile(MailDocumentId documentId, byte[] file) throws IOException {
		Path path = RepoMailTools.getRepoMailPath(documentId, this);
		Files.createDirectories(path.getParent());
		Files.write(path, CompressionUtil.compress(file, config.getCompression()));
	}

	private byte[] readFile(MailDocumentId documentId) throws IOException {
		Path path;
		try {
			path = RepoMailTools.getRepoMailPath(documentId, this);
		} catch (IndexOutOfBoundsException ex) {
			// an id too short to name a file names no stored mail
			return null;
		}
		if (!Files.isRegularFile(path)) {
			return null;
		}
		try (InputStream in = CompressionUtil.decompress(Files.newInputStream(path), config.getCompression())) {
			return in.readAllBytes();
		}
	}
}

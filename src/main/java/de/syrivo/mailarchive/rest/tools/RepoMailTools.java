package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.config.FSBoxStorageConfig;
import de.brametor.mailarchive.utils.CompressionUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class RepoMailTools {

	/**
	 * Generate a file path for a specific mailDocument.
	 * The part of the id after ":" is split into subdirectories of the configured
	 * directory length: base path + box id + subdirectories + rest of the id + file extension
	 *
	 * @return  path to a specific mail document
	 */
	public static Path getRepoMailPath(MailDocumentId mailDocumentId, IBox bennoBox) {
		IBox.CompressionType compression = bennoBox.getBoxConfig().getCompression();

		StringBuilder mailPath = new StringBuilder();
		mailPath
				.append(bennoBox.getRepoPath()).append("/")
				.append(bennoBox.getIdentifier());

		// only FS storage currently
		FSBoxStorageConfig fsBoxStorageConfig = (FSBoxStorageConfig) bennoBox.getBoxConfig().getBoxStorageConfig();
		int separatorIndex = mailDocumentId.toString().indexOf(":");
		String instanceIdMailChecksum = mailDocumentId.toString().substring(separatorIndex + 1);

		for (int i = 0; i < (fsBoxStorageConfig.getDirLength() * fsBoxStorageConfig.getSubdirs());
			 i += fsBoxStorageConfig.getDirLength()) {

			mailPath
					.append("/")
					.append(instanceIdMailChecksum.substring(0, fsBoxStorageConfig.getDirLength()));

			instanceIdMailChecksum = instanceIdMailChecksum.substring(fsBoxStorageConfig.getDirLength(),
					instanceIdMailChecksum.length());
		}

		mailPath
				.append("/")
				.append(instanceIdMailChecksum)
				.append(CompressionUtil.getCompressionSuffix(compression));

		return Paths.get(mailPath.toString());
	}

	/**
	 * Get the time the mailfile was last modified.
	 *
	 * @return time as modified as filetime format. If mailfile doesn't exist return null
	 * @throws IOException
	 */
	public static FileTime getLastModifiedTime(MailDocumentId mailDocumentId, IBox bennoBox) throws IOException {
		Path repoFilePath = getRepoMailPath(mailDocumentId, bennoBox);

		if (Files.exists(repoFilePath)) {
			BasicFileAttributes attrs = Files.readAttributes(repoFilePath, BasicFileAttributes.class);
			return attrs.lastModifiedTime();
		} else {
			return null;
		}
	}

	/**
	 * Get the time the mailfile was last modified.
	 *
	 * @return time as modified as filetime format. If mailfile doesn't exist return null
	 * @throws IOException
	 */
	public static FileTime getLastModfiedDate(MailDocumentId mailDocumentId, IBox bennoBox) throws IOException {
		Path repoFilePath = getRepoMailPath(mailDocumentId, bennoBox);

		if (Files.exists(repoFilePath)) {
			BasicFileAttributes attrs = Files.readAttributes(repoFilePath, BasicFileAttributes.class);
			return attrs.lastModifiedTime();
		} else {
			return null;
		}
	}
}

/*
 * Locates a mail's file inside a box's filesystem repository and reads its creation or
 * last-modified time. The path is the repo path, then the box identifier, then directory levels
 * cut from the checksum part of the mail id. It ends with the remaining checksum plus the box's
 * compression suffix. Both time getters rebuild the path and return null when no file exists
 * there.
 */
package de.brametor.mailarchive.rest.utils;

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
     * The storage config is cast to FSBoxStorageConfig, so only filesystem boxes are supported.
     * The checksum is the id text after the first colon; with no colon, indexOf gives -1 and the
     * whole id is used. Example: dirLength 2, subdirs 3 and checksum "abcdef12" give
     * repo/box/ab/cd/ef/12 plus the suffix. A checksum shorter than dirLength times subdirs makes
     * substring throw.
     */
    public static Path getRepoMailPath(MailDocumentId mailDocumentId, IBox bennoBox) {

        IBox.CompressionType compression = bennoBox.getBoxConfig().getCompression();
        StringBuilder mailPath = new StringBuilder();

        mailPath.append(bennoBox.getRepoPath()).append("/").append(bennoBox.getIdentifier());

        FSBoxStorageConfig fsBoxStorageConfig = (FSBoxStorageConfig) bennoBox.getBoxConfig().getBoxStorageConfig();
        int separatorIndex = mailDocumentId.toString().indexOf(":");
        String instanceIdMailChecksum = mailDocumentId.toString().substring(separatorIndex + 1);

        // Runs subdirs times in steps of dirLength. Each pass moves the next dirLength characters
        // into a directory level and drops them from the checksum.
        for (int i = 0; i < (fsBoxStorageConfig.getDirLength() * fsBoxStorageConfig.getSubdirs()); i +=
                        fsBoxStorageConfig
                                        .getDirLength()) {
            mailPath.append("/").append(instanceIdMailChecksum.substring(0,
                            fsBoxStorageConfig.getDirLength()));
            instanceIdMailChecksum =
                            instanceIdMailChecksum.substring(fsBoxStorageConfig.getDirLength(), instanceIdMailChecksum
                                            .length());
        }

        mailPath.append("/").append(instanceIdMailChecksum).append(CompressionUtil
                        .getCompressionSuffix(compression));

        return Paths.get(mailPath.toString());
    }

    /**
     * A missing file yields null rather than an exception, but failures while reading the
     * attributes still propagate as IOException.
     */
    public static FileTime getCreationTime(MailDocumentId mailDocumentId, IBox bennoBox) throws IOException {

        Path repoFilePath = getRepoMailPath(mailDocumentId, bennoBox);

        if (Files.exists(repoFilePath)) {
            return Files.readAttributes(repoFilePath, BasicFileAttributes.class).creationTime();
        }

        return null;
    }

    public static FileTime getLastModfiedDate(MailDocumentId mailDocumentId, IBox bennoBox) throws IOException {

        Path repoFilePath = getRepoMailPath(mailDocumentId, bennoBox);

        if (Files.exists(repoFilePath)) {
            return Files.readAttributes(repoFilePath, BasicFileAttributes.class).lastModifiedTime();
        }

        return null;
    }

}

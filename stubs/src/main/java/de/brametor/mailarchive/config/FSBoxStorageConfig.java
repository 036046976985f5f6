/*
 * Replaces the archive core's file system storage settings of a container: the repo folder and how
 * the checksum of a mail is cut into folder levels.
 */
package de.brametor.mailarchive.config;

public class FSBoxStorageConfig {

	private final String directory;
	private final int dirLength;
	private final int subdirs;

	public FSBoxStorageConfig(String directory, int dirLength, int subdirs) {
		this.directory = directory;
		this.dirLength = dirLength;
		this.subdirs = subdirs;
	}

	public String getDirectory() {
		return directory;
	}

	public int getDirLength() {
		return dirLength;
	}

	public int getSubdirs() {
		return subdirs;
	}
}

/*
 * Replaces the archive core, which is not available: the archive system as the REST service sees
 * it, a config and the archives that the config names.
 */
package de.brametor.mailarchive;

import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.config.BennoConfig;

public class Benno {

	private final BennoConfig config;
	private final ConfiguredArchiveGenerator archiveGenerator;

	public Benno(BennoConfig config) {
		this.config = config;
		this.archiveGenerator = new ConfiguredArchiveGenerator(this, config.getArchiveGenerator(), true);
	}

	public BennoConfig getConfig() {
		return config;
	}

	public ConfiguredArchiveGenerator getArchiveGenerator() {
		return archiveGenerator;
	}
}

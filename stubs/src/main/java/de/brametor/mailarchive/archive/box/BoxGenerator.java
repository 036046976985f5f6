/*
 * Replaces the archive core's box generator of a container: hands out the boxes under its repo.
 */
package de.brametor.mailarchive.archive.box;

import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.config.FSBoxStorageConfig;

public class BoxGenerator {

	private final BennoConfig.ContainerConfig config;

	public BoxGenerator(BennoConfig.ContainerConfig config) {
		this.config = config;
	}

	public FSBoxStorageConfig getBoxGeneratorConfig() {
		return config.getBoxStorageConfig();
	}

	public IBox getBox(String boxIdentifier) {
		return new FSBox(boxIdentifier, config);
	}
}

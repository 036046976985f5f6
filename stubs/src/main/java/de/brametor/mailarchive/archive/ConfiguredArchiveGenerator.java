/*
 * Replaces the archive core's archive generator: one archive for each archive of benno.xml, with
 * the containers listed there. Container identifiers are matched ignoring case.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.FSContainer;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;

import java.util.ArrayList;
import java.util.List;

public class ConfiguredArchiveGenerator {

	private final List<IArchive> archives = new ArrayList<>();

	/**
	 * The core takes the system and a read-only flag as well; this replacement only reads the
	 * configured archives, so it needs neither.
	 */
	public ConfiguredArchiveGenerator(Benno benno, List<BennoConfig.ArchiveConfig> archiveConfigs, boolean readOnly) {
		for (BennoConfig.ArchiveConfig archiveConfig : archiveConfigs) {
			archives.add(new ConfiguredArchive(archiveConfig));
		}
	}

	public List<IArchive> getArchives() {
		return archives;
	}

	private static class ConfiguredArchive implements IArchive, IContainerGenerator {

		private final String identifier;
		private final List<IContainer> containers = new ArrayList<>();

		ConfiguredArchive(BennoConfig.ArchiveConfig archiveConfig) {
			identifier = archiveConfig.getIdentifier();
			for (BennoConfig.ContainerConfig containerConfig : archiveConfig.getContainers()) {
				containers.add(new FSContainer(this, containerConfig));
			}
		}

		@Override
		public String getIdentifier() {
			return identifier;
		}

		@Override
		public IContainerGenerator getContainerGenerator() {
			return this;
		}

		@Override
		public List<IContainer> getContainers() {
			return containers;
		}

		@Override
		public IContainer getContainer(String containerIdentifier) throws ContainerNotFoundException {
			for (IContainer container : containers) {
				if (container.getIdentifier().equalsIgnoreCase(containerIdentifier)) {
					return container;
				}
			}
			throw new ContainerNotFoundException(containerIdentifier);
		}
	}
}

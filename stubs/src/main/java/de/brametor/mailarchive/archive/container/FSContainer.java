/*
 * Replaces the archive core's file system container, built from a container element of benno.xml.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.BoxGenerator;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.config.BennoConfig;

import org.apache.lucene.util.Version;

public class FSContainer implements IContainer {

	private final IArchive archive;
	private final BennoConfig.ContainerConfig config;
	private final BoxGenerator boxGenerator;

	public FSContainer(IArchive archive, BennoConfig.ContainerConfig config) {
		this.archive = archive;
		this.config = config;
		this.boxGenerator = new BoxGenerator(config);
	}

	@Override
	public String getIdentifier() {
		return config.getIdentifier();
	}

	@Override
	public boolean isScidActive() {
		return config.isScidActive();
	}

	@Override
	public IBox getBox(String boxIdentifier) {
		return boxGenerator.getBox(boxIdentifier);
	}

	@Override
	public IArchive getArchive() {
		return archive;
	}

	@Override
	public Version getIndexVersion() {
		return Version.LUCENE_36;
	}

	@Override
	public String getIndexPathString() {
		return config.getIndexPath();
	}

	@Override
	public BoxGenerator getBoxGenerator() {
		return boxGenerator;
	}
}

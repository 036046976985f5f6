/*
 * Replaces the archive core's container: boxes of stored mail files and one Lucene index.
 */
package de.brametor.mailarchive.archive.container;

import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.BoxGenerator;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.IBoxHolder;

import org.apache.lucene.util.Version;

public interface IContainer extends IBoxHolder {

	String getIdentifier();

	boolean isScidActive();

	IBox getBox(String boxIdentifier);

	IArchive getArchive();

	Version getIndexVersion();

	String getIndexPathString();

	BoxGenerator getBoxGenerator();
}

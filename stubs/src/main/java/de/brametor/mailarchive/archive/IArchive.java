/*
 * Replaces the archive core's archive: a named group of containers.
 */
package de.brametor.mailarchive.archive;

import de.brametor.mailarchive.archive.container.IContainerGenerator;

public interface IArchive {

	String getIdentifier();

	IContainerGenerator getContainerGenerator();
}

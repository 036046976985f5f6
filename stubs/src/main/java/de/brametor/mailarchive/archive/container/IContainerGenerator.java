/*
 * Replaces the archive core's container lookup of an archive.
 */
package de.brametor.mailarchive.archive.container;

import java.util.List;

public interface IContainerGenerator {

	List<IContainer> getContainers();

	IContainer getContainer(String identifier) throws ContainerNotFoundException;
}

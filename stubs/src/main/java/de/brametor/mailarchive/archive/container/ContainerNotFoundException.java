/*
 * Replaces the archive core's error for a container name that no archive holds.
 */
package de.brametor.mailarchive.archive.container;

public class ContainerNotFoundException extends Exception {

	public ContainerNotFoundException(String identifier) {
		super("Container '" + identifier + "' not found");
	}
}

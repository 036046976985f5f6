/*
 * Replaces the archive core's error for a container that has no index yet.
 */
package de.brametor.mailarchive.archive.container;

public class ContainerNotInitializedException extends RuntimeException {

	private final String name;

	public ContainerNotInitializedException(String name) {
		super("Container '" + name + "' not initialized: no index yet");
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

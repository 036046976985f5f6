/*
 * Replaces the archive core's build information.
 */
package de.brametor.mailarchive.utils;

public class BennoBuildTime {

	public static String coreBuildTime() {
		return "archive-core replacement";
	}
}

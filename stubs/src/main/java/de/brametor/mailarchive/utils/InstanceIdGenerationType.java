/*
 * Replaces the archive core's ways to choose the mail that an instance id is made from: each names
 * a container, SYSDATA the container of that name, FIRST_CONTAINER the first other one.
 */
package de.brametor.mailarchive.utils;

public enum InstanceIdGenerationType {
	SYSDATA, FIRST_CONTAINER
}

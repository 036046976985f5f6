/*
 * Replaces the archive core's holder of boxes that its index writer is given. This replacement
 * indexes each mail from the document alone, so the holder has no members that it calls.
 */
package de.brametor.mailarchive.archive.box;

public interface IBoxHolder {
}

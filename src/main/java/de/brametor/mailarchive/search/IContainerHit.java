/*
 * Per-container result giving the container name and its count of sent mails.
 */
package de.brametor.mailarchive.search;

public interface IContainerHit {
	public String getContainer();
	public Integer getSendedMails();
}

/*
 * One statistics row: sender and recipient addresses, size, scid, and counts of mails and mail
 * accounts.
 */
package de.brametor.mailarchive.search;

@SuppressWarnings({"WeakerAccess", "unused"})
public interface IStatsHit {
	
    String getFrom();

	String getSender();

	String[] getTo();

	String[] getCc();

	Long getSize();

	String getScid();

	Integer getMailCount();

	Integer getMailAccounts();
}

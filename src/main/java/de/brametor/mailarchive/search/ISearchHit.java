/*
 * Read-only view of one matching mail: recipients, date with timezone, subject, sender, id, and an
 * attachment flag given as a string.
 */
package de.brametor.mailarchive.search;

import java.util.Date;

@SuppressWarnings({"WeakerAccess", "unused"})
public interface ISearchHit  {
    String[] getTo();

    String[] getCc();

    String[] getBcc();

    Date getDate();

    String getTimezone();

    String getSubject();

    String getFrom();

    String getId();

    String hasAttachment();
}

/*
 * Declares the statistics call. Like search, it takes an archive, a query, a filter, a limit, a
 * sort field and flags. Four more booleans choose the sender, sender-domain, recipient and
 * recipient-domain tallies, and a string sets which stats to show. It returns a StatsAnswer whose
 * per-container results are ContainerHit trees.
 */
package de.brametor.mailarchive.rest.api;

import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.search.BadRequestException;

import java.io.IOException;
import java.text.ParseException;

public interface BennoStatsApi {

	public StatsAnswer search(String searchArchive, String query, String filterQuery, int limitRequestParameter, String sortField, boolean binary, boolean full, int addressSearch, String scidSearch, boolean filterSender, boolean filterSenderDomain, boolean filterRecipient, boolean filterRecipientDomain, String showStatsParameter) throws IOException, ParseException, BadRequestException, org.apache.lucene.queryParser.ParseException, ContainerNotFoundException, CloneNotSupportedException;

}

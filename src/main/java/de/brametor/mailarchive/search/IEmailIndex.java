/*
 * Search contract over the mail index: full searches yield ISearchResult and statistics searches
 * yield IStatsResult. Both can fail with ParseException, BadRequestException or
 * NoSuchObjectException. It also reports index dates.
 */
package de.brametor.mailarchive.search;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.queryParser.ParseException;

public interface IEmailIndex {

	ISearchResult search(String query, String sort, String order, String location, long limit, boolean exporting) throws IOException, ParseException, BadRequestException, NoSuchObjectException;

	IStatsResult statsSearch(String query, String container, String sender, long limit, boolean exporting) throws IOException, ParseException, BadRequestException, NoSuchObjectException;

    Date getFirstIndexDate();

    String getLastIndexDate(String container);
}

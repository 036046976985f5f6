/*
 * Declares the search contract, implemented over HTTP by BennoClient. It takes an archive, a query
 * and a filter query, a limit, sort settings, flags and an scid string, and returns a
 * SearchAnswer. Failures surface as I/O errors, text or Lucene parse errors, bad requests or
 * missing containers.
 */
package de.brametor.mailarchive.rest.api;

import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.search.BadRequestException;

import java.io.IOException;
import java.text.ParseException;

public interface BennoSearchApi {

	/**
	 * Search for a given query
	 */
	public SearchAnswer search(String searchArchive, String query, String filterQuery, int limitRequestParameter, String sortField, boolean asc, boolean binary, int addressSearch, String scidSearch) throws IOException, ParseException, BadRequestException, org.apache.lucene.queryParser.ParseException, ContainerNotFoundException;

}

package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.servlets.ServletTools;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;

import java.io.IOException;

import org.apache.lucene.queryParser.ParseException;

/**
 * A wrapper class for LuceneEmailIndex search implementation usable in REST context.
 */
public class LuceneIndexSearch {

	private IEmailIndex index;
	private IContainer container;

	/**
	 * Create new LuceneIndexSearch object for given container
	 *
	 * @param benno
	 * @param container
	 * @throws ContainerNotFoundException
	 */
	public LuceneIndexSearch(Benno benno, String container) throws ContainerNotFoundException {
		this.container = ServletTools.getContainer(container, benno);
		index = new LuceneEmailIndex(this.container, container);
	}

	/**
	 * Perform a search on index and return the wrapped search results.
	 *
	 * @param debugPrefix
	 *            Prefix for debug output
	 * @param sortField
	 *            Field to sort the results by
	 * @param query
	 *            Query to filter first search
	 * @param filterQuery
	 *            Filter for filtering first search
	 * @param cacheTTL
	 *            Duration to hold request results in cache
	 * @param sortAsc
	 *            true if sort is ascending, false if descending
	 * @return a search result
	 * @throws BadRequestException
	 * @throws org.apache.lucene.queryParser.ParseException
	 * @throws java.io.IOException
	 */
	public ISearchResult searchInIndex(
			final String debugPrefix,
			final String sortField, final String query, final String filterQuery,
			final int cacheTTL, final boolean sortAsc)
			throws BadRequestException,
			ParseException, IOException, NoSuchObjectException {
		// Get search results from index, errors are passed on to the caller
		return index.search(debugPrefix, sortField,
				query, filterQuery, cacheTTL,
				sortAsc);
	}

}

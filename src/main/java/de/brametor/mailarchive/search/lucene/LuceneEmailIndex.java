/*
 * Runs Lucene searches over one archive container and reports index timestamps. A query goes
 * through indexSearch, which gets the container's shared IndexSearcher through initReader, parses
 * the query with an analyzer chosen by its prefix, applies a cached filter and collects the hits
 * sorted by one field. search and statsSearch then wrap the sorted hits in a result object that
 * loads documents later from that same searcher. The searcher and reader fields are set once per
 * instance and reused, except that getFirstIndexDate clears the flag to fetch the searcher again.
 * A search with no hits throws NoSuchObjectException carrying the index's document count.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.servlets.BennoSearchServlet;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.IStatsResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.syrivo.mailarchive.rest.tools.BennoFilterManager;
import de.syrivo.mailarchive.rest.tools.BennoSearcherManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.standard.ClassicAnalyzer;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopFieldCollector;

public class LuceneEmailIndex implements IEmailIndex {
    private static final Logger LOGGER = LogManager.getLogger(BennoSearchServlet.class);

    private IContainer myContainer;
    private String searchArchive;
    /**
     * Set by initReader and reused by later calls; result objects keep this searcher to load hit
     * documents by number after the search returns.
     */
    private IndexSearcher isearcher;
    private IndexReader ireader;
    /**
     * Query and analyzer are overwritten by each indexSearch call.
     */
    private Query query;
    private Analyzer analyzer;
    @SuppressWarnings("unused")
    private String queryString;
    /**
     * Guards initReader so the searcher is fetched only once per instance; getFirstIndexDate
     * resets it to force a fresh fetch.
     */
    private boolean initialized;

    public LuceneEmailIndex(IContainer myContainer, String searchArchive) {
        this.myContainer = myContainer;
        this.searchArchive = searchArchive;
    }

    private void logDebug(String msg) {
        Logger LOGGER = LogManager.getLogger(LuceneEmailIndex.class);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(msg);
        }
    }

    @Override
    public ISearchResult search(String debugPrefix, String sortField, String queryString, String filterQuery, long cacheTTL, boolean sortAsc)
            throws IOException, ParseException, BadRequestException, NoSuchObjectException {
        TopFieldCollector results = indexSearch(debugPrefix, sortField, queryString, filterQuery, cacheTTL, sortAsc);

        // topDocs(0) returns every collected hit, starting at rank 0 and in sort order, up to the
        // collector's ten-million cap.
        ScoreDoc[] hits = results.topDocs(0).scoreDocs;
        logDebug(debugPrefix + " Query returns " + hits.length + " results");

        // numDocs counts the non-deleted documents in the whole index, not the matches; this count
        // is passed to both the exception and the result as the overall count.
        int overAll = ireader.numDocs();
        if (hits.length <= 0) {
            throw new NoSuchObjectException("No results found!", overAll);
        } else {
            return new LuceneSearchResult(hits, overAll, isearcher);
        }
    }

    /**
     * Benno only info: search and return with IndexDate of first document
     *
     * @return Date
     */
    @Override
    public Date getFirstIndexDate() {
        // Cleared so initReader asks the searcher manager again, with a cache TTL of 1000, instead
        // of reusing a searcher cached by an earlier call.
        initialized = false;
        long testCacheTTL = 1000L;
        initReader(testCacheTTL);
        String indexOlderTS = "20000101000000000";
        String indexTS = "";

        try {
            // Reads the IndexTS stored field of document number 0; a document without that field
            // falls back to the fixed 17-digit stamp above, in the yyyyMMddHHmmssSSS layout.
            indexTS = ireader.document(0).get("IndexTS");
            if (indexTS == null) {
                logDebug("Document indexed with Benno < v2.1.5");
                indexTS = indexOlderTS;
            }

            return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).parse(indexTS);
        } catch (CorruptIndexException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (java.text.ParseException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Index not yet initialized: " + e.toString());
            try {
                return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT).parse(indexOlderTS);
            } catch (java.text.ParseException parseException) {
                throw new RuntimeException(parseException);
            }
        }
    }

    /**
     * Benno only info: search and return last IndexDate of recently indexed email
     *
     * @param container
     * @return String lastIndexDate
     */
    @Override
    public String getLastIndexDate(String container) {
        long testCacheTTL = 1000L;
        initReader(testCacheTTL);
        try {
            // An empty container name returns IndexTS of the highest document number. Otherwise
            // documents are scanned downward from maxDoc - 1 and the first whose scid equals the
            // name wins, so the result is "" when none matches.
            if (container.equals("")) {
                return ireader.document(ireader.maxDoc() - 1).get("IndexTS");
            } else {
                for (int i = ireader.maxDoc() - 1; i >= 0; i--) {
                    if (ireader.document(i).get("scid").equals(container)) {
                        return ireader.document(i).get("IndexTS");
                    }
                }
            }
            return "";
        } catch (CorruptIndexException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Index not yet initialized: " + e.toString());
            return "";
        }
    }

    /**
     * Gets the container's searcher from the BennoSearcherManager obtained with cacheTTL, only
     * while initialized is false. If no searcher comes back, getIndexReader fails with
     * NullPointerException, which is rethrown naming the archive.
     */
    private void initReader(long cacheTTL) {
        if (!initialized) {
            isearcher = BennoSearcherManager.getInstance(cacheTTL).getSearcher(myContainer);
            try {
                ireader = isearcher.getIndexReader();
            } catch (NullPointerException e) {
                throw new RuntimeException("Archive \"" + searchArchive + "\" not initialized! Please import some emails", e);
            }
            initialized = true;
        }
    }

    @Override
    public IStatsResult statsSearch(String debugPrefix, String queryString, String filterQuery, long cacheTTL, boolean sortAsc)
            throws IOException, ParseException, BadRequestException, NoSuchObjectException {
        // Statistics always sort by SortableDate, which indexSearch compares as a long.
        TopFieldCollector results = indexSearch(debugPrefix, "SortableDate", queryString, filterQuery, cacheTTL, sortAsc);

        ScoreDoc[] hits = results.topDocs(0).scoreDocs;
        logDebug(debugPrefix + " Query returns " + hits.length + " results");

        int overAll = ireader.numDocs();
        if (hits.length <= 0) {
            throw new NoSuchObjectException("No results found!", overAll);
        } else {
            return new LuceneStatsResult(hits, overAll, isearcher);
        }
    }

    private TopFieldCollector indexSearch(String debugPrefix, String sortField, String queryString, String filterQuery, long cacheTTL, boolean sortAsc)
            throws IOException, NoSuchObjectException, BadRequestException, ParseException {
        logDebug(debugPrefix + " Archive: " + myContainer.getArchive().getIdentifier());
        logDebug(debugPrefix + " Container: " + myContainer.getIdentifier());

        initReader(cacheTTL);

        // A "#RepoPath:" query becomes an id term. For "#RepoPath:ab/cd/ef.eml" the prefix becomes
        // "id:", the first slash becomes an escaped colon, the later slashes are dropped and the
        // text from the last dot on is cut, which gives id:ab\:cdef.
        if (queryString.startsWith("#RepoPath:")) {
            // Search for file path
            queryString = queryString.replaceFirst("#RepoPath:", "id:");
            // The replacement yields a literal backslash and colon, so the parser reads the colon
            // as part of the term and not as a field separator.
            queryString = queryString.replaceFirst("/", "\\\\:");
            queryString = queryString.replace("/", "");

            // Only a dot after position 0 starts the cut, and the cut is made at the last dot, so
            // the text before the final dot is kept.
            if (queryString.indexOf(".") > 0) {
                queryString = queryString.substring(0, queryString.lastIndexOf("."));
            }

            // KeywordAnalyzer keeps the rewritten id as one untokenized term; every other query
            // uses a ClassicAnalyzer that matches the container's index version.
            analyzer = new KeywordAnalyzer();
        } else {
            analyzer = new ClassicAnalyzer(myContainer.getIndexVersion());
        }

        // Terms with no field name search Recipient, and leading wildcards such as *part are
        // accepted.
        QueryParser parser = new QueryParser(myContainer.getIndexVersion(), "Recipient", analyzer);
        parser.setAllowLeadingWildcard(true);

        logDebug(debugPrefix + " Request-Query: " + queryString);
        query = parser.parse(queryString);
        logDebug(debugPrefix + " Parsed-Query: " + query.toString());

        if (sortField != null) {
            logDebug(debugPrefix + " SortField: " + sortField);
        }

        Filter filter = null;
        // The filter manager is built from this parser and returns a cached filter for
        // filterQuery, or null when it cannot build one; null ends the request with
        // BadRequestException.
        CachingWrapperFilter cachingFilter = BennoFilterManager.getInstance(parser).getFilter(filterQuery);
        if (cachingFilter == null) {
            // invalid filterQuery should not be tolerated! -> throw Exception

            LOGGER.warn(debugPrefix + " Invalid filterQuery string: " + filterQuery);
            LOGGER.error(debugPrefix + "Invalid \"filterQuery\" string.");
            throw new BadRequestException("Request filter string invalid!", "Syntax error in \"filterQuery\" string.");
        }
        logDebug(debugPrefix + " Filter: " + cachingFilter.toString());

        int sortType;
        // SortableDate values are compared as longs and every other sort field as strings.
        if (sortField.equals("SortableDate")) {
            sortType = SortField.LONG;
        } else {
            sortType = SortField.STRING;
        }

        // No scores or maximum score are computed, because the results are ordered only by the
        // sort field.
        isearcher.setDefaultFieldSortScoring(false, false);
        // Keeps up to ten million hits sorted by the one field, without filling sort values,
        // scores or a maximum score.
        TopFieldCollector results = TopFieldCollector.create(new Sort(new SortField(sortField, sortType, sortAsc)),
                10000000, false, false, false, sortAsc);

        logDebug(debugPrefix + " Start searching for documents with filter.");
        // The filter limits which documents the query may match; every surviving hit goes into
        // results, which the caller reads with topDocs.
        isearcher.search(query, cachingFilter, results);
        return results;
    }
}

/*
 * Serves mail-archive statistics as JSON for GET and POST requests. Request parameters are read
 * with defaults, and Date ranges in the query and filter are rewritten to SortableDate. An inner
 * implementation then runs a stats search on each selected container, paging through the hits. It
 * tallies sender and recipient addresses and domains, mail counts and sizes per container, and per
 * SCID where SCID is active, then sorts each tally and cuts domains to a top list. The HTTP
 * session is shared state holding the last container, query, sort, filter, time and result, so a
 * repeated search can reuse the stored result.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.BennoStatsApi;
import de.brametor.mailarchive.rest.api.ContainerHit;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.api.StatsAnswer;
import de.brametor.mailarchive.rest.api.StatsHit;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IStatsHit;
import de.brametor.mailarchive.search.IStatsResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.Clock;
import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.BennoSearcherManager;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;

/**
 * One servlet instance handles every request; per-request state lives in a fresh BennoStatsApiImpl
 * and in the caller's HTTP session, not in the servlet's fields.
 */
public class BennoStatsServlet extends HttpServlet {
        private static final Logger LOGGER = LogManager.getLogger(BennoStatsServlet.class);
        private final BennoRest bennoRest;
        private final Benno benno;
        private final IBennoLicense bennoLicense;
        /**
         * Number of domain entries kept per sender or recipient domain list by compressData; the
         * showall=true parameter turns the cut off.
         */
        private final int numOfOutputDomains = 5;

    /**
     * The configuration is not captured here; doProccess asks bennoRest for it on every request.
     */
    public BennoStatsServlet(final BennoRest bennoRest, final Benno benno, final IBennoLicense bennoLicense) {
        this.bennoRest = bennoRest;
        this.benno = benno;
        this.bennoLicense = bennoLicense;
    }

    /**
     * GET and POST both go to doProccess, so they accept the same query-string or form parameters.
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        doProccess(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        doProccess(request, response);
    }

    /**
     * Status 200 and a JSON content type are set first; only the error branches below change the
     * status. A 404 is sent for an unknown archive, a 400 for an unparsable query and a 503 with
     * no body for anything else.
     */
    private void doProccess(final HttpServletRequest request, final HttpServletResponse response) {
        final HttpSession session = request.getSession();
        final String sessionId = session.getId();
        response.setContentType("application/json; charset=UTF-8");
        response.setStatus(HttpServletResponse.SC_OK);
        try {
            final BennoConfig config = bennoRest.getBennoConfig();
            String queryString = request.getParameter("query");
            try {
                // Range queries written against Date are redirected to the sortable field. For
                // example, "Date:[a TO b]" becomes "SortableDate:[a TO b]".
                if (queryString.contains("Date:[")) {
                        queryString = queryString.replaceAll("Date:\\[", "SortableDate:[");
                }
            } catch (NullPointerException npe) {
                // A missing query parameter makes contains throw, and this handler then searches
                // with "*" instead.
                LOGGER.warn(session.getId() + "Parameter \"query\" empty or not set.");
                queryString = "*";
            }
                // An empty SCID is passed on as is; for an SCID-active container, search treats
                // empty as missing and answers 400.
                String searchSCID = "";
                if (request.getParameter("scid") != null) {
                        searchSCID = request.getParameter("scid");
                }
            String filterQuery = request.getParameter("filterQuery");
            try {
                if (filterQuery.contains("Date:[")) {
                    filterQuery = filterQuery.replaceAll("Date:\\[", "SortableDate:[");
                }
            } catch (NullPointerException npe) {
                // Without a filter parameter, a fixed SortableDate range literal is used as the
                // filter.
                filterQuery = "SortableDate:[197001010000 TO 197001010000]";
                LOGGER.warn("No filter given. Set to \"SortableDate:[197001010000 TO 197001010000]\"");
            }
            final BennoStatsApiImpl impl = new BennoStatsApiImpl(response, session, config);
            // The defaults applied here are: all containers, limit 100000, sort SortableDate
            // descending, all pages, start 1, outputfield "all", and showall, decode,
            // containerlist and containersizelist all false.
            final StatsAnswer answer = impl.search(getContainerParameter(request, sessionId), queryString, filterQuery, getLimitRequestParameter(request, sessionId), getSortFieldFromRequest(request, "SortableDate"), getSortDirectionFromRequest(request, false), getAllMailFromRequest(request, true), getStartRequestParameter(request, session.getId()), getOutputFieldParameter(request, "all"), getUncompressedData(request, false), getDecodeData(request, false), getContainerListOnly(request, false), getContainerSizeListOnly(request, false), searchSCID);
            // Clears anything already buffered so the JSON answer is the only body content.
            response.resetBuffer();
            JsonUtils.write(answer, response.getWriter());
        } catch (final ContainerNotFoundException cnfe) {
            LOGGER.warn(cnfe.getMessage());
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            try {
                final SearchError errResult = new SearchError();
                errResult.setError("container not found");
                JsonUtils.write(errResult, response.getWriter());
            } catch (Exception ex) {
                LOGGER.fatal("Uncaught Excpetion", ex);
            }
        } catch (ParseException pex) {
            try {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                final SearchError errResult = new SearchError();
                errResult.setError("Invalid query");
                JsonUtils.write(errResult, response.getWriter());
                LOGGER.warn(session.getId() + " Invalid query string: " + request.getParameter("query"));
            } catch (Exception ex) {
                LOGGER.warn("Uncaught Exception", ex);
            }
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            LOGGER.fatal("Uncaught Exception", e);
        }
    }

    /**
     * A new index object is built for each page of each container; nothing here caches it.
     */
    private IEmailIndex getIndex(final IContainer myContainer, final String searchArchive) {
        return new LuceneEmailIndex(myContainer, searchArchive);
    }

    /**
     * A stored result counts as reusable only when query (including the appended SCID clause),
     * sort field, sort direction and filter all equal the stored values. The sortAsc boolean is
     * boxed and compared by value. The caller adds a separate age check against lastTime.
     */
    private boolean isResultCachedInSession(final HttpSession session, final String queryString, final String sortField, final boolean sortAsc, final String filterQuery) {
        return session.getAttribute("lastQuery") != null && session.getAttribute("lastQuery").equals(queryString)
            && session.getAttribute("lastSortField") != null && session.getAttribute("lastSortField").equals(sortField)
            && session.getAttribute("lastSortAsc") != null && session.getAttribute("lastSortAsc").equals(sortAsc)
            && session.getAttribute("lastFilterQuery").equals(filterQuery)
            && session.getAttribute("lastFirst") != null;
    }

    /**
     * Comparison is exact and case-sensitive. Any present value other than "true", such as "TRUE"
     * or "1", gives false; an absent parameter keeps the passed default.
     */
    public boolean getSortDirectionFromRequest(final HttpServletRequest request, boolean sortAsc) {
        if (request.getParameter("sortAsc") != null) {
            sortAsc = request.getParameter("sortAsc").equals("true");
        }
        return sortAsc;
    }

    /**
     * Only the exact value "false" turns paging through all results off; any other value keeps the
     * default.
     */
    public boolean getAllMailFromRequest(final HttpServletRequest request, boolean allMails) {
        if (request.getParameter("allMails") != null && request.getParameter("allMails").equals("false")) {
            allMails = false;
        }
        return allMails;
    }

    /**
     * Only "Date" and "Subject" are mapped to their Sortable fields, e.g. "Subject" becomes
     * "SortableSubject"; other names pass through unchanged.
     */
    private String getSortFieldFromRequest(final HttpServletRequest request, String sortField) {
        if (request.getParameter("sort") != null) {
            sortField = request.getParameter("sort");
            if (sortField.equals("Date") || sortField.equals("Subject")) {
                sortField = "Sortable" + sortField;
            }
        }
        return sortField;
    }

    /**
     * The start value is one-based. Values below 1 are raised to 1, e.g. "0" or "-5" become 1, and
     * unparsable text such as "abc" is logged and also gives 1.
     */
    private int getStartRequestParameter(final HttpServletRequest request, final String sessionId) {
        int start;
        if (request.getParameter("start") != null) {
            try {
                start = Integer.parseInt(request.getParameter("start"));
                if (start < 1) {
                    start = 1;
                }
            } catch (final Exception ex) {
                LOGGER.error(sessionId + " Error reading parameter \"start\": " + ex);
                start = 1;
            }
        } else {
            start = 1;
        }
        return start;
    }

    private String getOutputFieldParameter(final HttpServletRequest request, String outputField) {
        if (request.getParameter("outputfield") != null) {
            outputField = request.getParameter("outputfield");
        }
        return outputField;
    }

    /**
     * Only the exact value "true" enables the flag; this pattern is shared by the decode,
     * containerlist and containersizelist readers below.
     */
    private boolean getUncompressedData(final HttpServletRequest request, boolean uncompressedData) {
        if (request.getParameter("showall") != null && (request.getParameter("showall").equals("true"))) {
            uncompressedData = true;
        }
        return uncompressedData;
    }

    private boolean getDecodeData(final HttpServletRequest request, boolean decodeData) {
        if (request.getParameter("decode") != null && request.getParameter("decode").equals("true")) {
            decodeData = true;
        }
        return decodeData;
    }

        private boolean getContainerListOnly(final HttpServletRequest request, boolean containerListOnly) {
            if (request.getParameter("containerlist") != null && request.getParameter("containerlist").equals("true")) {
                containerListOnly = true;
            }
            return containerListOnly;
        }

        private boolean getContainerSizeListOnly(final HttpServletRequest request, boolean containerSizeList) {
            if (request.getParameter("containersizelist") != null && request.getParameter("containersizelist").equals("true")) {
                containerSizeList = true;
            }
            return containerSizeList;
    }

    /**
     * An absent archive parameter yields the empty string, which search and getContainerList read
     * as "all containers".
     */
    private String getContainerParameter(final HttpServletRequest request, final String sessionId) {
        String container;
        if (request.getParameter("archive") != null) {
            container = request.getParameter("archive");
                } else {
            container = "";
                }
        return container;
        }

    /**
     * Negative limits become 0, and a missing or unparsable limit becomes 100000, which then
     * serves as the page size in search.
     */
    private int getLimitRequestParameter(final HttpServletRequest request, final String sessionId) {
        int limit;
        if (request.getParameter("limit") != null) {
            try {
                limit = Integer.parseInt(request.getParameter("limit"));
                if (limit < 0) {
                    limit = 0;
                }
            } catch (final Exception ex) {
                LOGGER.error(sessionId + " Error reading parameter \"limit\": " + ex);
                limit = 100000;
            }
        } else {
            limit = 100000;
        }
        return limit;
    }

    private void logDebug(final String msg) {
        final Logger LOGGER = LogManager.getLogger(BennoSearchServlet.class);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(msg);
        }
    }

    /**
     * Returns the result stored by search on its last uncached run; the cast relies on only
     * IStatsResult values being put under "lastResult".
     */
    private IStatsResult getResultFromSession(final HttpSession session) {
        return (IStatsResult) session.getAttribute("lastResult");
    }

    /**
     * The result map is keyed by container identifier, so a same-named container in a later
     * archive replaces an earlier one.
     */
    private Map<String, ContainerHit> getContainerList(final BennoRest bennoRest, final String selContainer) throws ContainerNotFoundException {
        final Map<String, ContainerHit> containerList = new HashMap<>();
        final BennoConfig config = bennoRest.getBennoConfig();
        // A generator is built from the configuration on every call, so archive and container
        // changes are picked up per request.
        final ConfiguredArchiveGenerator archiveGen = new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true);
        for (final IArchive aktArchive : archiveGen.getArchives()) {
            final IContainerGenerator containerGen = aktArchive.getContainerGenerator();
            try {
                // With no selection, every container except the one named "SYSDATA" is listed;
                // otherwise each archive is asked for the named container.
                if (selContainer.isEmpty()) {
                    for (final IContainer container : containerGen.getContainers()) {
                        if (!container.getIdentifier().equals("SYSDATA")) {
                                containerList.put(container.getIdentifier(), createContainerHit(container, config));
                        }
                    }
                } else {
                    final IContainer container = containerGen.getContainer(selContainer);
                    containerList.put(container.getIdentifier(), createContainerHit(container, config));
                }
            } catch (Exception ex) {
                LOGGER.error("Unexcpeted excpetion: " + " " + ex);

            }
        }
        // Only a named selection that no archive could supply is an error; an empty installation
        // with no selection returns an empty map.
        if (!selContainer.isEmpty() && containerList.isEmpty()) {
            throw new ContainerNotFoundException(selContainer);
        }
        return containerList;
    }

    /**
     * The mail count is the live document count of the container's index reader, taken from the
     * shared searcher manager configured with the index cache TTL.
     */
    private ContainerHit createContainerHit(IContainer container, BennoConfig config) {
        final ContainerHit containerHit = new ContainerHit();
        containerHit.setContainerName(container.getIdentifier());
        containerHit.setRepoPath(container.getBoxGenerator().getBoxGeneratorConfig().getDirectory());
        containerHit.setIndexPath(container.getIndexPathString());
        containerHit.setMailCount(BennoSearcherManager.getInstance(config.getBennoRestConfig().getIndexCacheTTL()).getSearcher(container).getIndexReader().numDocs());
        return containerHit;
    }

    /**
     * Created once per request, so its counters and maps start empty each time. They persist
     * across every container and hit handled by one search call, except where search resets them
     * between containers.
     */
    private class BennoStatsApiImpl implements BennoStatsApi {
        private final HttpSession session;
        private final BennoConfig config;
        private final HttpServletResponse response;
        /**
         * These maps give each full address and each domain a sequential number, used to replace
         * real names in the output when decode is false.
         */
        private Map<String, Integer> encodeIndexAddressNumber = new HashMap<>();
        private Map<String, Integer> encodeIndexDomainNumber = new HashMap<>();
        private Integer indexMailAddress = 0;
        private Integer indexMailDomain = 0;
        /**
         * Set by the address update and read by the domain update that follows it for the same
         * address. That order lets a domain count how many distinct addresses it has seen.
         */
        private boolean newAddress = true;
        /**
         * splitAddress sets mailWarning when an address has no "@"; search turns it into at most
         * one counted warning per hit.
         */
        Integer sumMailWarnings = 0;
        boolean mailWarning = false;


        BennoStatsApiImpl(final HttpServletResponse response, final HttpSession session, final BennoConfig config) {
            this.response = response;
            this.session = session;
            this.config = config;
        }


        /**
         * Returns null after writing a 400 itself when an SCID-active container is searched
         * without a usable SCID. When only the container list is requested, the list from
         * getContainerList is returned without searching.
         */
        @Override
        public StatsAnswer search(String searchArchive, String queryString, String filterQuery, final int limit, final String sortField,
                                        final boolean sortAsc, final boolean allMails, int startValue, final String outputField,
                                        final boolean uncompressedData, final boolean decodeData, final boolean containerListOnly,
                                        final boolean containerSizeListOnly, final String searchSCID) throws IOException, BadRequestException,
                                        ParseException, ContainerNotFoundException {
            final StatsAnswer answer = new StatsAnswer();
            Map<String, ContainerHit> containers = new HashMap<>();
            final String sessionId = session.getId();
            Integer mailErrors = 0;
            long maxMailSize = 0;
            int mailCount = 0;
            int start = 1;
            boolean existsNextResult = false;
            Map<String, ContainerHit> containerList;
            if (searchArchive.isEmpty()) {
                containerList = getContainerList(bennoRest, "");
            } else {
                containerList = getContainerList(bennoRest, searchArchive);
            }
            boolean isScidFilterSet = false;
            // The original query is kept so each container starts from it before its own SCID
            // clause is added.
            final String requestQueryString = queryString;
            // Container list only: counts come from createContainerHit's index document count, and
            // no stats search is run.
            if (containerListOnly && !containerSizeListOnly) {
                containers = containerList;
            } else {
                // The page position, query, SCID flag and newAddress flag are reset for each
                // container so nothing from the previous container leaks into its search.
                for (Map.Entry<String, ContainerHit> configContainerHit : containerList.entrySet()) {
                    final ContainerHit containerHit = configContainerHit.getValue();
                    searchArchive = containerHit.getContainerName();
                    newAddress = true;
                    start = startValue;
                    queryString = requestQueryString;
                    isScidFilterSet = false;
                    // Pages through the result limit hits at a time. For example, with start 1 and
                    // limit 100 the first page covers hit indexes 0 to 99, then start becomes 101
                    // and the page at index 100 is checked. Paging continues only when allMails is
                    // set and that next page has hits.
                    do {
                        try {
                            final int hitIndex = start - 1;
                            session.setAttribute("lastFirst", start);
                            IStatsResult result;
                            long cacheTTL = config.getBennoRestConfig().getIndexCacheTTL();
                            final IContainer myContainer;
                            if ((session.getAttribute("myContainer") != null) && (session.getAttribute("myArchive") != null) && (session.getAttribute("myContainer") == searchArchive)) {
                                myContainer = (IContainer) session.getAttribute("myContainer");
                            } else {
                                // A newly resolved container is stored in the session, and the
                                // last query is cleared so a stored result from another container
                                // is never reused. A cache TTL of 0 is also passed to this search.
                                myContainer = ServletTools.getContainer(searchArchive, benno);
                                session.setAttribute("myContainer", myContainer);
                                session.setAttribute("lastQuery", null);
                                cacheTTL = 0;
                            }

                            final IEmailIndex index = getIndex(myContainer, searchArchive);
                            final String licenseStatus = bennoLicense.getLicenseStatus();
                            // With an "INVALID" license status the filter is replaced by "*".
                            if (licenseStatus.equals("INVALID")) {
                                filterQuery = "*";
                            }
                            String scidQuery = "";
                            // For SCID containers, a query like "from:x" with SCID "a b" becomes
                            // "from:x AND (scid:ab)", since spaces are removed. Containers without
                            // SCID get " AND NOT scid:* " appended instead.
                            if (myContainer.isScidActive() && !isScidFilterSet) {
                                if (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals("")) {
                                    LOGGER.error(sessionId + " SCID is active and the parameter is not set in your query.");
                                    BennoLicense.badRequest(response, "SCID is missing", "Please add the SCID parameter to your query", HttpServletResponse.SC_BAD_REQUEST);
                                    return null;
                                } else {
                                    scidQuery = " AND (scid:" + searchSCID.replace(" ", "") + ")";
                                }
                            } else {
                                scidQuery = " AND NOT scid:* ";
                            }
                            // The clause is appended once per container; later pages reuse the
                            // already extended query.
                            if (!isScidFilterSet) {
                                queryString = queryString + scidQuery;
                                isScidFilterSet = true;
                            }
                            answer.setLicenseValid(licenseStatus);
                            LOGGER.debug("Stats search Query: " + queryString);
                            LOGGER.debug("Stats search FilterQuery: " + filterQuery);
                            // Reuse needs matching parameters and a stored lastTime no more than
                            // 120000 apart from the current clock value's getTime.
                            if (isResultCachedInSession(session, queryString, sortField, sortAsc, filterQuery)
                                            && (Clock.getProvider().newDate().getTime() - (long) session.getAttribute("lastTime")) <= 120000) {
                                result = getResultFromSession(session);
                                logDebug(sessionId + " Using cached result - Result from: " + session.getAttribute("lastTime"));
                                logDebug(sessionId + " Time-Diff: " + (Clock.getProvider().newDate().getTime() - (long) session.getAttribute("lastTime")));
                            } else {
                                // A fresh search replaces all stored session values together, so a
                                // later isResultCachedInSession check compares against this run.
                                result = index.statsSearch(sessionId, queryString, filterQuery, cacheTTL, sortAsc);
                                session.setAttribute("lastTime", Clock.getProvider().newDate().getTime());
                                session.setAttribute("lastQuery", queryString);
                                session.setAttribute("lastResult", result);
                                session.setAttribute("lastSortField", sortField);
                                session.setAttribute("lastFilterQuery", filterQuery);
                                session.setAttribute("lastSortAsc", sortAsc);
                            }
                            // Takes the current page: up to limit hits from the zero-based
                            // hitIndex.
                            final Iterable<IStatsHit> hits = result.getStatsHits(hitIndex, limit);
                            LOGGER.debug("Stats search found mails: " + result.getHitCount());
                            LOGGER.debug("Stats search overall mails: " + result.getOverallHitCount());
                            for (final IStatsHit hit : hits) {
                                try {
                                    String container;
                                    ContainerHit containerTempHit;
                                    // On SCID containers each hit goes to a child entry keyed by
                                    // the hit's SCID under the container's parent entry. The
                                    // parent's address and domain maps are cleared on first use
                                    // because only the children carry tallies.
                                    if (myContainer.isScidActive()) {
                                        container = hit.getScid();
                                        if (!containers.containsKey(myContainer.getIdentifier()) || !containers.get(myContainer.getIdentifier()).getScidcontainer().containsKey(container)) {
                                            containerTempHit = new ContainerHit();
                                            containerTempHit.setScid(true);
                                            containerTempHit.setContainerName(container);
                                            // A child's repository path is the parent path plus
                                            // "/", the SCID and "/repo"; the index path is shared
                                            // with the parent.
                                            containerTempHit.setRepoPath(containerHit.getRepoPath() + "/" + container + "/repo");
                                            containerTempHit.setIndexPath(containerHit.getIndexPath());
                                            if (!containers.containsKey(myContainer.getIdentifier())) {
                                                containerList.get(myContainer.getIdentifier()).setScid(true);
                                                containerList.get(myContainer.getIdentifier()).setAddresses(null);
                                                containerList.get(myContainer.getIdentifier()).setDomains(null);
                                                containers.put(myContainer.getIdentifier(), containerList.get(myContainer.getIdentifier()));
                                            }
                                        } else {
                                            containerTempHit = containers.get(myContainer.getIdentifier()).getScidcontainer().get(container);
                                        }
                                    } else {
                                        // Without SCID, a single entry per container identifier
                                        // collects all hits of that container.
                                        container = myContainer.getIdentifier();
                                        if (!containers.containsKey(container)) {
                                            containerTempHit = new ContainerHit();
                                            containerTempHit.setScid(false);
                                            containerTempHit.setContainerName(container);
                                            containerTempHit.setScidcontainer(null);
                                            containerTempHit.setRepoPath(containerHit.getRepoPath());
                                            containerTempHit.setIndexPath(containerHit.getIndexPath());
                                        } else {
                                            containerTempHit = containers.get(myContainer.getIdentifier());
                                        }
                                    }
                                    String[] mailAddress;
                                    try {
                                        // The From value is lowercased and split; when getFrom
                                        // yields null, the Sender field is used instead.
                                        mailAddress = splitAddress(hit.getFrom().toLowerCase(), decodeData);
                                    } catch (NullPointerException npe) {
                                        mailAddress = splitAddress(hit.getSender().toLowerCase(), decodeData);
                                    }
                                    // The address must be updated before its domain, because the
                                    // domain update reads the newAddress flag the address update
                                    // just set.
                                    containerTempHit.setSender(setAddressOrDomainPart(hit, mailAddress[0], false, containerTempHit.getSender()));
                                    containerTempHit.setSenderDomain(setAddressOrDomainPart(hit, mailAddress[1], true, containerTempHit.getSenderDomain()));
                                    //----------------------------
                                    // Set all To and CC addresses
                                    //----------------------------
                                    final List<String[]> toCcList = new ArrayList<>();
                                    toCcList.add(hit.getTo());
                                    toCcList.add(hit.getCc());
                                    // The last index date is looked up once per entry, when it is
                                    // still empty. SCID children query by their SCID, and their
                                    // parent and entries without SCID query with "".
                                    if (containerTempHit.getLastIndexDate().equals("") && myContainer.isScidActive()) {
                                        containerTempHit.setLastIndexDate(index.getLastIndexDate(container));
                                        if (containers.get(myContainer.getIdentifier()).getLastIndexDate().equals("")) {
                                            containers.get(myContainer.getIdentifier()).setLastIndexDate(index.getLastIndexDate(""));
                                        }
                                    } else if (containerTempHit.getLastIndexDate().equals("") && !myContainer.isScidActive()) {
                                        containerTempHit.setLastIndexDate(index.getLastIndexDate(""));
                                    }
                                    // Every To and Cc entry counts as a recipient, so one mail
                                    // with three recipients adds three recipient counts.
                                    for (final String[] toCcElement : toCcList) {
                                        for (final String toCcItem : toCcElement) {
                                            mailAddress = splitAddress(toCcItem.toLowerCase(), decodeData);
                                            containerTempHit.setRecipient(setAddressOrDomainPart(hit, mailAddress[0], false, containerTempHit.getRecipient()));
                                            containerTempHit.setRecipientDomain(setAddressOrDomainPart(hit, mailAddress[1], true, containerTempHit.getRecipientDomain()));
                                        }
                                    }
                                    // Total Size
                                    final Long mailSize = hit.getSize();
                                    // Only positive sizes are added, to the overall total and the
                                    // entry. On SCID containers they are also added to the
                                    // parent's size.
                                    if (mailSize > 0) {
                                        maxMailSize = maxMailSize + mailSize;
                                        containerTempHit.setContainerSize(containerTempHit.getContainerSize() + mailSize);
                                        if (myContainer.isScidActive()) {
                                            containers.get(myContainer.getIdentifier()).setContainerSize(containers.get(myContainer.getIdentifier()).getContainerSize() + mailSize);
                                        }
                                    }
                                    // Collect Mails
                                    containerTempHit.setMailCount(containerTempHit.getMailCount() + 1);
                                    mailCount = mailCount + 1;
                                    // Several addresses without "@" in one hit still add only one
                                    // warning, since the flag is cleared here.
                                    if (mailWarning) {
                                        sumMailWarnings++;
                                        mailWarning = false;
                                    }
                                    // SCID children are written back into the parent's
                                    // scidcontainer map, which is created here if still empty;
                                    // otherwise the entry is stored directly under its container
                                    // identifier.
                                    if (myContainer.isScidActive()) {
                                        Map<String, ContainerHit> scidContainer = new HashMap<>();
                                        if (!(containers.get(myContainer.getIdentifier()).getScidcontainer().isEmpty())) {
                                            scidContainer = containers.get(myContainer.getIdentifier()).getScidcontainer();
                                        }
                                        scidContainer.put(container, containerTempHit);
                                        containers.get(myContainer.getIdentifier()).setScidcontainer(scidContainer);
                                    } else {
                                        containers.put(myContainer.getIdentifier(), containerTempHit);
                                    }
                                } catch (Exception ex) {
                                    LOGGER.error("Mail cannot be set to stats JSON response.", ex);
                                    mailErrors++;
                                }
                            }
                            start = start + limit;
                            // Looks at the page starting at the new position to decide whether the
                            // do-while loop should go on.
                            existsNextResult = result.getStatsHits(start - 1, limit).iterator().hasNext();
                            LOGGER.debug("Determine other mail objects start: " + start + " limit: " + limit);
                            LOGGER.debug("Found new mails : " + existsNextResult);

                        } catch (final NoSuchObjectException nsoe) {
                            try {
                                // A missing object marks the answer's total mail size as -1.
                                answer.setMaxMailSize(-1L);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    } while (existsNextResult && allMails);
                    // Every entry gathered so far is sorted and trimmed, not only the current
                    // container's. SCID children are handled in their parent's scidcontainer map.
                    if (!containerSizeListOnly) {
                        for (Map.Entry<String, ContainerHit> containerTemp: containers.entrySet()) {
                            if (containerTemp.getValue().isScid()) {
                                for (Map.Entry<String, ContainerHit> scidContainer: containerTemp.getValue().getScidcontainer().entrySet()) {
                                    sortAndCompressAddress(scidContainer.getValue(), containerTemp.getValue().getScidcontainer(), sortField, sortAsc, uncompressedData);
                                }
                            } else {
                                sortAndCompressAddress(containerTemp.getValue(), containers, sortField, sortAsc, uncompressedData);
                            }
                        }
                    }
                    // Pseudonym numbering restarts for each container, so one address can get
                    // different numbers in different containers.
                    indexMailAddress = 0;
                    indexMailDomain = 0;
                    encodeIndexAddressNumber.clear();
                    encodeIndexDomainNumber.clear();
                }
                // Totals over all containers are reported unless only container sizes were
                // requested.
                if (!containerSizeListOnly) {
                    answer.setCollectCount(mailCount);
                    answer.setMaxMailSize(maxMailSize);
                    answer.setCollectWarnings(sumMailWarnings);
                    answer.setCollectErrors(mailErrors);
                }
            }
            answer.setHostInfo(bennoRest.getHostInfo());
            answer.setInstanceId(bennoRest.getMyInstanceId());
            // The reported query is the last container's query including its SCID clause, or the
            // request query when nothing was searched.
            answer.setQuery(queryString);
            answer.setFilter(filterQuery);
            answer.setContainers(containers);
            return answer;
        }

        private String[] encodeAddress(String[] mailAddress, boolean decodeData) {
            final String[] encodedAddress = new String[2];
            // Only the first two split parts are used, and both outputs start from them; the first
            // output is a full address, not just the local part.
            final String fullAddress = mailAddress[0] + "@" + mailAddress[1];
            if (!decodeData) {
                try {
                    if (encodeIndexAddressNumber.get(fullAddress) == null) {
                        encodeIndexAddressNumber.put(fullAddress, indexMailAddress);
                        indexMailAddress++;
                    }
                    encodedAddress[0] = "address_" + encodeIndexAddressNumber.get(fullAddress);
                    if (encodeIndexDomainNumber.get(mailAddress[1]) == null) {
                        encodeIndexDomainNumber.put(mailAddress[1], indexMailDomain);
                        indexMailDomain++;
                    }
                    encodedAddress[1] = "domain_" + encodeIndexDomainNumber.get(mailAddress[1]);
                    encodedAddress[0] = encodedAddress[0] + "@" + encodedAddress[1];
                } catch (Exception ignored) {}
            } else {
                // With decode true the real full address and domain are returned in the same
                // two-slot shape.
                encodedAddress[0] = mailAddress[0] + "@" + mailAddress[1];
                encodedAddress[1] = mailAddress[1];
            }
            return encodedAddress;
        }

        /**
         * The four tallies are copied into lists and ordered with StatsHit's comparator for the
         * sort field and direction. Domains are then trimmed to a top list, and the results are
         * stored under "sender" and "recipient" on the entry found by container name in the given
         * map.
         */
        private void sortAndCompressAddress(ContainerHit fullContainer, Map<String, ContainerHit> fullContainerMap, String sortField, boolean sortAsc, boolean uncompressedData) {
            final ArrayList<StatsHit> senderSort = new ArrayList<>(fullContainer.getSender().values());
            final ArrayList<StatsHit> senderDomainSort = new ArrayList<>(fullContainer.getSenderDomain().values());
            final ArrayList<StatsHit> recipientSort = new ArrayList<>(fullContainer.getRecipient().values());
            final ArrayList<StatsHit> recipientDomainSort = new ArrayList<>(fullContainer.getRecipientDomain().values());
            Collections.sort(senderSort, StatsHit.getCompByField(sortField, sortAsc));
            Collections.sort(senderDomainSort, StatsHit.getCompByField(sortField, sortAsc));
            Collections.sort(recipientSort, StatsHit.getCompByField(sortField, sortAsc));
            Collections.sort(recipientDomainSort, StatsHit.getCompByField(sortField, sortAsc));
            //-------------------
            // Compress to "Top x"
            //-------------------
            compressData(uncompressedData, senderDomainSort, senderSort);
            compressData(uncompressedData, recipientDomainSort, recipientSort);
            final Map<String, ArrayList<StatsHit>> senderAndRecipient = new HashMap<>();
            senderAndRecipient.put("sender", senderSort);
            senderAndRecipient.put("recipient", recipientSort);
            final Map<String, ArrayList<StatsHit>> senderAndRecipientDomain = new HashMap<>();
            senderAndRecipientDomain.put("sender", senderDomainSort);
            senderAndRecipientDomain.put("recipient", recipientDomainSort);
            fullContainerMap.get(fullContainer.getContainerName()).setAddresses(senderAndRecipient);
            fullContainerMap.get(fullContainer.getContainerName()).setDomains(senderAndRecipientDomain);
        }

        /**
         * Keeps the first numOfOutputDomains domains, the top ones after sorting, and removes any
         * address ending in "@" plus a removed domain. For example, with seven sorted domains,
         * domains six and seven go and so do their addresses. The whole method does nothing when
         * uncompressed output was requested.
         */
        private void compressData(boolean uncompressedData, ArrayList<StatsHit> domainList, ArrayList<StatsHit> addressList) {
            final ArrayList<StatsHit> removedDomainList = new ArrayList<>();
            if (!uncompressedData) {
                int i = numOfOutputDomains;
                while (i <= domainList.size() - 1) {
                    removedDomainList.add(domainList.get(i));
                    domainList.remove(i);
                    i = numOfOutputDomains;
                }
                for (int j = 0; j < addressList.size(); j++) {
                    for (int k = 0; k < removedDomainList.size(); k++) {
                        try {
                            if (addressList.get(j).getAddress().endsWith("@" + removedDomainList.get(k).getAddress())) {
                                // The index is decremented after removing so the element that
                                // moves into this slot is checked next.
                                addressList.remove(j--);
                                break;
                            }
                        } catch (IndexOutOfBoundsException ex) {
                            LOGGER.debug("Entry can't be found in addressList and can't removed", ex);
                        }
                    }
                }
            }
        }

        /**
         * A new address gets counts of 1 and sets newAddress; a new domain also starts at 1.
         * Existing entries add one mail and the hit's size, and an existing domain gains an
         * account only when the address just processed was new. For bob@ex, amy@ex, bob@ex the
         * domain's accounts go 1, 2, 2 and its mail count 1, 2, 3. Any exception leaves the map as
         * it was and returns it.
         */
        private Map<String, StatsHit> setAddressOrDomainPart(IStatsHit statsHit, String addressPart, boolean isDomain, Map<String, StatsHit> addressOrDomain) {
            try {
                StatsHit tempStatsHit;
                if (addressOrDomain.get(addressPart) == null) {
                    if (!(isDomain)) {
                        tempStatsHit = ServletTools.createStatsHit(statsHit);
                        tempStatsHit.setAddress(addressPart);
                        tempStatsHit.setMailAccounts(1);
                        tempStatsHit.setMailCount(1);
                        newAddress = true;
                    } else {
                        tempStatsHit = new StatsHit();
                        tempStatsHit.setMailCount(1);
                        tempStatsHit.setMailAccounts(1);
                        tempStatsHit.setAddress(addressPart);
                        tempStatsHit.setSize(statsHit.getSize());
                        newAddress = false;
                    }
                } else {
                    if (!(isDomain)) {
                        tempStatsHit = addressOrDomain.get(addressPart);
                        tempStatsHit.setMailCount(tempStatsHit.getMailCount() + 1);
                        tempStatsHit.setSize(tempStatsHit.getSize() + statsHit.getSize());
                        newAddress = false;
                    } else {
                        tempStatsHit = addressOrDomain.get(addressPart);
                        tempStatsHit.setMailCount(tempStatsHit.getMailCount() + 1);
                        tempStatsHit.setSize(tempStatsHit.getSize() + statsHit.getSize());
                        if (newAddress) {
                            tempStatsHit.setMailAccounts(tempStatsHit.getMailAccounts() + 1);
                        }
                    }
                }
                addressOrDomain.put(addressPart, tempStatsHit);
                return addressOrDomain;
            } catch (Exception ex) {}
            return addressOrDomain;
        }

        /**
         * Text without "@" is kept unencoded as the first part with "<not-set>" as the domain and
         * raises the warning flag. Input like "bob@" splits into a single part, so encodeAddress
         * fails and both parts become "<not-set>".
         */
        private String[] splitAddress(String mailAddress, boolean decodeData) {
            String[] parts = new String[2];
            try {
                if (mailAddress.contains("@")) {
                    parts = mailAddress.split("@");
                    parts = encodeAddress(parts, decodeData);
                } else {
                    parts[0] = mailAddress;
                    parts[1] = "<not-set>";
                    mailWarning = true;
                }
            } catch (Exception ex) {
                LOGGER.error("Mail count error: " + mailAddress + ": " + ex);
                parts[0] = "<not-set>";
                parts[1] = "<not-set>";
            }
            return parts;
        }
    }
}

/*
 * Answers archive search requests over GET and POST with JSON. doProcess checks the plugin
 * license, reads and rewrites the query and filterQuery parameters, then passes them to an inner
 * BennoSearchApi implementation along with paging and sort values parsed by the helper methods.
 * That implementation resolves the container, reusing one kept in the HTTP session. It applies
 * license and SCID restrictions to the query strings, then either reuses a result cached in the
 * session or runs a new index search, and copies the requested page of hits into a SearchAnswer.
 * The session attributes lastQuery, lastSortField, lastSortAsc, lastFilterQuery, lastFirst,
 * lastTime and lastResult form the cache shared by search and isResultCachedInSession. doProcess
 * maps exceptions from the search to HTTP statuses.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.ContainerNotInitializedException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.BennoSearchApi;
import de.brametor.mailarchive.rest.api.InitError;
import de.brametor.mailarchive.rest.api.SearchAnswer;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.api.SearchHit;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.brametor.mailarchive.search.BadRequestException;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;
import de.syrivo.mailarchive.rest.tools.IpAddressExtractor;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;

/**
 * BennoSearch - Search servlet
 *
 */
public class BennoSearchServlet extends HttpServlet {
	private static final Logger LOGGER = LogManager.getLogger(BennoSearchServlet.class);
	boolean debugEnabled = LOGGER.isDebugEnabled();

	private final BennoRest bennoRest;
	private final Benno benno;

	/**
	 * Plugin name or null. When set, the license's plugin string must contain it, the search uses
	 * the plugin test-period check, and a "name#date" entry in the license supplies an expiry
	 * date.
	 */
	private final String plugin;
	private final ILicense license;

	/**
	 * Receives the plugin expiry computed in search and performs the test-period and
	 * license-status checks.
	 */
	private final IBennoLicense bennoLicense;

	private final IpAddressExtractor ipAddressExtractor;

	public BennoSearchServlet(BennoRest bennoRest, Benno benno, ILicense license, String plugin, IBennoLicense bennoLicense, IpAddressExtractor ipAddressExtractor) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
		this.plugin = plugin;
		this.bennoLicense = bennoLicense;
		this.ipAddressExtractor = ipAddressExtractor;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);

	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	/**
	 * General task processing for all request types.
	 *
	 * @param request
	 * @param response
	 */
	private void doProcess(HttpServletRequest request, HttpServletResponse response) {
		// getSession() creates a session if none exists. Its id prefixes log lines and is passed
		// to the index search, and the session itself holds the container and the result cache.
		final HttpSession session = request.getSession();
		final String sessionId = session.getId();
		final String ipAddress = ipAddressExtractor.extractIpAddress(request);
		LOGGER.info("Request from {} to container {}", ipAddress, request.getParameter("archive"));
		// JSON content type and status 200 are set up front; every error branch below overwrites
		// the status.
		response.setContentType("application/json; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			BennoConfig config = bennoRest.getBennoConfig();

			// With plugin "x", a license whose plugin string is null or does not contain "x" ends
			// the request with 407 before any parameter is read.
			if (plugin != null && (license.getPlugin() == null || !license.getPlugin().contains(plugin))) {
				LOGGER.error(sessionId + "License is not working with " + plugin);
				badRequest(response, "License is not compatible", "License is not working with " + plugin, 407);
				return;
			}

			String queryString = request.getParameter("query");

			// A missing query parameter makes contains throw NullPointerException, which becomes a
			// 400 response. The rewrite sends range queries to the sortable date field, e.g.
			// "Date:[20200101 TO 20201231]" becomes "SortableDate:[20200101 TO 20201231]".
			try{
				if(queryString.contains("Date:[")){
					queryString = queryString.replaceAll("Date:\\[","SortableDate:[");
				}
			} catch (NullPointerException npe) {
				LOGGER.error(session.getId() + "Parameter \"query\" empty or not set.");
				badRequest(response, "Parameter query not set", "Parameter query must be given in request", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			// scid is optional here and stays an empty string when absent; whether it is required
			// is decided later in search from the container.
			String searchSCID = "";
			if(request.getParameter("scid") != null) {
				searchSCID =request.getParameter("scid");
			}

			// filterQuery is mandatory in the same way as query and gets the same date-field
			// rewrite.
			String filterQuery = request.getParameter("filterQuery");
			try{
				if(filterQuery.contains("Date:[")){
					filterQuery = filterQuery.replaceAll("Date:\\[","SortableDate:[");
				}
			} catch (NullPointerException npe){
				LOGGER.error(session.getId() + "Parameter \"filterQuery\" empty or not set.");
				badRequest(response, "Parameter filterQuery not set", "Parameter filterQuery must be given in request", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			final BennoSearchApi search = new BennoSearchApiImpl(response, session, config);
			// Defaults passed through the helpers: limit 20, sort field SortableDate, full false,
			// sortAsc false, start 1.
			final SearchAnswer answer = search.search(request.getParameter("archive"), queryString, filterQuery,
					getLimitRequestParameter(request, sessionId),
					getSortFieldFromRequest(request, "SortableDate" /* go default to email.Date */),
					getFullRequestParameter(request, false), getSortDirectionFromRequest(request, false),
					getStartRequestParameter(request, session.getId()), searchSCID);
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
			} catch (final Exception ex) {
				LOGGER.fatal("Uncaught Excpetion", ex);
			}
		} catch (final ContainerNotInitializedException cnie) {
			LOGGER.warn(cnie.getMessage());
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			try {
				final InitError initError = new InitError("container not initialized", cnie.getName());
				JsonUtils.write(initError, response.getWriter());
			} catch (final Exception ex) {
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
		} catch (IllegalStateException e) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			LOGGER.debug("Illegal state: ", e);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			LOGGER.fatal("Uncaught Exception", e);
		}
	}

	/**
	 * Returns a Lucene Index for the given container.
	 *
	 * @param myContainer Container Object
	 * @return Index object
	 */
	private IEmailIndex getIndex(IContainer myContainer, String searchArchive) {
		// A new index object is built on every search call; only the container, not the index, is
		// kept in the session.
		return new LuceneEmailIndex(myContainer, searchArchive);
	}

	/**
	 * The same request was made with almost no time in between - If the search
	 * result is cached (paging) from last search we want to reuse it and not create
	 * a new result
	 *
	 * @param session
	 * @param queryString
	 * @param sortField
	 * @param sortAsc
	 * @return
	 */
	private boolean isResultCachedInSession(HttpSession session, String queryString, String sortField, boolean sortAsc, String filterQuery) {
		// A hit requires query, sort field, sort direction and filter query to equal the stored
		// values and lastFirst to be set. The 120-second age limit is checked by the caller.
		return session.getAttribute("lastQuery") != null && session.getAttribute("lastQuery").equals(queryString)
				&& session.getAttribute("lastSortField") != null
				&& session.getAttribute("lastSortField").equals(sortField) && session.getAttribute("lastSortAsc") != null
				&& session.getAttribute("lastSortAsc").equals(sortAsc) &&
				(session.getAttribute("lastFilterQuery")).equals(filterQuery) && session.getAttribute("lastFirst") != null;
	}

	/**
	 * Get full flag from parameters.
	 *
	 * @param request
	 * @return full flag if present
	 */
	private boolean getFullRequestParameter(HttpServletRequest request, boolean full) {
		// Only the exact string "true" turns full mode on; any other value keeps the passed
		// default.
		if (request.getParameter("full") != null && request.getParameter("full").equals("true")) {
			full = true;
		}
		return full;
	}

	/**
	 * Get sort direction from request
	 *
	 * @param request
	 * @return
	 */
	public boolean getSortDirectionFromRequest(HttpServletRequest request, boolean sortAsc) {
		if (request.getParameter("sortAsc") != null && request.getParameter("sortAsc").equals("false")) {
			sortAsc = true;
		}
		return sortAsc;
	}

	/**
	 * Get sort parameter from request
	 *
	 * @param request
	 * @return
	 */
	public String getSortFieldFromRequest(HttpServletRequest request, String sortField) {
		// "Date" and "Subject" map to their sortable fields, e.g. sort=Subject gives
		// SortableSubject. Other names pass through unchanged, and an absent parameter keeps the
		// default.
		if (request.getParameter("sort") != null) {
			sortField = request.getParameter("sort");
			if (sortField.equals("Date") || sortField.equals("Subject")) {
				sortField = "Sortable" + sortField;
			}
		}
		return sortField;
	}

	/**
	 * Get start request parameter
	 *
	 * @param request
	 * @param sessionId
	 * @return start parameter if present
	 */
	private int getStartRequestParameter(HttpServletRequest request, String sessionId) {
		int start;
		// start is 1-based. A missing, non-numeric or below-1 value gives 1, e.g. start=0 or
		// start=abc both give 1.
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

	/**
	 * Get limit request parameter
	 *
	 * @param request
	 * @param sessionId
	 * @return limit parameter if present
	 */
	private int getLimitRequestParameter(HttpServletRequest request, String sessionId) {
		int limit;
		// A missing or unparsable limit gives 20, and negative values clamp to 0 (e.g. -5 gives
		// 0). There is no upper bound.
		if (request.getParameter("limit") != null) {
			try {
				limit = Integer.parseInt(request.getParameter("limit"));
				if (limit < 0) {
					limit = 0;
				}
			} catch (final Exception ex) {
				LOGGER.error(sessionId + " Error reading parameter \"limit\": " + ex);
				limit = 20;
			}
		} else {
			limit = 20;
		}
		return limit;
	}

	/**
	 * Returns the search result cached in the session.
	 *
	 * @param session
	 * @return cached search result
	 */
	private ISearchResult getResultFromSession(HttpSession session) {
		// Returns null if search never stored a result in this session.
		return (ISearchResult) session.getAttribute("lastResult");
	}

	/**
	 * Write http error to response.
	 *
	 * @param response
	 * @param title     of the error message
	 * @param content   of the error message
	 * @param errorCode http status code
	 * @throws IOException
	 */
	private static void badRequest(HttpServletResponse response, String title, String content, Integer errorCode) throws IOException {
		// Sets the status, writes a small HTML error page and flushes, which commits the response.
		response.setStatus(errorCode);

		response.getWriter().print("<html><head>");
		response.getWriter().print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
		response.getWriter().print("<title>" + title + "</title>");
		response.getWriter().print("<h2>HTTP ERROR: " + errorCode + "</h2>");
		response.getWriter().print("<p>" + content + "</p>");
		response.flushBuffer();
	}

	/**
	 * Logs a debug message if debug logging is enabled.
	 *
	 * @param msg
	 */
	private void logDebug(String msg) {
		// The debug level is checked before the message is passed on.
		final Logger LOGGER = LogManager.getLogger(BennoSearchServlet.class);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(msg);
		}
	}

	/**
	 * Per-request implementation holding this request's response, session and configuration. It
	 * reads plugin, license and bennoLicense from the enclosing servlet.
	 */
	private class BennoSearchApiImpl implements BennoSearchApi {

		private final HttpSession session;
		private final BennoConfig config;
		private final HttpServletResponse response;

		BennoSearchApiImpl(HttpServletResponse response, HttpSession session, BennoConfig config) {
			this.response = response;
			this.session = session;
			this.config = config;
		}

		@Override
		public SearchAnswer search(final String searchArchive, String queryString, String filterQuery, final int limit,
				final String sortField, final boolean full, final boolean sortAsc, final int start, String searchSCID)
				throws IOException, java.text.ParseException, BadRequestException, ParseException, ContainerNotFoundException {
			// JSON result
			final SearchAnswer answer = new SearchAnswer();
			String sessionId = session.getId();

			try {
				// Converts the 1-based start into the 0-based offset used by getHits, e.g. start
				// 21 gives offset 20.
				int hitIndex = start - 1;
				session.setAttribute("lastFirst", start);
				// Index cache TTL from the REST config; it is forced to 0 below when the container
				// changes.
				long cacheTTL = config.getBennoRestConfig().getIndexCacheTTL();
				IContainer myContainer = null;
				// The session's container is reused only when its identifier matches searchArchive
				// case-insensitively. Otherwise it is looked up across all archives and stored,
				// and lastQuery is cleared so the result cache cannot match.
				if (session.getAttribute("myContainer") != null && ((IContainer) session.getAttribute("myContainer"))
						.getIdentifier().equalsIgnoreCase(searchArchive)) {
					// Archive did not change - reuse archive object from session
					myContainer = (IContainer) session.getAttribute("myContainer");
				} else {
					// Search a "global" container in all archives.
					myContainer = ServletTools.getContainer(searchArchive, benno);
					session.setAttribute("myContainer", myContainer);
					// reset search for new archive
					session.setAttribute("lastQuery", null);
					cacheTTL = 0; // force index renewal
				}

				IEmailIndex index = getIndex(myContainer, searchArchive);
				// Applies when the license plugin string contains plugin + "#". The text after the
				// first '#' must contain a date matching years 2000–2599, e.g. "2030-06-30", which
				// is parsed as "2030-06-30235959" (end of that day, local time) and stored as
				// epoch seconds. Without a match the expiry is set to -1.
				if (BennoSearchServlet.this.plugin != null && BennoSearchServlet.this.license.getPlugin().contains(plugin + "#")) {
					String timestamp = BennoSearchServlet.this.license.getPlugin().substring(BennoSearchServlet.this.license.getPlugin().indexOf('#') + 1);
					String pattern = "([2][0-5][0-9][0-9])-([0-1][0-9])-([0-3][0-9])";
					Pattern datePattern = Pattern.compile(pattern);
					Matcher dateMatch = datePattern.matcher(timestamp);
					if (dateMatch.find()) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmss");
						Date dt = sdf.parse(timestamp + "235959");
						long epoch = dt.getTime();
						BennoSearchServlet.this.bennoLicense.setPluginLicenseExpires(epoch/1000);
					} else { BennoSearchServlet.this.bennoLicense.setPluginLicenseExpires(-1L); }
				}
				// The test-period check runs on every search before the license status is read.
				BennoSearchServlet.this.bennoLicense.bennoTestPeriodCheck(index);
				String licenseStatus;
				// Plugin requests get their status from the plugin test-period check, which is
				// given the response; other requests use the general license status.
				licenseStatus = plugin != null ? BennoSearchServlet.this.bennoLicense.bennoPluginTestPeriodCheck(index, response)
						: BennoSearchServlet.this.bennoLicense.getLicenseStatus();
				// An INVALID status replaces the filter query with "*". Plugin requests then
				// return null instead of an answer.
				if (licenseStatus.equals("INVALID")) {filterQuery = "*"; if (plugin != null) {return null;}}

				// When the container requires an SCID, a valid non-empty scid is appended with
				// spaces removed, e.g. "ab 12" gives " AND (scid:ab12)"; otherwise a 400 is
				// written and null returned. When it does not, documents carrying any scid are
				// excluded from the query.
				if (myContainer.isScidActive()) {
					// SCID is required when the container has it enabled
					if (ScidUtils.isScidQueryValid(searchSCID) && !searchSCID.equals("")) {
						filterQuery += " AND (scid:"+ searchSCID.replace(" ", "") +")";
					} else {
						LOGGER.error(sessionId + " SCID is active and the parameter is not set in your query.");
						badRequest(response, "SCID is missing", "Please add the SCID parameter to your query", HttpServletResponse.SC_BAD_REQUEST);
						return null;
					}
				} else {
					queryString += " AND NOT scid:* ";
				}
				answer.setLicenseValid(licenseStatus);

				// The license and SCID changes above are applied first, so the cache compares the
				// final query strings.
				ISearchResult result;
				// reuse a cached result for up to two minutes
				if (BennoSearchServlet.this.isResultCachedInSession(session, queryString, sortField, sortAsc, filterQuery)
						&& Clock.getProvider().newDate().getTime() - (Long) session
								.getAttribute("lastTime") <= 120000L) {
					result = BennoSearchServlet.this.getResultFromSession(session);

					BennoSearchServlet.this.logDebug(sessionId + " Using cached result - Result from: " + session.getAttribute("lastTime"));
					BennoSearchServlet.this.logDebug(sessionId + " Time-Diff: " + (Clock.getProvider().newDate().getTime()
							- (Long) session.getAttribute("lastTime")));
				} else {
					// A fresh search stores its result with a timestamp and all key values, so the
					// next request with the same parameters within 120000 ms reuses it.
					result = index.search(sessionId, sortField, queryString, filterQuery, cacheTTL, sortAsc);
					session.setAttribute("lastTime", Clock.getProvider().newDate().getTime());
					session.setAttribute("lastQuery", queryString);
					session.setAttribute("lastResult", result);
					session.setAttribute("lastSortField", sortField);
					session.setAttribute("lastFilterQuery", filterQuery);
					session.setAttribute("lastSortAsc", sortAsc);
				}

				// Create search hits
				Iterable<ISearchHit> hits;
				Iterable<IFullSearchHit> fullHits;
				List<SearchHit> results = new ArrayList<SearchHit>();
				answer.setLimit(limit);
				// full chooses getFullHits, but both branches go through createSearchHit, and the
				// full-hit overload delegates to the plain one.
				if (!full) {
					hits = result.getHits(hitIndex, limit);

					for (ISearchHit hit : hits) {
						results.add(ServletTools.createSearchHit(hit));
					}
				} else {
					fullHits = result.getFullHits(hitIndex, limit);

					for (IFullSearchHit hit : fullHits) {
						results.add(ServletTools.createSearchHit(hit));

					}
				}

				// For UI: set range of hits
				answer.setResults(results);
				answer.setCount(results.size());
				answer.setFound(result.getHitCount());
				answer.setOverall(result.getOverallHitCount());
				answer.setFirst(start);
				// last is min(start+limit-1, start+count-1), e.g. start 21, limit 20 and 5 hits
				// gives min(40, 25) = 25. An empty page sets first and last to -1.
				answer.setLast(Math.min(limit + start - 1, start + results.size() - 1));

				if (results.size() == 0) {
					answer.setLast(-1);
					answer.setFirst(-1);
				}
			} catch (NoSuchObjectException nsoe) {
				try {
					answer.setFound(0);
					answer.setCount(0);
					answer.setFirst(-1);
					answer.setLast(-1);
					answer.setOverall(nsoe.getOverall());
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}

			return answer;
		}
	}
}

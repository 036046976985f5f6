/*
 * Serves plugin search requests over GET and POST and answers with JSON. doProcess first checks
 * that the license's plugin string contains this servlet's plugin name. It then reads and
 * normalises the request parameters through the helper getters, resolves the archive container and
 * a Lucene index, and asks the license object for a status before searching. Each fresh result is
 * kept in the HTTP session together with the query, sort and filter that produced it, so a repeat
 * request within two minutes pages through the stored result instead of searching again. Failures
 * become HTML error pages or small JSON bodies with matching status codes.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.search.NoSuchObjectException;
import de.brametor.mailarchive.search.lucene.LuceneEmailIndex;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.lucene.queryParser.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BennoPluginSearchServlet extends HttpServlet {
	private static final Logger LOGGER = Logger.getLogger(BennoSearchServlet.class);
	
	boolean debugEnabled = LOGGER.isDebugEnabled();
	
	private final BennoRest bennoRest;
	private final Benno benno;
	/**
	 * Plugin name that must occur in the license's plugin string; a '#' directly after it marks a
	 * license with an expiry date.
	 */
	private String plugin;
	private final ILicense license;
	private final IBennoLicense bennoLicense;

	public BennoPluginSearchServlet(BennoRest bennoRest, Benno benno, ILicense license, String plugin, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
		this.plugin=plugin;
		this.bennoLicense = bennoLicense;
	}
	/**
	 * Example request: search?archive=all&query=test&
	 * sort=Date&sortAsc=false&start=1&limit=10
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
	}

	protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		HttpSession session = request.getSession();

		//Answer
		JSONObject answer = new JSONObject();
		
		String sessionId = session.getId();		
		
		// Status and JSON content type are set up front; the error paths below override the status
		// as needed.
		response.setContentType("application/json; charset=UTF-8");
		response.setStatus(HttpServletResponse.SC_OK);
	
		//Vars
		String searchArchive = null;
		String queryString = null;
		String sortField = "SortableDate";
		boolean sortAsc = false;
		int start;
		int hitIndex;
		int limit;
		boolean full = false;
		String filterQuery = "";
		long cacheTTL = 0;
		String licenseStatus = "INVALID";
		BennoConfig config=null;
		
		try {
			config = bennoRest.getBennoConfig();	
			
			//Check License
			if(license.getPlugin()==null || !license.getPlugin().contains(this.plugin)){
				LOGGER.error(sessionId +"License is not working with "+this.plugin+"");
				badRequest(response, "License is not compatible", "License is not working with "+this.plugin+"", HttpServletResponse.SC_PROXY_AUTHENTICATION_REQUIRED);
				return;
			}
		
			searchArchive = request.getParameter("archive");
			queryString = request.getParameter("query");
			if(queryString == null){
				badRequest(response, "Parameter query not set", "Parameter query must be given in request", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			// Range queries on Date are sent to the SortableDate field, so Date:[a TO b] becomes
			// SortableDate:[a TO b].
			if(queryString.contains("Date:[")){
				queryString = queryString.replaceAll("Date:\\[", "SortableDate:[");
			}			
			
			start = getStartRequestParameter(request,sessionId);
			// Clients count start from 1, but hits are read from a 0-based position, so start 11
			// reads from position 10.
			hitIndex = start -1;
			// lastFirst is stored before the cache check, so from here on isResultCachedInSession
			// always finds it set.
			session.setAttribute("lastFirst", start);
			
			sortField = getSortFieldFromRequest(request,sortField);
			sortAsc = getSortDirectionFromRequest(request,sortAsc);
			full = getFullRequestParameter(request,full);
			
			//filterQuery
			filterQuery = request.getParameter("filterQuery");
			
			// A filter query is mandatory; both null and the empty string are rejected with 400.
			if(filterQuery == null || filterQuery.equals("")){
				LOGGER.error(sessionId +"Parameter \"filterQuery\" empty or not set.");
				badRequest(response, "Parameter filterQuery not set", "Parameter filterQuery must be given in request", HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			//CacheTTL
			cacheTTL = config.getBennoRestConfig().getIndexCacheTTL();		
			IContainer myContainer = null;

			// When any of these checks fails, the container is resolved again through ServletTools
			// and the stored query is cleared so no cached result can match. cacheTTL is also set
			// to 0 for the search call.
			if(session.getAttribute("myContainer") == null || session.getAttribute("myArchive") == null || session.getAttribute("myContainer") != searchArchive) {
				myContainer = ServletTools.getContainer(searchArchive,benno);
				session.setAttribute("myContainer", myContainer);
				session.setAttribute("lastQuery", null);
				cacheTTL = 0;
			} else {
				myContainer = (IContainer) session.getAttribute("myContainer");
			}
			// A new index object wraps the container on every request.
			IEmailIndex index = getIndex(myContainer, searchArchive);
			
			// Plugin license with expiry date after '#'
			if(license.getPlugin().contains(this.plugin+"#")) {
				
				String timestamp = license.getPlugin().substring(license.getPlugin().indexOf('#') + 1);
				String pattern = "([2][0-5][0-9][0-9])-([0-1][0-9])-([0-3][0-9])";
				Pattern datePattern = Pattern.compile(pattern);
				Matcher dateMatch = datePattern.matcher(timestamp);
				if(dateMatch.find()){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmss");
					Date dt = sdf.parse(timestamp+"235959");
					long epoch = dt.getTime();
					bennoLicense.setPluginLicenseExpires(epoch/1000);			
				}else{
					//Keine gültigen Daten
					bennoLicense.setPluginLicenseExpires(-1L);
				}
			} 
			// This method writes a JSON answer only for a status other than INVALID; for INVALID
			// it writes nothing more itself.
			licenseStatus = bennoLicense.bennoPluginTestPeriodCheck(index, response);
			if (!licenseStatus.equals("INVALID")) {	
				
				answer.put("licenseValid",licenseStatus);
				
				// Cached Results
				ISearchResult result;
				
				// A stored result is reused only when query, sort field, direction and filter all
				// equal those of the last fresh search and it is at most 120000 ms (two minutes)
				// old.
				if(isResultCachedInSession(session, queryString, sortField, sortAsc, filterQuery) && Clock.getProvider().newDate().getTime()-(Long)session.getAttribute("lastTime")<=(120000)){
					result = getResultFromSession(session);
					logDebug(sessionId +" Using cached result - Result from: "+session.getAttribute("lastTime"));
					logDebug(sessionId +" Time-Diff: "+ (Clock.getProvider().newDate().getTime()-(Long)session.getAttribute("lastTime")));
				}else{
					// A fresh search stores its time, inputs and result in the session, so the
					// next request can reuse it.
					result = index.search(sessionId, sortField, queryString, filterQuery, cacheTTL, sortAsc);	
					session.setAttribute("lastTime", Clock.getProvider().newDate().getTime());
					session.setAttribute("lastQuery", queryString);
					session.setAttribute("lastResult", result);
					session.setAttribute("lastSortField", sortField);
					session.setAttribute("lastFilterQuery", filterQuery);
					session.setAttribute("lastSortAsc", sortAsc);
				}
				JSONArray results = new JSONArray();
				// limit is read only now, so a cached result can be paged with any window size.
				limit = getLimitRequestParameter(request,sessionId);
				answer.put("limit",limit);
				if (!full) {
					Iterable<ISearchHit> hits = result.getHits(hitIndex, limit);
					for (ISearchHit hit : hits) {
						results.put(ServletTools.createJson(hit));
					}				
				} else {
					Iterable<IFullSearchHit> hits = result.getFullHits(hitIndex, limit);
					for (IFullSearchHit hit : hits) {
						results.put(ServletTools.createJson(hit));
					}				
				}
				answer.put("results",results);
				answer.put("count",results.length());
				answer.put("found", result.getHitCount());
				answer.put("overall", result.getOverallHitCount());
				answer.put("first",start);
				// last is capped by both the requested window and the hits actually returned:
				// start 11, limit 10 and 3 results give min(20, 13) = 13.
				answer.put("last", Math.min(limit+start-1, start+results.length()-1));
				// An empty page reports first and last as -1 rather than a range.
				if (results.length() == 0) {
					answer.put("last", -1);
					answer.put("first", -1);
				}
				
				answer.write(response.getWriter());
			}
		} catch (NoSuchObjectException nsoe) {
			
			try {
				answer.put("found", "0");
				answer.put("count", "0");
				answer.put("first", "-1");
				answer.put("last", "-1");
				answer.put("overall", nsoe.getOverall());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			response.resetBuffer();
			response.getWriter().println(answer.toString());

		} catch (ContainerNotFoundException cnfe) {
			LOGGER.warn(cnfe.getMessage());
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			try {
				JSONObject errResult = new JSONObject();
				errResult.put("error", "container not found");
				errResult.write(response.getWriter());
			} catch (Exception ex) {
				LOGGER.fatal("Uncaught Excpetion",ex);
			}	
		} catch (ParseException pex) {
			try {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				JSONObject errResult = new JSONObject();
				errResult.put("error", "Invalid query");
				errResult.write(response.getWriter());
				LOGGER.warn(sessionId +" Invalid query string: "+request.getParameter("query"));
			} catch (Exception ex) {
				LOGGER.warn("Uncaught Exception",ex);
			}
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			LOGGER.fatal("Uncaught Exception",e);
		}
	

	}

	private IEmailIndex getIndex(IContainer myContainer,String searchArchive) {
		return new LuceneEmailIndex(myContainer,searchArchive);		
	}

	/**
	 * All four search settings must equal the values stored by the last fresh search; sortAsc is
	 * compared in its boxed Boolean form.
	 */
	public boolean isResultCachedInSession(HttpSession session, String queryString, String sortField, boolean sortAsc,
			String filterQuery) {
		return ( session.getAttribute("lastQuery")				 != null 	&& session.getAttribute("lastQuery").equals(queryString)
			&& session.getAttribute("lastSortField")!= null && session.getAttribute("lastSortField").equals(sortField) &&
 session.getAttribute("lastSortAsc")				!= null && session.getAttribute("lastSortAsc").equals(sortAsc)
			 && session.getAttribute("lastFilterQuery")	.equals(filterQuery)
				&& session.getAttribute("lastFirst")!=null);
	}

	/**
	 * Only the exact string true switches to full hits; anything else keeps the default passed in.
	 */
	public boolean getFullRequestParameter(HttpServletRequest request, boolean full) {
		//full
		if(request.getParameter("full") != null && request.getParameter("full").equals("true")){
			full = true;
		}
		return full;
	}

	/**
	 * Returns the default passed in, unless the parameter is exactly the string false, in which
	 * case it returns true.
	 */
	public boolean getSortDirectionFromRequest(HttpServletRequest request, boolean sortAsc) {
		if(request.getParameter("sortAsc") != null && request.getParameter("sortAsc").equals("false")){
			sortAsc = true;
		}
		return sortAsc;
	}

	/**
	 * Date and Subject are mapped to SortableDate and SortableSubject; any other value is used
	 * unchanged, and an absent parameter keeps the default.
	 */
	public String getSortFieldFromRequest(HttpServletRequest request, String sortField) {
		if (request.getParameter("sort") != null) {
			sortField = request.getParameter("sort");
			if (sortField.equals("Date") || sortField.equals("Subject")) {
				sortField = "Sortable" + sortField;	
			}
		}
		return sortField;
	}

	/**
	 * Values below 1, unparsable values and a missing parameter all give 1.
	 */
	public int getStartRequestParameter(HttpServletRequest request,String sessionId) {
		int start;
		if (request.getParameter("start") != null) {
			try {
				start = Integer.parseInt(request.getParameter("start"));
				if (start < 1) {
					start = 1;	
				}
			} catch (Exception ex) {
				LOGGER.error(sessionId +" Error reading parameter \"start\": "+ex);
				start = 1;
			}
		} else {
			start = 1;
		}
		return start;
	}

	/**
	 * A negative limit becomes 0, while an unparsable or missing value gives 20.
	 */
	public int getLimitRequestParameter(HttpServletRequest request,String sessionId) {
		//limit
		int limit;
		if (request.getParameter("limit") != null) {
			try {
				limit = Integer.parseInt(request.getParameter("limit"));
				if (limit < 0) { limit = 0;}
			} catch (Exception ex) {
				LOGGER.error(sessionId +" Error reading parameter \"limit\": "+ex);
				limit = 20;
			}
		} else {
			limit = 20;	
		}
		return limit;
	}
	
	/**
	 * Returns whatever the last fresh search stored, cast to ISearchResult.
	 */
	private ISearchResult getResultFromSession(HttpSession session) {
		return (ISearchResult) session.getAttribute("lastResult");
	}


 /**
  * Writes a small HTML error page with the given status and commits the response by flushing the
  * buffer; callers return right after.
  */
 public static void badRequest(HttpServletResponse response,String title,String content,Integer errorCode) throws IOException {
    	
    	response.setStatus(errorCode);
    	response.getWriter().print("<html><head>");
    	response.getWriter().print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
    	response.getWriter().print("<title>"+title+"</title>");
    	response.getWriter().print("<h2>HTTP ERROR: "+errorCode+"</h2>");
    	response.getWriter().print("<p>"+content+"</p>");
    	response.flushBuffer();

    }
 
	/**
	 * Looks up the logger on each call and logs only when debug level is enabled.
	 */
	private void logDebug(String msg) {
		Logger LOGGER = Logger.getLogger(BennoSearchServlet.class);
		if(LOGGER.isDebugEnabled())LOGGER.debug(msg);
	}

}

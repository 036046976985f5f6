/*
 * Static helpers used by the servlets. getContainer finds a container by identifier across every
 * archive. createSearchHit, createStatsHit and createJson turn index hits into SearchHit and
 * StatsHit API objects or JSON. getRequestDetails lists request details for debugging. The
 * search-hit converters decode the subject with DecodeHeader, fall back to the raw subject when
 * decoding throws NullPointerException, and replace a null timezone with "NOT SET".
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.rest.api.SearchHit;
import de.brametor.mailarchive.rest.api.StatsHit;
import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.IStatsHit;
import de.syrivo.mailarchive.rest.tools.DecodeHeader;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.security.Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.util.StringUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods for the servlets.
 *
  */
public class ServletTools {
	private static final Logger LOGGER = LogManager.getLogger(ServletTools.class);

	/**
	 * Return request details to debug request.
	 *
	 * @param request
	 * @return string with details in format <name>=<value>
	 */
	@SuppressWarnings("deprecation")
	static String getRequestDetails(HttpServletRequest request, boolean html) {
		// The HTML form recursively reuses the plain form, so both list the same fields in the
		// same order.
		if (html) {
			// the client's values are escaped before they go into the page, a paragraph per line
			return "<p>" + StringUtil.sanitizeXmlString(getRequestDetails(request, false)).replace("\n", "</p><p>") + "</p>";
		}
		StringBuilder sRet = new StringBuilder();

		final String nl = "\n";
		// getSession(true) creates a session if the request has none, so this call can start one.
		sRet.append("session=" + request.getSession(true).getId()).append(nl);
		sRet.append("Authtype=" + request.getAuthType()).append(nl);
		sRet.append("Contenttype=" + request.getContentType()).append(nl);
		sRet.append("ContextPath=" + request.getContextPath()).append(nl);
		sRet.append("Method=" + request.getMethod()).append(nl);
		sRet.append("PathInfo=" + request.getPathInfo()).append(nl);
		sRet.append("PathTranslated=" + request.getPathTranslated()).append(nl);
		sRet.append("Protokoll=" + request.getProtocol()).append(nl);
		sRet.append("RemoteAddr=" + request.getRemoteAddr()).append(nl);
		sRet.append("RemoteUser=" + request.getRemoteUser()).append(nl);
		sRet.append("RemoteHost=" + request.getRemoteHost()).append(nl);
		sRet.append("ServletPath=" + request.getServletPath()).append(nl);
		sRet.append("RequestURL=" + request.getRequestURL().toString()).append(nl);
		sRet.append("CharacterEncoding=" + request.getCharacterEncoding()).append(nl);
		sRet.append("LocalAddr=" + request.getLocalAddr()).append(nl);
		sRet.append("LocalName=" + request.getLocalName()).append(nl);
		sRet.append("PathInfo=" + request.getPathInfo()).append(nl);
		sRet.append("QueryString=" + request.getQueryString()).append(nl);
		sRet.append("RequestURI=" + request.getRequestURI()).append(nl);
		sRet.append("RequestedSessionId=" + request.getRequestedSessionId()).append(nl);
		sRet.append("Scheme=" + request.getScheme()).append(nl);
		sRet.append("ServerName=" + request.getServerName()).append(nl);
		// getCookies returns null, not an empty array, when the request sent no cookies.
		if (request.getCookies() != null) {
			sRet.append("Cookies:").append(nl);
			for (final Cookie cookie : request.getCookies()) {
				sRet.append("Name=" + cookie.getName()).append(nl);
				sRet.append("Domain=" + cookie.getDomain()).append(nl);
				sRet.append("Path=" + cookie.getPath()).append(nl);
				sRet.append("Value=" + cookie.getValue()).append(nl);
				sRet.append("Comment=" + cookie.getComment()).append(nl);
				sRet.append("MaxAge=" + Integer.toString(cookie.getMaxAge())).append(nl);
				sRet.append("Version=" + Integer.toString(cookie.getVersion())).append(nl);
				sRet.append("Secure=" + Boolean.toString(cookie.getSecure())).append(nl).append(nl);
			}
		}

		final Principal principal = request.getUserPrincipal();
		if (principal != null) {
			sRet.append("Principal:").append(nl);
			sRet.append("Name=" + principal.getName()).append(nl);
			sRet.append("toString=" + principal.toString()).append(nl);
			sRet.append("Class=" + principal.getClass().toString()).append(nl);
		}
		return sRet.toString();
	}

	public static SearchHit createSearchHit(ISearchHit hitDoc) throws JSONException, IOException {
			SearchHit searchHit = new SearchHit();
			searchHit.setDate(hitDoc.getDate());
			// A NullPointerException from decoding, such as for a null subject, falls back to the
			// undecoded subject.
			try{searchHit.setSubject(DecodeHeader.decode(hitDoc.getSubject()));}
			catch(final NullPointerException ex){searchHit.setSubject(hitDoc.getSubject());}
			if (hitDoc.getTimezone() != null) { searchHit.setTimezone(hitDoc.getTimezone()); } else { searchHit.setTimezone("NOT SET");
			}
			searchHit.setFrom(hitDoc.getFrom());
			searchHit.setId(hitDoc.getId());
			searchHit.setTo(hitDoc.getTo());
			searchHit.setCc(hitDoc.getCc());
			searchHit.setBcc(hitDoc.getBcc());
			searchHit.setHasAttachment(hitDoc.hasAttachment());


		return searchHit;
	}

	/**
	 * Only address and size come from the hit, the address being the hit's sender; mail count and
	 * account count are always 0.
	 */
	public static StatsHit createStatsHit(IStatsHit hitDoc) throws JSONException, IOException {
		StatsHit statsHit = new StatsHit();
		statsHit.setAddress(hitDoc.getFrom());
		statsHit.setSize(hitDoc.getSize());
		statsHit.setMailCount(0);
		statsHit.setMailAccounts(0);
		return statsHit;
	}


	/**
	 * Create a JSON object of a search hit's fields.
	 *
	 * @param hitDoc search hit
	 * @return JSON object
	 */
	public static JSONObject createJson(ISearchHit hitDoc) throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("date", hitDoc.getDate());
		try{json.put("subject", DecodeHeader.decode(hitDoc.getSubject()));}
		catch(final NullPointerException ex){json.put("subject", hitDoc.getSubject());}
		json.put("timezone", hitDoc.getTimezone() != null ? hitDoc.getTimezone() : "NOT SET");
		json.put("from", hitDoc.getFrom());
		json.put("id", hitDoc.getId());
		// The to, cc and bcc arrays are copied element by element into JSON arrays by toJSONArray.
		json.put("to", toJSONArray(hitDoc.getTo()));
		json.put("cc", toJSONArray(hitDoc.getCc()));
		json.put("bcc", toJSONArray(hitDoc.getBcc()));
		json.put("hasAttachment", hitDoc.hasAttachment());
		return json;
	}

	/**
	 * Convert a String array into a JSON array.
	 *
	 * @param strings String array
	 * @return JSON array
	 */
	private static JSONArray toJSONArray(final String[] strings) {
		final JSONArray result = new JSONArray();
		for (final String string : strings) {
			result.put(string);
		}

		return result;
	}

	/**
	 * Iterate over all archives and look for a container.
	 *
	 * @param searchContainer a container identifier
	 * @param benno
	 * @return myContainer IContainer object searched by the searchContainer string
	 * @throws ContainerNotFoundException if container was not found
	 */
	public static IContainer getContainer(String searchContainer, Benno benno) throws ContainerNotFoundException {
		// Archives are tried in the order the archive generator yields them, and the first one
		// whose generator returns the container wins. ContainerNotFoundException from an archive
		// is swallowed so the next archive is tried; if none has it, the exception is thrown with
		// the identifier.
		IContainer myContainer = null;

		// Get archive parts as list
		final Iterable<IArchive> archives = benno.getArchiveGenerator().getArchives();
		// Search for container
		for (final IArchive aktArchive : archives) {
			final IContainerGenerator containerGen = aktArchive.getContainerGenerator();
			try {
				myContainer = containerGen.getContainer(searchContainer);
				break;
			} catch (final ContainerNotFoundException searchEx) {
			}
		}

		if (myContainer == null) {
			throw new ContainerNotFoundException(searchContainer);
		}

		return myContainer;
	}

	/**
	 * A full hit is converted as a plain hit, so only the fields read by the ISearchHit overload
	 * reach the result.
	 */
	public static SearchHit createSearchHit(IFullSearchHit hitDoc) throws JSONException, IOException {
		return createSearchHit((ISearchHit) hitDoc);
	}
}

/*
 * Is the HTTP client for the mail and search contracts; the endpoint and Basic-auth credentials
 * are fixed in the constructor. search builds a GET URL from the query, the filter query and the
 * archive, each URL-encoded. It sends the credentials in an Authorization header and has Jackson
 * map the JSON response body to a SearchAnswer. Every failure ends in the catch block: a malformed
 * URL, a network error, an error status or a mapping error. Each is printed to standard error and
 * becomes a null result, so callers must check for null.
 */
package de.brametor.mailarchive.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.rest.api.BennoMailApi;
import de.brametor.mailarchive.rest.api.BennoSearchApi;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.api.SearchAnswer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class BennoClient implements BennoMailApi, BennoSearchApi {

	private final String endpoint;
	private final String username;
	private final String password;

	public BennoClient(
			String endpoint,
			String username,
			String password) {
		this.endpoint = endpoint;
		this.username = username;
		this.password = password;
	}

	@Override
	public MailResult getMail(String archive, MailDocumentId documentId) {
		return get("/mail/?archive=" + URLEncoder.encode(String.valueOf(archive), StandardCharsets.UTF_8)
				+ "&id=" + URLEncoder.encode(String.valueOf(documentId), StandardCharsets.UTF_8)
				+ "&scid=" + URLEncoder.encode(String.valueOf(documentId.getScid()), StandardCharsets.UTF_8), MailResult.class);
	}

	@Override
	public SearchAnswer search(String searchArchive, String queryString, String filterQuery, int limitRequestParameter,
							   String sortField, boolean full, boolean sortAsc, int start, String scidSearch) {
		// parameter values are encoded so that spaces, '&' or '=' cannot break the query string
		return get("/search/?query=" + URLEncoder.encode(String.valueOf(queryString), StandardCharsets.UTF_8)
				+ "&filterQuery=" + URLEncoder.encode(String.valueOf(filterQuery), StandardCharsets.UTF_8)
				+ "&archive=" + URLEncoder.encode(String.valueOf(searchArchive), StandardCharsets.UTF_8), SearchAnswer.class);
	}

	private <T> T get(String pathAndQuery, Class<T> resultType) {
		try {
			URL url = new URL(endpoint + pathAndQuery);
			// Basic auth encodes user:password as UTF-8 bytes and then as Base64; for example
			// "a:b" becomes "YTpi".
			byte[] auth = (username + ":" + password).getBytes("UTF-8");
			String encoding = Base64.encodeBase64String(auth);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			connection.setRequestProperty("Authorization", "Basic " + encoding);
			// getInputStream sends the request, and for an HTTP error status (400 or above) it
			// throws IOException, which the catch below turns into null.
			InputStream content = connection.getInputStream();
			return new ObjectMapper().readValue(content, resultType);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}

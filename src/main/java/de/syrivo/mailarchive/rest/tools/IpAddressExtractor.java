package de.syrivo.mailarchive.rest.tools;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Tells from which address a request came.
 */
public class IpAddressExtractor {

	/**
	 * @param request the client's request
	 * @return the client's IP address
	 */
	public String extractIpAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}

/*
 * Holds the answer of a search: the licence state, the limit asked for, the hits of the requested
 * page with their count, the number of hits found and of mails in the index, and the positions of
 * the first and last hit on the page (-1 for an empty page). JsonUtils writes it and BennoClient
 * reads it back.
 */
package de.brametor.mailarchive.rest.api;

import java.util.List;

public class SearchAnswer {

	private String licenseValid;
	private Integer limit;
	private List<SearchHit> results;
	private Integer count;
	private Integer found;
	private Integer overall;
	private Integer first;
	private Integer last;

	public String getLicenseValid() {
		return licenseValid;
	}

	public void setLicenseValid(String licenseValid) {
		this.licenseValid = licenseValid;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public List<SearchHit> getResults() {
		return results;
	}

	public void setResults(List<SearchHit> results) {
		this.results = results;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getFound() {
		return found;
	}

	public void setFound(Integer found) {
		this.found = found;
	}

	public Integer getOverall() {
		return overall;
	}

	public void setOverall(Integer overall) {
		this.overall = overall;
	}

	public Integer getFirst() {
		return first;
	}

	public void setFirst(Integer first) {
		this.first = first;
	}

	public Integer getLast() {
		return last;
	}

	public void setLast(Integer last) {
		this.last = last;
	}
}

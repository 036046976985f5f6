/*
 * Holds the error message that a servlet answers with, written as {"error": ...}.
 */
package de.brametor.mailarchive.rest.api;

public class SearchError {

	private String error;

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}

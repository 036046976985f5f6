/*
 * Checked search exception carrying an overall count beside its message, returned by getOverall.
 */
package de.brametor.mailarchive.search;

public class NoSuchObjectException extends Exception {
	
	private int overAll;
	
	public NoSuchObjectException(String message, int gesamt) {
		super(message);
		overAll = gesamt;
	}
	
	public int getOverall() {
		return overAll;
	}
}

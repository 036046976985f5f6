/*
 * Replaces the archive core's clock: the system clock and nothing else.
 */
package de.brametor.mailarchive.utils;

import java.util.Calendar;
import java.util.Date;

public class Clock {

	private static final Clock PROVIDER = new Clock();

	public static Clock getProvider() {
		return PROVIDER;
	}

	public Date newDate() {
		return new Date();
	}

	public Calendar getCalendarInstance() {
		return Calendar.getInstance();
	}
}

/*
 * Replaces the archive core's helpers for trying a single mail outside an archive.
 */
package de.brametor.mailarchive.utils;

import de.brametor.mailarchive.archive.box.IBoxHolder;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.ParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class TestUtils {

	public static class TestBoxHolder implements IBoxHolder {
	}

	public static ArchivedMailDocument parseStream(InputStream eml) throws ParserException, IOException {
		return new BennoMailfileParser().parseEml(eml, "");
	}

	public static String stackTraceToString(Throwable throwable) {
		StringWriter trace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}

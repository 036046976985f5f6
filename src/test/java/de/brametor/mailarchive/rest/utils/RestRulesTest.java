/*
 * Checks four small REST helpers through their static methods: scid query validation, filename
 * suffixing, the comparator that StatsHit hands out per sort field, and the raw-mail response
 * writer. The sort checks share the hit and order helpers. Together they turn a sorted copy into a
 * string of one-letter addresses, so one assertEquals pins the whole order. The raw-mail check
 * fakes both the mail stream and the servlet response, so it runs without storage or a servlet
 * container.
 */
package de.brametor.mailarchive.rest.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.api.StatsHit;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RestRulesTest {

	private static StatsHit hit(String address, long size, int mailCount) {
		StatsHit hit = new StatsHit();
		hit.setAddress(address);
		hit.setSize(size);
		hit.setMailCount(mailCount);
		return hit;
	}

	private static String order(List<StatsHit> hits, String sortField, boolean sortAsc) {
		// Sorts a copy so that the list passed in keeps its order, because every assertion in the
		// sort test reuses the same list.
		List<StatsHit> sorted = new ArrayList<>(hits);
		sorted.sort(StatsHit.getCompByField(sortField, sortAsc));
		StringBuilder order = new StringBuilder();
		for (StatsHit hit : sorted) {
			order.append(hit.getAddress());
		}
		return order.toString();
	}

	@Test
	public void scidQueryMustBeConcrete() {
		// The test expects a non-blank query with an inner space to pass, and a blank query or one
		// with the wildcard characters * or ? to be refused.
		assertTrue(ScidUtils.isScidQueryValid("tenant a"));
		assertFalse(ScidUtils.isScidQueryValid("  "));
		assertFalse(ScidUtils.isScidQueryValid("ten*"));
		assertFalse(ScidUtils.isScidQueryValid("ten?nt"));
	}

	@Test
	public void suffixIsAddedOnlyWhenMissing() {
		// An existing suffix counts regardless of case, and the suffix may be given with or
		// without its dot: eml leaves Mail.EML unchanged, while .pdf is appended once to mail.
		assertEquals("Mail.EML", FilenameSuffixChecker.ensureSuffix("Mail.EML", "eml"));
		assertEquals("mail.pdf", FilenameSuffixChecker.ensureSuffix("mail", ".pdf"));
	}

	@Test
	public void statsHitsSortBySizeOrMailCount() {
		// Sizes are a=5, b=9, c=7 and mail counts a=3, b=1, c=2, so ascending size gives a(5) c(7)
		// b(9) and descending size gives b c a.
		List<StatsHit> hits = Arrays.asList(hit("a", 5, 3), hit("b", 9, 1), hit("c", 7, 2));
		assertEquals("acb", order(hits, "size", true));
		assertEquals("bca", order(hits, "size", false));
		// Descending sendedMails gives acb, matching mail counts 3, 2, 1, so that field name
		// selects the mail count.
		assertEquals("acb", order(hits, "sendedMails", false));
		// SortableDate is not a stats field, and bca equals both ascending mail count (1, 2, 3)
		// and descending size, so this pins the order but not which of the two the comparator
		// falls back to.
		assertEquals("bca", order(hits, "SortableDate", true));
	}

	@Test
	public void rawMailIsWrittenToItsEndAndItsStreamsClosed() throws Exception {
		// The last line sits at the very end of the mail, so it appears in the output only if the
		// whole stream was copied.
		byte[] mail = "Subject: raw\r\n\r\nfirst line\r\nlast line\r\n".getBytes(StandardCharsets.US_ASCII);
		// Streams opened minus streams closed; it must be back at zero once the response is built.
		AtomicInteger open = new AtomicInteger();
		MailDocument document = new MailDocument(mail, null) {
			@Override
			public InputStream getMailStream() {
				open.incrementAndGet();
				// like a stream from storage, it has no bytes ready before they are read
				return new FilterInputStream(new ByteArrayInputStream(mail)) {
					@Override
					public int available() {
						// With zero reported as ready, a writer that copied only what available()
						// announces would produce no body and fail the contains check.
						return 0;
					}

					@Override
					public void close() {
						// Only decrements the counter and does not close the wrapped array stream;
						// the counter is all the test needs.
						open.decrementAndGet();
					}
				};
			}
		};
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		// A dynamic proxy stands in for the whole response: getWriter returns the test writer and
		// every other method returns null, so a call with a primitive return type would throw
		// NullPointerException on unboxing.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);
		BennoMailResponse.buildRawResponse(response, false, document, false);
		writer.flush();
		// The body is passed as the failure message, so a failing run shows what was written.
		assertTrue(body.toString(), body.toString().contains("last line"));
		assertEquals(0, open.get());
	}
}

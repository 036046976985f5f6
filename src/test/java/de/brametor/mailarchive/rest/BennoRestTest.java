/*
 * Runs end-to-end tests of the REST service. Before all tests it copies stubs/benno.xml into a
 * temporary folder with the archive path pointed there. It then imports five mails into
 * BennoContainer, and three into ScidContainer under the scids tenanta and tenantb, and starts
 * BennoRest on a port the system picks. Tests send plain HTTP requests and check JSON, raw bytes
 * or status codes; the last two use BennoClient and the index tools directly. All tests share one
 * server and archive, and the expected counts rely on exactly the imported set of mails.
 */
package de.brametor.mailarchive.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.MailImport;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.api.SearchAnswer;
import de.brametor.mailarchive.rest.client.BennoClient;
import de.brametor.mailarchive.rest.servlets.ServletTools;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.utils.ConversionUtil;
import de.syrivo.mailarchive.rest.tools.BennoSearcherManager;
import de.syrivo.mailarchive.rest.tools.LuceneIndexSearch;
import de.syrivo.mailarchive.rest.tools.MailboxCollector;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each endpoint of the service, through BennoRest on a free port over an archive that the import of
 * the archive-core replacement fills from stubs/mails.
 */
public class BennoRestTest {

	@ClassRule
	public static final TemporaryFolder folder = new TemporaryFolder();

	private static File config;
	private static BennoRest bennoRest;
	private static String base;

	@BeforeClass
	public static void startServer() throws Exception {
		config = new File(folder.getRoot(), "benno.xml");
		String xml = new String(Files.readAllBytes(Paths.get("stubs/benno.xml")), StandardCharsets.UTF_8);
		// Only the "target/archive" path in the copied configuration is replaced, so the archive
		// lands in the temporary folder.
		Files.write(config.toPath(), xml.replace("target/archive", folder.getRoot() + "/archive").getBytes(StandardCharsets.UTF_8));
		MailImport.main(new String[] {config.getPath(), "BennoContainer", "stubs/mails/01-plain.eml", "stubs/mails/02-attachments.eml",
				"stubs/mails/03-inline-image.eml", "stubs/mails/04-umlaut-subject.eml", "stubs/mails/05-smime.eml"});
		// The second mail comes from src/test/resources, not stubs/mails, so id() cannot compute
		// its id; tenanta ends up with two mails.
		MailImport.main(new String[] {config.getPath(), "ScidContainer", "--scid", "tenanta", "stubs/mails/scid/tenant-a.eml", "src/test/resources/tenant-a-newsletter.eml"});
		MailImport.main(new String[] {config.getPath(), "ScidContainer", "--scid", "tenantb", "stubs/mails/scid/tenant-b.eml"});
		bennoRest = new BennoRest(new BennoConfig(config));
		// Passing 0 lets the system pick the port, and base uses the port that start returns.
		base = "http://localhost:" + bennoRest.start(0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		bennoRest.stop();
	}

	/**
	 * Rebuilds an archive id as the current year, a colon and the hex SHA-256 of the file bytes.
	 * This only matches if the mails were imported in the same calendar year.
	 */
	private static String id(String mail) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get("stubs/mails", mail)));
		return Calendar.getInstance().get(Calendar.YEAR) + ":" + ConversionUtil.fromBytesToHex(digest);
	}

	private static String q(String value) {
		// Form encoding: "*:*" becomes "*%3A*" and a space becomes "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static HttpResponse<byte[]> get(HttpClient client, String pathAndQuery) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + pathAndQuery)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static HttpResponse<byte[]> get(String pathAndQuery) throws Exception {
		return get(HttpClient.newHttpClient(), pathAndQuery);
	}

	private static String text(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	private static JSONObject json(String pathAndQuery) throws Exception {
		HttpResponse<byte[]> response = get(pathAndQuery);
		// Using the body as the assertion message shows the server's error text when the status is
		// not 200.
		assertEquals(text(response), 200, response.statusCode());
		return new JSONObject(text(response));
	}

	private static String search(String archive, String query) {
		// The filter query "*:*" is always sent; searchRejectsBadRequests leaves out query itself
		// to provoke a 400.
		return "/search/?archive=" + archive + "&query=" + q(query) + "&filterQuery=" + q("*:*");
	}

	@Test
	public void startServesTheConfiguredArchive() throws Exception {
		JSONObject license = json("/license/");
		assertEquals("example.com", license.getString("mailDomain"));
		assertEquals(1, license.getInt("archiveCount"));
	}

	@Test
	public void searchPagesHitsAndResolvesRecipients() throws Exception {
		// start is zero-based. Five hits with limit=2&start=2 give positions 2 and 3, so first is
		// 2, last is 3 and count is 2, while found stays 5.
		JSONObject page = json(search("BennoContainer", "*:*") + "&limit=2&start=2");
		assertEquals(5, page.getInt("found"));
		assertEquals(2, page.getInt("count"));
		assertEquals(2, page.getInt("first"));
		assertEquals(3, page.getInt("last"));
		assertEquals("Files for review", page.getJSONArray("results").getJSONObject(0).getString("subject"));

		JSONObject hit = json(search("BennoContainer", "Subject:quarterly")).getJSONArray("results").getJSONObject(0);
		assertEquals(id("01-plain.eml"), hit.getString("id"));
		assertEquals("[\"bob@example.org\"]", hit.getJSONArray("to").toString());
		assertEquals("[\"carol@example.net\"]", hit.getJSONArray("cc").toString());
		assertEquals("[\"dave@example.com\"]", hit.getJSONArray("bcc").toString());
		// The subject stored with encoded words must come back decoded, umlauts included.
		assertEquals("Grüße aus München", json(search("BennoContainer", "From:dave@example.com")).getJSONArray("results").getJSONObject(0).getString("subject"));
	}

	@Test
	public void searchRejectsBadRequests() throws Exception {
		assertEquals(400, get("/search/?archive=BennoContainer&filterQuery=" + q("*:*")).statusCode());
		HttpResponse<byte[]> unknown = get(search("NoSuchContainer", "*:*"));
		assertEquals(404, unknown.statusCode());
		assertEquals("container not found", new JSONObject(text(unknown)).getString("error"));
		HttpResponse<byte[]> invalid = get(search("BennoContainer", "From:("));
		assertEquals(400, invalid.statusCode());
		assertEquals("Invalid query", new JSONObject(text(invalid)).getString("error"));
	}

	@Test
	public void searchInScidContainerNeedsScidAndKeepsToIt() throws Exception {
		// A container with scids rejects a search that names none; with scid=tenanta only that
		// tenant's two mails come back.
		assertEquals(400, get(search("ScidContainer", "*:*")).statusCode());
		JSONArray results = json(search("ScidContainer", "*:*") + "&scid=tenanta").getJSONArray("results");
		assertEquals(2, results.length());
		assertEquals("Tenant A invoice", results.getJSONObject(0).getString("subject"));
	}

	@Test
	public void mailInEachFormat() throws Exception {
		String mail = "/mail/?archive=BennoContainer&id=" + q(id("01-plain.eml"));
		JSONObject full = json(mail);
		assertTrue(full.getJSONArray("body").getJSONObject(0).getString("data").contains("budget"));
		JSONObject header = full.getJSONObject("header");
		assertEquals("[\"Bob Example <bob@example.org>\"]", header.getJSONArray("To").toString());
		assertEquals("[\"Carol Example <carol@example.net>\"]", header.getJSONArray("Cc").toString());
		// Without a display name the Bcc entry is the bare address.
		assertEquals("[\"dave@example.com\"]", header.getJSONArray("Bcc").toString());
		assertTrue(header.getBoolean("X-Benno-HashCheckPassed"));

		JSONArray attachments = json("/mail/?archive=BennoContainer&id=" + q(id("02-attachments.eml"))).getJSONArray("attachments");
		assertEquals("notes.txt", attachments.getJSONObject(0).getString("name"));
		assertEquals("data.bin", attachments.getJSONObject(1).getString("name"));

		assertTrue(text(get(mail + "&format=raw")).startsWith("From: Alice Example <alice@example.com>"));
		assertEquals("Quarterly report", json(mail + "&format=headers").getString("Subject"));
		// Reimport output starts with the envelope headers X-REAL-MAILFROM and X-REAL-RCPTTO and
		// contains no "===== Hash" block.
		String reimport = text(get(mail + "&format=reimport"));
		assertTrue(reimport.startsWith("X-REAL-MAILFROM: alice@example.com"));
		assertTrue(reimport.contains("X-REAL-RCPTTO: dave@example.com"));
		assertFalse(reimport.contains("===== Hash"));

		// An id that is well-formed but matches no mail must give 404, not an error page.
		HttpResponse<byte[]> missing = get("/mail/?archive=BennoContainer&id=" + q("2026:00112233445566778899AABBCC"));
		assertEquals(404, missing.statusCode());
	}

	@Test
	public void smimeMailShowsItsDecodedEntity() throws Exception {
		JSONObject mail = json("/mail/?archive=BennoContainer&id=" + q(id("05-smime.eml")));
		// The body is taken from the decoded inner S/MIME entity, with its CRLF line end kept.
		assertEquals("Inner secret text\r\n", mail.getJSONArray("body").getJSONObject(0).getString("data"));
		assertEquals("inner.txt", mail.getJSONArray("attachments").getJSONObject(0).getString("name"));
	}

	@Test
	public void inlineImageBecomesCompleteDataUrl() throws Exception {
		String html = json("/mail/?archive=BennoContainer&id=" + q(id("03-inline-image.eml"))).getJSONArray("body").getJSONObject(0).getString("data");
		// The cid reference must be replaced by a data URL that holds the whole image, not a
		// truncated one.
		assertTrue(html, html.contains("src=\"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGP4z8DwHwAFAAH/iZk9HQAAAABJRU5ErkJggg==\""));
	}

	@Test
	public void attachmentByNameAndByIdAsStored() throws Exception {
		String mail = "/attachment/?archive=BennoContainer&id=" + q(id("02-attachments.eml"));
		assertEquals("Meeting notes\nline two\n", text(get(mail + "&attachment=notes.txt")));
		// Attachments are numbered from 0 in the order /mail/ lists them, so attachmentId=1
		// fetches data.bin. Its 24 raw bytes are checked at two positions.
		byte[] data = get(mail + "&attachmentId=1").body();
		assertEquals(24, data.length);
		assertEquals((byte) 0xFF, data[1]);
		assertEquals((byte) 0xBE, data[23]);
		assertEquals(404, get(mail + "&attachment=missing.txt").statusCode());
	}

	@Test
	public void statsTallySendersRecipientsAndScids() throws Exception {
		// The filter keeps alice's two mails, so collectCount is 2 even though the query matches
		// all five.
		JSONObject stats = json("/stats/?archive=BennoContainer&decode=true&query=" + q("*:*") + "&filterQuery=" + q("From:alice@example.com"));
		assertEquals(2, stats.getInt("collectCount"));
		JSONObject container = stats.getJSONObject("containers").getJSONObject("BennoContainer");
		JSONObject sender = container.getJSONObject("addresses").getJSONArray("sender").getJSONObject(0);
		assertEquals("alice@example.com", sender.getString("address"));
		assertEquals(2, sender.getInt("mailcount"));
		assertEquals(2, container.getJSONObject("addresses").getJSONArray("recipient").length());
		assertEquals("example.com", container.getJSONObject("domains").getJSONArray("sender").getJSONObject(0).getString("address"));

		// containerlist gives each container's mail count without a query: 5 and 3.
		JSONObject list = json("/stats/?containerlist=true").getJSONObject("containers");
		assertEquals(5, list.getJSONObject("BennoContainer").getInt("mailcount"));
		assertEquals(3, list.getJSONObject("ScidContainer").getInt("mailcount"));

		// limit and sort shorten the listed entries but not the count: collectCount is still 5.
		// Sorted by size descending, alice is the first sender, and example.com has two distinct
		// sender accounts.
		JSONObject paged = json("/stats/?archive=BennoContainer&decode=true&sort=size&sortAsc=false&limit=2&query=" + q("*:*") + "&filterQuery=" + q("*:*"));
		assertEquals(5, paged.getInt("collectCount"));
		JSONObject pagedContainer = paged.getJSONObject("containers").getJSONObject("BennoContainer");
		assertEquals("alice@example.com", pagedContainer.getJSONObject("addresses").getJSONArray("sender").getJSONObject(0).getString("address"));
		JSONObject senderDomain = pagedContainer.getJSONObject("domains").getJSONArray("sender").getJSONObject(0);
		assertEquals("example.com", senderDomain.getString("address"));
		assertEquals(2, senderDomain.getInt("mailaccounts"));

		// Without archive every container is searched: 5 mails in BennoContainer plus tenanta's 2
		// give a collectCount of 7.
		JSONObject all = json("/stats/?scid=tenanta&query=" + q("*:*") + "&filterQuery=" + q("*:*"));
		assertEquals(7, all.getInt("collectCount"));
		JSONObject tenantA = all.getJSONObject("containers").getJSONObject("ScidContainer").getJSONObject("scidcontainer").getJSONObject("tenanta");
		assertEquals(2, tenantA.getInt("mailcount"));
		assertEquals(2, tenantA.getJSONObject("addresses").getJSONArray("sender").length());
		assertEquals(5, tenantA.getJSONObject("domains").getJSONArray("recipient").length());
		assertEquals(5, tenantA.getJSONObject("addresses").getJSONArray("recipient").length());

		// With both archive and scid, only the requested scid appears under scidcontainer.
		JSONObject scid = json("/stats/?archive=ScidContainer&scid=tenantb&query=" + q("*:*") + "&filterQuery=" + q("*:*"))
				.getJSONObject("containers").getJSONObject("ScidContainer");
		assertTrue(scid.getBoolean("scid"));
		assertEquals("[tenantb]", scid.getJSONObject("scidcontainer").keySet().toString());
		assertEquals(1, scid.getJSONObject("scidcontainer").getJSONObject("tenantb").getInt("mailcount"));
	}

	@Test
	public void licenseRunsInTestPeriodAfterSearch() throws Exception {
		json(search("BennoContainer", "*:*"));
		JSONObject license = json("/license/");
		// With no licence file the service reports a test period that ends 60 days after today.
		// The search before it makes sure the licence check has run.
		assertEquals("LICENSE_NOT_AVAILABLE", license.getString("licenseType"));
		assertEquals("LICENSE_VALID_TESTPERIOD", license.getString("licenseStatus"));
		assertEquals(LocalDate.now().plusDays(60).toString(), license.getString("licenseExpires"));
		// The instance id is expected to be 32 characters long.
		assertEquals(32, license.getString("licenseInstanceId").length());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		CookieManager cookies = new CookieManager();
		HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
		get(client, search("BennoContainer", "*:*"));
		String before = cookies.getCookieStore().getCookies().get(0).getValue();
		assertEquals(200, get(client, "/logout/").statusCode());
		get(client, search("BennoContainer", "*:*"));
		// After logout the next request must get a fresh session id.
		assertNotEquals(before, cookies.getCookieStore().getCookies().get(0).getValue());
	}

	@Test
	public void clientSearchesAndFetchesMail() throws Exception {
		BennoClient client = new BennoClient(base, "user", "secret");
		SearchAnswer answer = client.search("BennoContainer", "Subject:review", "*:*", 20, "SortableDate", false, false, 1, "");
		assertEquals(1, answer.getResults().size());
		assertArrayEquals(new String[] {"alice@example.com"}, answer.getResults().get(0).getTo());

		// BennoContainer mails are fetched with an empty scid, while the ScidContainer mail below
		// needs its scid "tenantb".
		MailResult mail = client.getMail("BennoContainer", new MailDocumentId(answer.getResults().get(0).getId(), ""));
		assertEquals("Files for review", mail.getHeader().get("Subject"));
		assertTrue(mail.getBody().get(0).getData().contains("meeting notes"));
		assertEquals("data.bin", mail.getAttachments().get(1).getName());

		MailResult scidMail = client.getMail("ScidContainer", new MailDocumentId(id("scid/tenant-b.eml"), "tenantb"));
		assertEquals("Tenant B invoice", scidMail.getHeader().get("Subject"));
	}

	@Test
	public void indexSearchRewritesRepoPathAndCollectorTallies() throws Exception {
		Benno benno = new Benno(new BennoConfig(config));
		LuceneIndexSearch search = new LuceneIndexSearch(benno, "BennoContainer");
		assertEquals(2, search.searchInIndex("test", "SortableDate", "From:alice@example.com", "*:*", 0, false).getHitCount());

		// substring(5) drops the four-digit year and the colon, which leaves the hex checksum.
		String checksum = id("02-attachments.eml").substring(5);
		// Builds "#RepoPath:<year>/<c1c2>/<c3c4>/<c5c6>/<rest>.gz" from the checksum characters,
		// e.g. checksum "A1B2C3D4…" gives "A1/B2/C3/D4….gz".
		String repoPath = "#RepoPath:" + id("02-attachments.eml").substring(0, 4) + "/" + checksum.substring(0, 2) + "/"
				+ checksum.substring(2, 4) + "/" + checksum.substring(4, 6) + "/" + checksum.substring(6) + ".gz";
		// The repository path query must be rewritten so that it matches exactly this one mail.
		ISearchResult byPath = search.searchInIndex("test", "SortableDate", repoPath, "*:*", 0, false);
		Iterator<ISearchHit> hits = byPath.getHits(0, 10).iterator();
		assertEquals(id("02-attachments.eml"), hits.next().getId());
		assertFalse(hits.hasNext());

		MailboxCollector collector = new MailboxCollector();
		// Runs the collector over every document through the shared searcher manager with TTL 0.
		BennoSearcherManager.getInstance(0).getSearcher(ServletTools.getContainer("BennoContainer", benno)).search(new MatchAllDocsQuery(), collector);
		assertEquals(5, (int) collector.mailCount);
		assertEquals(Integer.valueOf(2), collector.getAddressCount().get("alice@example.com"));
		// Three of the five mails have a sender or recipient address in the example.com domain.
		assertEquals(Integer.valueOf(3), collector.getDomainCount().get("example.com"));
		long stored = 0;
		for (String mail : new String[] {"01-plain.eml", "02-attachments.eml", "03-inline-image.eml", "04-umlaut-subject.eml", "05-smime.eml"}) {
			stored += Files.size(Paths.get("stubs/mails", mail));
		}
		// The summed size must equal the raw bytes of the five source files, so sizes are taken
		// from the stored mails as imported.
		assertEquals(Long.valueOf(stored), collector.getMailTotalSumSize());
	}
}

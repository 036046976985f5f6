/*
 * Takes a multipart upload and, for each file part, parses the mail, adds it to a new Lucene index
 * in a temporary folder, serializes it to JSON and reads back the stored fields of the indexed
 * document. Each stage catches its own failure and records the stack trace under its own key, so
 * later stages still run. All results are gathered in one JSON object, which is written to the
 * response only after every part is handled.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.index.LuceneIndex;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.TestUtils;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.apache.lucene.document.AbstractField;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.SimpleFSDirectory;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings("serial")
public class BennoEmlTestServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(BennoEmlTestServlet.class);

	private final BennoRest bennoRest;
	private final Benno benno;
	private final ILicense license;

	public BennoEmlTestServlet(BennoRest bennoRest, Benno benno, ILicense license) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
	}

	@Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		response.setContentType("application/json; charset=UTF-8");
		// Status is fixed at OK before any work, so failures show up only as exception keys inside
		// the JSON body.
		response.setStatus(HttpServletResponse.SC_OK);
		PrintWriter out = response.getWriter();

		// Create a factory for disk-based file items
		FileItemFactory fileItemFactory = new DiskFileItemFactory();

		// Create a new file upload handler
		ServletFileUpload servletFileUpload = new ServletFileUpload(fileItemFactory);

		// test on upload data
		JSONObject result = new JSONObject();

		try {
			// Parse the request
			@SuppressWarnings("unchecked")
			List<FileItem> fileItems = servletFileUpload.parseRequest(request);
			Iterator<FileItem> iterator = fileItems.iterator();
			while (iterator.hasNext()) {
				FileItem fileItem = iterator.next();
				// Form fields are skipped. With two file parts, "fileName" holds only the second
				// name, while every key added through append becomes an array with one entry per
				// file.
				if (!fileItem.isFormField()) {
					result.put("fileName", fileItem.getName());
					InputStream inputStream = fileItem.getInputStream();

					// test on parsing versus archive
					TemporaryFolder testFolder = new TemporaryFolder();
					// create() must run before newFolder(), because newFolder() resolves against
					// the root that create() makes.
					testFolder.create();
					File tempFolder = testFolder.newFolder("folder");
					System.out.println("Test folder: " + testFolder.getRoot());
					LuceneIndex index = new LuceneIndex(benno, new TestUtils.TestBoxHolder(), tempFolder, false, 120);

					try {
						// test on parsing data
						ArchivedMailDocument mailDocument = TestUtils.parseStream(inputStream);
						try {
							index.addDocument(mailDocument);
						} catch (Exception e) {
							// A failed add is recorded, but serialization and read-back below
							// still run.
							result.append("indexException", TestUtils.stackTraceToString(e));
						}
						inputStream.close();
						// The writer is closed before the reader is opened, so the added document
						// is committed and visible to IndexReader.open.
						index.closeIndexWriter();

						try {
							MailResult jsonObject = JsonBuilder.createFullJsonDocument(mailDocument.getDocument());
							result.append("jsonData", jsonObject);
						} catch (Exception e) {
							result.append("serializeException", TestUtils.stackTraceToString(e));
						}
						IndexReader reader = IndexReader.open(new SimpleFSDirectory(tempFolder));
						try {
							// Index 0 is the only document this new index can hold; if indexing
							// failed, this call or the open above throws and is recorded as
							// otherException.
							Document doc = reader.document(0);
							
							doc.get("docId");

							JSONObject indexData = new JSONObject();
							List fieldList = doc.getFields();
							Iterator fieldIterator = fieldList.iterator();
							while (fieldIterator.hasNext()) {
								AbstractField field = (AbstractField) fieldIterator.next();
								// put replaces values, so when a name repeats, only that name's
								// last stored field is kept.
								indexData.put(field.name(), field.stringValue());
							}
							result.append("indexData", indexData);
						} finally {
							reader.close();
						}
					} catch (Exception e) {
						result.append("otherException", TestUtils.stackTraceToString(e));
					} finally {
						try {
							inputStream.close();
						} catch (IOException e) {
							LOGGER.warn("Could not close upload stream", e);
						}
						// Deleting the temporary root also removes the index files written under
						// it.
						testFolder.delete();
					}
					System.out.println(result.toString(4));
				}
			}
		} catch (Exception e) {
			try {
				// put replaces any otherException array already appended for earlier files with
				// this single trace.
				result.put("otherException", TestUtils.stackTraceToString(e));
			} catch (JSONException e1) {
				LOGGER.fatal("Uncaught Excpetion", e1);
			}
		}

		try {
			// Written once after the loop, so every file's results arrive in a single response.
			result.write(out);
		} catch (JSONException e) {
			LOGGER.fatal("Uncaught Excpetion", e);
		}
	}

    /**
     * GET is not handled and returns an empty body.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    }
}

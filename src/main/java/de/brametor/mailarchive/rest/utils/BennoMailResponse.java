/*
 * Writes an archived mail to an HTTP response as the raw message or as a JSON map of its headers,
 * or builds a full MailResult for the caller to send. The raw path either copies the stored bytes
 * unchanged or re-decodes the text with a charset guessed by ICU's detector. In reimport mode it
 * turns the leading metadata lines into X-REAL-* headers until a hash marker line appears. The
 * mail is read several times through separate getMailStream() calls, for detection, parsing and
 * output.
 */
package de.brametor.mailarchive.rest.utils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.api.MailResult;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;

import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class BennoMailResponse {

    private static final Logger LOGGER = LogManager.getLogger(BennoMailResponse.class);

    /**
     * When skipUtf8Recode is true, the bytes go out untouched through the output stream. Otherwise
     * each line is decoded with the detected charset and written through the response writer.
     * Decoding falls back to the platform default charset when detection returns null or names an
     * unsupported encoding.
     */
    public static void buildRawResponse(HttpServletResponse response, boolean skipUtf8Recode,
                    MailDocument myDoc, boolean reimport)
                    throws MessagingException, IOException {

        try (InputStream mailStream = myDoc.getMailStream()) {

            // Once a line containing "===== Hash" has been read in reimport mode, this flag stays true
            // and every later line is copied verbatim. The marker line itself is never written.
            boolean hashLineReached = false;

            if (skipUtf8Recode) {
                IOUtils.copy(mailStream, response.getOutputStream());
            } else {

                CharsetMatch cm = detectCharset(myDoc);

                InputStreamReader isr;

                if (cm != null) {

                    try {
                        isr = new InputStreamReader(mailStream, cm.getName());
                    } catch (UnsupportedEncodingException ex) {
                        isr = new InputStreamReader(mailStream);
                    }

                } else {
                    isr = new InputStreamReader(mailStream);
                }

                final BufferedReader br = new BufferedReader(isr);

                String line;
                while ((line = br.readLine()) != null) {

                    if (reimport && !hashLineReached) {

                        hashLineReached = isHashLine(line);

                        if (!hashLineReached) {
                            buildReimportHeader(line, response);
                        }
                    } else {
                        // println ends each line with the system line separator, so the original line
                        // endings of the mail are replaced.
                        response.getWriter().println(line);
                    }
                }
            }
        }
    }

    private static boolean isHashLine(String line) {
        return line.contains("===== Hash");
    }

    private static void buildReimportHeader(String line, HttpServletResponse response) throws IOException {

        if (line.contains("Sender:")) {
            replaceReimportKey(line, "Sender:", "X-REAL-MAILFROM:", response);
        } else if (line.contains("Recipient:")) {
            replaceReimportKey(line, "Recipient:", "X-REAL-RCPTTO:", response);
        } else if (line.contains("X-BENNO-GW")) {
            response.getWriter().println(line);
        }

    }

    /**
     * String.replace swaps every occurrence of target in the line, not only the leading key.
     */
    private static void replaceReimportKey(String line, String target, String replacement, HttpServletResponse response)
                    throws IOException {

        line = line.replace(target, replacement);
        response.getWriter().println(line);
    }

    /**
     * The content type is set before getWriter() is called here, so the servlet writer encodes the
     * JSON as UTF-8.
     */
    public static void buildHeadersOnlyJsonResponse(HttpServletResponse response, MailDocument myDoc) throws
                    JSONException, IOException {

        final Map<String, Object> result = JsonBuilder.createHeadersOnlyJsonDocument(myDoc);
        response.setContentType("application/json; charset=UTF-8");
        JsonUtils.write(result, response.getWriter());
    }

    /**
     * Nothing is written to the response here; the caller receives the MailResult and must
     * serialize it.
     */
    public static MailResult buildFullJsonResponse(HttpServletResponse response, MailDocument myDoc)
                    throws JSONException, IOException, MessagingException, ParserException {

        return JsonBuilder.createFullJsonDocument(myDoc);
    }

    /**
     * Feeds the whole mail stream to ICU's CharsetDetector and returns its best match. Any
     * exception during detection is logged and turned into null, so buildRawResponse falls back to
     * the default charset instead of failing.
     */
    public static CharsetMatch detectCharset(MailDocument myDoc) throws MessagingException, IOException {

        final CharsetDetector cd = new CharsetDetector();

        MimeUtils.getMimeMesage(myDoc).getEncoding();

        // A fresh stream is requested here, separate from the one buildRawResponse holds for
        // output. The detector reads its sample at setText, so the stream is closed after it.
        try (InputStream detectStream = myDoc.getMailStream()) {
            cd.setText(detectStream);
        }
        try {
            return cd.detect();
        } catch (Exception ex) {
            LOGGER.warn("Cannot detect charset: ", ex);
            return null;
        }
    }

}

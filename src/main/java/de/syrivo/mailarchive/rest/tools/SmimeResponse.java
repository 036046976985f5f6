package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.utils.MimeUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.codec.binary.Base64;

public class SmimeResponse {

    public static MailDocument createDecodedSmimeMailDocument(MailDocument mailDocument) throws ParserException, MessagingException, IOException {

        String decode = getDecodedBase64String(mailDocument);
        String smimeDecodedResponse = createSmimeMailBodyResponse(decode, mailDocument);
        mailDocument = createNewSmimeMailResponseDocument(smimeDecodedResponse, mailDocument);

        return mailDocument;
    }

    /**
     * Get encoded base64 mail content as string.
     * Decode the String and return it as a UTF-8 string.
     *
     * @param mailDocument
     * @return content of decoded base64 mail file as utf-8 string
     * @throws MessagingException
     * @throws IOException
     */
    private static String getDecodedBase64String(MailDocument mailDocument) throws MessagingException, IOException {
        byte[] mailByteArray = new byte[MimeUtils.getMimeMesage(mailDocument).getRawInputStream().available()];
        MimeUtils.getMimeMesage(mailDocument).getRawInputStream().read(mailByteArray);
        String encodedBase64String = new String(mailByteArray, StandardCharsets.UTF_8);
        byte[] decodedBase64String = Base64.decodeBase64(encodedBase64String);

        return new String(decodedBase64String, StandardCharsets.UTF_8);
    }

    /**
     * Create smime body response for archive api smime decode.
     * Add hashkey to start of string and return all information
     * from content type in string.
     *
     * @param decodedBase64String
     * @param mailDocument
     * @return content of smime file with hashkey as string
     */
    private static String createSmimeMailBodyResponse(String decodedBase64String, MailDocument mailDocument) {
        Matcher contentType = Pattern.compile("Content-Type:", Pattern.CASE_INSENSITIVE).matcher(decodedBase64String);
        contentType.find();
        return "===== Hash: " + mailDocument.getMetaData().getBennoHashHex() + "\r\n"
                + decodedBase64String.substring(contentType.start(), decodedBase64String.length());
    }

    /**
     * Parse smime mail input stream and create new MailDocument
     * with the metadata of the given mail document.
     *
     * @param smimeDecodedResponse
     * @param mailDocument
     * @return new mail document built from the parsed smime stream
     * @throws ParserException
     * @throws IOException
     * @throws MessagingException
     */
    private static MailDocument createNewSmimeMailResponseDocument(String smimeDecodedResponse, MailDocument mailDocument) throws ParserException, IOException, MessagingException {
        InputStream smimeInputStream = new ByteArrayInputStream(smimeDecodedResponse.getBytes(StandardCharsets.UTF_8));
        MailDocument smimeMailDocument = new BennoMailfileParser().parseSmimeStream(smimeInputStream);

        byte[] smimeMailByteArray = new byte[smimeMailDocument.getMailStream().available()];
        smimeMailDocument.getMailStream().read(smimeMailByteArray);
        return new MailDocument(smimeMailByteArray, mailDocument.getMetaData());

    }
}

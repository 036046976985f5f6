package de.syrivo.mailarchive.rest.tools;

import java.io.UnsupportedEncodingException;

import javax.mail.BodyPart;
import javax.mail.internet.MimeUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to store values of an EmailDocument attachment.
 */
public class MailAttachment {
    private String filename;
    private String contentType;
    private String contentDisposition;
    private int size;
    private static final Logger LOGGER = LogManager.getLogger(MimePartResolver.class);

    /**
     * Constructor with no arguments.
     */
    public MailAttachment() {
        this.filename = "";
        this.contentType = "";
        this.size = 0;
    }

    /**
     * Constructor with a BodyPart.
     *
     * @param bp
     */
    public MailAttachment(final BodyPart bp) {
        try {
            this.filename = bp.getFileName();
            this.contentType = ContentType.bareType(bp);
            this.size = bp.getSize();
        } catch (Exception e) {
            /* ignore */
        }
    }

    /**
     * Constructor with 2 arguments to set filename and contentType as string.
     *
     * @param contentType
     * @param size
     */
    public MailAttachment(final String contentType, final int size) {
        // set content type
        this.contentType = ContentType.bareType(contentType);
        // find filename
        this.filename = this.identifyFilename(contentType);
        this.size = size;
    }

    /**
     * Constructor with 3 arguments to set filename, contentType and
     * contentDisposition.
     *
     * @param contentType String to contain the content type
     * @param size        Integer to contain size
     * @param contentDisposition a string out of header or null if unavailable
     */
    public MailAttachment(final String contentType, final int size,
            final String contentDisposition) {
        // set content type
        this.contentType = ContentType.bareType(contentType);
        // find filename
        this.filename = this.identifyFilename(contentType);
        this.size = size;
        this.contentDisposition = contentDisposition;
    }

    /**
     * Method to try to get filename out of the content type.
     *
     * @param contentType
     * @return filename
     */
    public String identifyFilename(final String contentType) {
        // parameter names in lower case, the value as given
        String fileName = contentType.replaceAll("(?i)filename=", "filename=").replaceAll("(?i)name=", "name=");

        String searchName = "name=";
        String searchNamedFile = "file";
        // prefer "filename=" over "name="
        if (fileName.contains(searchNamedFile + searchName)) {
            searchName = searchNamedFile + searchName;
        }

        Integer startIndex = fileName.indexOf(searchName);

        Integer endIndex = fileName.indexOf(";", startIndex);
        if (endIndex.equals(-1)) {
            endIndex = fileName.length();
        }
        try {
            return fileName.substring(startIndex, endIndex)
                    .replaceAll(searchName, "").replaceAll("\"", "");
        } catch (StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    public String getFilename() {
        if (this.filename == null) {
            return null;
        }

        String normName;
        try {
            normName = MimeUtility.decodeText(this.filename);
        } catch (UnsupportedEncodingException ex) {
            LOGGER.info("Cannot decode filename: " + ex);
            normName = this.filename;
        }
        return normName;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getContentDisposition() {
        return this.contentDisposition;
    }

    public int getSize() {
        return this.size;
    }
}

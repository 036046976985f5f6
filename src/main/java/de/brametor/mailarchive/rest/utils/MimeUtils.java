/*
 * Parses a stored mail into a JavaMail MimeMessage, bound to the process-wide default Session
 * built from an empty property set.
 */
package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MimeUtils {
    
    private final static Properties emptyProperties = new Properties(); 
      
    public static MimeMessage getMimeMesage(MailDocument mailDocument) throws MessagingException {

        // The message reads the whole stream while it is built, so the stream is closed after it.
        try (InputStream mailStream = mailDocument.getMailStream()) {
            return new MimeMessage(getSession(), mailStream);
        } catch (IOException ex) {
            throw new MessagingException("Cannot close mail stream", ex);
        }
    }
    
    public final static Session getSession() 
    { 
       // Session.getDefaultInstance returns the same shared session after the first call, so these
       // properties take effect only when that session is first created.
       return Session.getDefaultInstance(emptyProperties); 
    }

}

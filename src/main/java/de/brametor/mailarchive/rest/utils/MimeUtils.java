/*
 * Parses a stored mail into a JavaMail MimeMessage, bound to the process-wide default Session
 * built from an empty property set.
 */
package de.brametor.mailarchive.rest.utils;

import de.brametor.mailarchive.maildocument.MailDocument;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class MimeUtils {
    
    private final static Properties emptyProperties = new Properties(); 
      
    public static MimeMessage getMimeMesage(MailDocument mailDocument) throws MessagingException {

        final MimeMessage mimeMessage = new MimeMessage(getSession(), mailDocument.getMailStream());
        return mimeMessage;
    }
    
    public final static Session getSession() 
    { 
       // Session.getDefaultInstance returns the same shared session after the first call, so these
       // properties take effect only when that session is first created.
       return Session.getDefaultInstance(emptyProperties); 
    }

}

/*
 * Serves one attachment of an archived mail for GET or POST. The request names the archive, the
 * mail id, an optional SCID, and the attachment either by file name or by a numeric attachmentId.
 * The container is cached in the session and reused while the archive identifier matches. The
 * mail's MIME tree is first resolved to check that the attachment exists, then walked again as a
 * flat body-part list to stream the matching part with its own content type. A mail whose content
 * is a plain string has no parts, so its whole message stream is sent instead, and lookup failures
 * become JSON error bodies.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.MimeUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;
import de.syrivo.mailarchive.rest.tools.ContentType;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;
import de.syrivo.mailarchive.rest.tools.MimePartResolver;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

public class BennoAttachmentServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoAttachmentServlet.class);

	private final BennoRest bennoRest;
	private final Benno benno;
      
	public BennoAttachmentServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	/**
	 * Builds a Content-Disposition value with two filename forms: a quoted ASCII fallback, where
	 * control characters, non-ASCII characters, double quotes and backslashes become underscores,
	 * and a UTF-8 percent-encoded filename* value. URLEncoder writes spaces as '+', so they are
	 * rewritten to %20. Example: the name a b"ü.pdf gives filename="a b__.pdf" and
	 * filename*=UTF-8''a%20b%22%C3%BC.pdf. A null name becomes the text null through
	 * String.valueOf.
	 */
	private static String contentDisposition(String fileName) {
		String name = String.valueOf(fileName);
		StringBuilder ascii = new StringBuilder();
		for (char c : name.toCharArray()) {
			ascii.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\' ? '_' : c);
		}
		String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
	}

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
    	
    	doProccess(request, response);
    	
     
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
    	
    	doProccess(request, response);
           
    }    
	 
    private void doProccess (HttpServletRequest request, HttpServletResponse response) {
    	// JSON is the default type so the error bodies below are labelled correctly; a streamed
    	// attachment later replaces it with the part's own type.
    	response.setContentType("application/json; charset=UTF-8");
    	HttpSession session = request.getSession();
    	
    	String searchArchive = request.getParameter("archive");
        String searchId = request.getParameter("id");
        String attachment = request.getParameter("attachment");
        String searchSCID = "";
        
        if(request.getParameter("scid") != null ) {
        	searchSCID = request.getParameter("scid");
        }
        
        // attachmentId stays null when the parameter is absent. A present value is parsed here,
        // before the try block.
        Integer attachmentId = null;
        if(request.getParameterMap().containsKey("attachmentId")) {
        	attachmentId = Integer.parseInt(request.getParameter("attachmentId"));
        }
        
    	try {

    		IContainer myContainer = null;
    		

         	// The session's container is reused only when its identifier equals the requested
         	// archive, ignoring case. Otherwise the named container is loaded and cached, and the
         	// session's lastQuery is cleared.
         	if(session.getAttribute("myContainer") != null && ((IContainer)session.getAttribute("myContainer")).getIdentifier().equalsIgnoreCase(searchArchive)) {
        		myContainer = (IContainer) session.getAttribute("myContainer");
        	} else {
				myContainer = ServletTools.getContainer(searchArchive, benno);
				session.setAttribute("myContainer", myContainer);
				session.setAttribute("lastQuery", null);

        	}

          // With SCID active, an empty or invalid scid is raised as FileNotFoundException, which
          // the catch below turns into a 404 JSON reply.
          if(myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals(""))) {
            	throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");
            }
          
          
			// The document id combines the mail id and the SCID, and its internal box identifier
			// selects the box that holds the mail.
			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);

			MailDocument myDoc = myContainer.getBox(documentId.getInternalBoxIndentifier()).getDocument(documentId);

    		
    		if (myDoc == null) {
    			throw new FileNotFoundException("Mail with id '"+searchId+"' not found!");
    		}

            // This is the reverse check: a mail stored with a SCID is refused when the container
            // has SCID switched off.
            if(!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals(""))  {
            	throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please active SCID in benno.xml");
            }
            
            MimeMultipart mm = null;    		
    		List<MultipartItem> attachmentList = new ArrayList<MultipartItem>();
    		ArrayList<MultipartItem> bodyList = new ArrayList<MultipartItem>();
  		    
    		// Plain string content has no MIME parts to resolve
    		if(!MimeUtils.getMimeMesage(myDoc).getContent().getClass().equals(String.class)) {
        		// attachmentList is handed to the builder, and the returned multipart drives both
        		// passes below; for string content mm stays null and the single-part branch sends
        		// the whole message.
        		mm = JsonBuilder.buildMimeMultipart(myDoc, mm, attachmentList);
    		}
    		
    		if(mm != null) {
    			// Resolves the multipart into attachmentList and bodyList, starting at level 0.
    			MimePartResolver.resolveMimeParts(mm, attachmentList, bodyList,0);
    		}
    		//TODO Don't parse the whole tree, just the attachments!
    		boolean found = false;
    		// found becomes true when any listed item matches by attachmentId or else by name.
    		// Without an attachmentId the id test compares against null, so it fails for every
    		// item and only the name counts. Items whose getters throw JSONException or
    		// NullPointerException are skipped with a debug log.
    		for(MultipartItem tmp : attachmentList) {
    			try {
    				// if there is an attachmentId given we take this for filter the correct file
    				if (tmp.getAttachmentId().equals(attachmentId)) {
    					found = true;
    				} else if (tmp.getName().equals(attachment)) {
    					found = true;
    				}
    			} catch (JSONException ex) {
                    // Mail part without filename
                    LOGGER.debug("MIME part without filename");
                } catch (NullPointerException ex) {
                    // Mail has a broken MIME part
                    LOGGER.debug("MIME part is broken");
                }
    		}
    		
    		// When nothing matched, a 404 with a JSON error is written and flushBuffer commits it.
    		if(!found) {
    			response.resetBuffer();
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                try {
                    SearchError errResult = new SearchError();
                    errResult.setError("attachment not found");
					JsonUtils.write(errResult, response.getWriter());                    
                    response.flushBuffer();
                } catch(Exception ex) {
                    // This should not happen
                	LOGGER.fatal("Uncaught Excpetion", ex);
                }
    		}    		

    		LOGGER.debug(mm);
    		 // MimePart contains no Multipart elements -> we simply deliver the entire accompanying mail content
    		if(mm != null) {
    			// The multipart is flattened into body parts, and the loop below picks the part to
    			// stream from this list.
    			ArrayList<BodyPart> bodyParts = new ArrayList<BodyPart>();
    			MimePartResolver.getBodyPartList(mm, bodyParts);
    			
    			// bodyPartCounter advances only for parts that carry a file name while an
    			// attachmentId is given, and the part whose position equals attachmentId is sent.
    			// Example: attachmentId 1 and parts [text body, a.pdf, b.png], with no name found
    			// for the body. The body is skipped by the second branch, a.pdf is position 0 and
    			// skipped, and b.png is position 1 and streamed.
    			int bodyPartCounter = 0;
    			String fileName = "";

    	        // Mail part with multiple parts
    			for(BodyPart bodyPart : bodyParts) {
    				try {
        				fileName = UniversalAttachmentExtractor.extractFilename(bodyPart);
        				if (((fileName != null && !fileName.equals("")) || (bodyPart.getFileName() != null && !bodyPart.getFileName().equals(""))) && attachmentId != null) {
        					if (!attachmentId.equals(bodyPartCounter)) {
        						bodyPartCounter++;
        						continue;
        					}
        				} else if(bodyPart.getFileName() == null || bodyPart.getFileName().equals("")) {
    						continue;
    					} else if (bodyPart.getFileName() != null && !bodyPart.getFileName().equalsIgnoreCase(attachment)) {
    						continue;
    					} else if (bodyPart.getDisposition() == null) {
    						continue;
    					}
    				} catch (Exception ex) {
    					continue;
    				}
		    		LOGGER.debug(                        
		                        "{} Requested attachment '{}' for mail id '{}' - multipart: yes",
		                        request.getSession().getId(),                                   
		                        attachment,
		                        searchId);					
					
					// resetBuffer drops anything buffered before the part's bytes, and the JSON
					// type gives way to the part's content type. The download name comes from the
					// attachment parameter, not from the part.
					response.resetBuffer();
					response.setContentType(bodyPart.getContentType());
					response.addHeader("Content-Disposition", contentDisposition(attachment));

					// getInputStream yields the part's decoded content, which is copied in
					// 4096-byte chunks.
					InputStream is = bodyPart.getInputStream();
					byte[] buf = new byte[4096];
					int bytesRead;
					while((bytesRead = is.read(buf)) != -1) {
						response.getOutputStream().write(buf, 0, bytesRead);
					}
					// The counter also moves past a sent part, so later named parts no longer
					// equal attachmentId.
					bodyPartCounter++;
				}	
			} else {
		    	LOGGER.debug(                        
                     "{} Requested attachment '{}' for mail id '{}' - multipart: no",
                     request.getSession().getId(),                                   
                     attachment,
                     searchId);					
				
				response.resetBuffer();							
				// Single-part mail: the message content type is reduced by bareType, and the whole
				// message stream is sent as the attachment.
				String ct = ContentType.bareType(MimeUtils.getMimeMesage(myDoc).getContentType());
				response.setContentType(ct);
				response.addHeader("Content-Disposition", contentDisposition(attachment));

				InputStream is = MimeUtils.getMimeMesage(myDoc).getInputStream();
				byte[] buf = new byte[4096];
				int bytesRead;
				while((bytesRead = is.read(buf)) != -1) {
					response.getOutputStream().write(buf, 0, bytesRead);
				}
			}
    	} 
    	catch (ContainerNotFoundException ex) {
            // A missing container gets a JSON error body, and its message is logged as a warning.
            try {
                SearchError errResult = new SearchError();
                errResult.setError("container not found");
				JsonUtils.write(errResult, response.getWriter());
            } catch(Exception iex) {
                // This should not happen
            	LOGGER.fatal("Uncaught Excpetion", iex);
            }
            LOGGER.warn(ex.getMessage());
    	}
    	catch (FileNotFoundException fnfe) {                        
    		// This covers absent mails and both SCID mismatches: the buffer is dropped and a 404
    		// with a JSON error is written.
    		LOGGER.debug("File for ID '"+searchId+"' not found! Continer:"+searchArchive, fnfe);
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            try {
                SearchError errResult = new SearchError();
                errResult.setError("file not found");
				JsonUtils.write(errResult, response.getWriter());
            } catch(Exception ex) {
                // This should not happen
            	LOGGER.fatal("Uncaught Excpetion", ex);
            }
            return;
    	} 
    	catch (Exception ex) {
			// Any other failure is only logged, and the client keeps whatever was already written.
			LOGGER.fatal("Uncaught Excpetion", ex);
		}

    	
        
    }
}

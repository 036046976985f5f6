/*
 * Returns one archived mail for GET or POST in a format chosen by request parameters: full JSON by
 * default, raw text, headers-only JSON, or a raw reimport form. The container is cached in the
 * session, and SCID rules are checked both before and after loading. The header flag chooses
 * between getDocument and getFullDocument on the mail's box, and the format flags pick which
 * BennoMailResponse builder writes the body. Missing mails, missing containers and unparsable
 * mails become JSON error objects.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.utils.BennoMailResponse;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.syrivo.mailarchive.rest.tools.IpAddressExtractor;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.FileNotFoundException;

import javax.mail.internet.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class BennoMailServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoMailServlet.class);

	private final BennoRest bennoRest;
	private final Benno benno;
	private final IpAddressExtractor ipAddressExtractor;
    /**
     * This is read once when the servlet is constructed, so a later change of log level does not
     * affect the debug check in doProccess.
     */
    boolean debugEnabled = LOGGER.isDebugEnabled();

      
	public BennoMailServlet(BennoRest bennoRest, Benno benno, IpAddressExtractor ipAddressExtractor) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.ipAddressExtractor = ipAddressExtractor;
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
    	response.setContentType("application/json; charset=UTF-8");
    	response.setStatus(HttpServletResponse.SC_OK);
    	HttpSession session = request.getSession();
    	
    	String searchArchive = request.getParameter("archive");
        String searchId = request.getParameter("id");
        String searchSCID = "";
        
        if(request.getParameter("scid") != null ) {
        	searchSCID = request.getParameter("scid");
        }
        
        // The client address from the extractor is logged at info level for every request.
        String ipAddress = ipAddressExtractor.extractIpAddress(request);
        LOGGER.info("Request from {} to container {}", ipAddress, request.getParameter("archive"));
        
        
        // responseFormat starts as maildata and is overwritten by format and then by header, so
        // after the flags are set it only feeds the success log line.
        String responseFormat = "maildata";
        
        boolean raw = false;
        boolean header = false;
        boolean skipUtf8Recode = false;
        boolean onlyMailHeaders = false;
        boolean reimport = false;
        
    	// format=raw sets raw, plus skipUtf8Recode when skipUTF8Recode is exactly true. headers
    	// sets onlyMailHeaders, reimport sets both reimport and header, and any other value keeps
    	// the full JSON default.
    	if(request.getParameter("format") != null) {
            responseFormat = request.getParameter("format");
            if(responseFormat.equals("raw")) {
                raw = true;
                if(request.getParameter("skipUTF8Recode") != null) {
                	if(request.getParameter("skipUTF8Recode").equals("true")) {
                		skipUtf8Recode = true;
                	}
                }
            } else if (responseFormat.equals("headers")) {
            	onlyMailHeaders = true;
            } else if (responseFormat.equals("reimport")) {
                reimport = true;
                header = true;
            }
        } 

        // header=true asks for the full document; any other value leaves header unchanged, so
        // reimport keeps it true.
        if(request.getParameter("header") != null) {
            responseFormat = request.getParameter("header");
            if (responseFormat.equals("true")) {
            	header = true;
            }
        }
        
    	try {
    		IContainer myContainer = null;

        	// The session's container is reused when its identifier matches the archive, ignoring
        	// case. Unlike the attachment servlet, lastQuery is left as it is when a new container
        	// is cached.
        	if(session.getAttribute("myContainer") != null && ((IContainer)session.getAttribute("myContainer")).getIdentifier().equalsIgnoreCase(searchArchive)) {
        		myContainer = (IContainer) session.getAttribute("myContainer");
        	} else {
				myContainer = ServletTools.getContainer(searchArchive, benno);
				session.setAttribute("myContainer", myContainer);        	
        	}
        	
            // With SCID active, an empty or invalid scid becomes a 404 through
            // FileNotFoundException.
            if(myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals(""))) {
            	throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");
            }           
			if (debugEnabled) {
				LOGGER.debug("Load email from repository " + searchId);
			}
			
			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);

			IBox box = myContainer.getBox(documentId.getInternalBoxIndentifier());

			MailDocument myDoc = null;

			// Plain requests use getDocument, while header and reimport requests load through
			// getFullDocument.
			if (!header) {
				myDoc = box.getDocument(documentId);
			} else {
				myDoc = box.getFullDocument(documentId);
			}

			if (myDoc == null) {
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");
			}

            // A mail stored with a SCID is refused when the container has SCID switched off.
            if(!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals(""))  {
            	throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please active SCID in benno.xml");
            }
            
            // Build our final response
            if(raw) {
            	// Raw output is plain text, and skipUtf8Recode goes to the builder with false as
            	// the last argument. Reimport calls the same builder with true.
            	response.setContentType("text/plain;charset=UTF-8");
        		BennoMailResponse.buildRawResponse(response, skipUtf8Recode, myDoc, false);
            } else if (onlyMailHeaders) {
            	BennoMailResponse.buildHeadersOnlyJsonResponse(response, myDoc);
            } else if(reimport) {
            	BennoMailResponse.buildRawResponse(response, skipUtf8Recode, myDoc, true);
            } else {
            	// Default case: the builder returns a MailResult, which is then serialised to the
            	// writer.
            	MailResult result = BennoMailResponse.buildFullJsonResponse(response, myDoc);
				JsonUtils.write(result, response.getWriter());
            }
                
         LOGGER.debug("Client: '"+request.getRemoteAddr()+"' requested Mail '"+searchId+"' Archive: '"+searchArchive+"' Response: "+responseFormat+" and it was successfull!");
    	}
    	catch (FileNotFoundException fnfe) {                        
    		LOGGER.debug("File for ID '"+searchId+"' not found! Continer:"+searchArchive, fnfe);
            // This covers absent mails and both SCID mismatches: the buffer is dropped, and a 404
            // with a JSON error is written.
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            try {
            	JSONObject errResult = new JSONObject();
                errResult.put("error", "file not found");
                errResult.write(response.getWriter());
            } catch(Exception ex) {
                // This should not happen
            	LOGGER.fatal("Uncaught Excpetion", ex);
            }
    	}
    	catch (ContainerNotFoundException ex) {
    		LOGGER.warn(ex.getMessage());
    		
            // A missing container also answers 404 with a JSON error object.
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            try {
            	JSONObject errResult = new JSONObject();
                errResult.put("error", "container not found");
                errResult.write(response.getWriter());
            } catch(Exception iex) {
                // This should not happen
            	LOGGER.fatal("Uncaught Exception", iex);
            }
            LOGGER.warn(ex.getMessage());
    	}
		catch (ParseException ex) {
			// An unparsable mail gets a JSON error body with no status change, so it keeps the 200
			// set at the start.
			try {
                JSONObject errResult = new JSONObject();
                errResult.put("error", "Could not parse mailfile");
                errResult.write(response.getWriter());
			} catch(Exception iex) {
				// This should not happen
                LOGGER.fatal("Uncaught Excpetion", iex);
			}
			LOGGER.warn("Could not parse mail with ID: "+ searchId);
			LOGGER.warn(ex.getMessage());
		}
        catch (Exception ex) {
			// Any other failure is only logged.
			LOGGER.fatal("Uncaught Excpetion", ex);
		}
    }
}

/*
 * Ends a client session on GET or POST. It closes the Lucene IndexSearcher and IndexReader stored
 * as session attributes, then invalidates the session and logs its id.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class BennoLogoutServlet extends HttpServlet {
	
	private static final Logger LOGGER = LogManager.getLogger(BennoSearchServlet.class);

	
	private final BennoRest bennoRest;
	private final Benno benno;
	
	public BennoLogoutServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doProccess(request, response);
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProccess(request, response);
	}
	
	protected void doProccess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// getSession creates a session when none exists, so a logout without one invalidates a
		// fresh session.
		HttpSession session = request.getSession();
		
		// Close the lucene index searcher and reader held by the session
        if(session.getAttribute("indexSearcher") != null) {
        	// Each resource is closed only when its attribute is present, the searcher before the
        	// reader.
        	IndexSearcher isearcher = (IndexSearcher) session.getAttribute("indexSearcher");
        	isearcher.close();
        }
        
        if(session.getAttribute("indexReader") != null) {
        	IndexReader ireader = (IndexReader) session.getAttribute("indexReader");
        	ireader.close();
        }

		// The id is read before invalidate so the log line can still name the ended session.
		String sessionId = session.getId();
		session.invalidate();
		LOGGER.info("Session " + sessionId + " removed");			
		
	}
}

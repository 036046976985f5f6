/*
 * Reports license and instance details as one JSON object for GET and POST. doProccess reads
 * expiry and status from the IBennoLicense, file and type from the ILicense, and the instance id
 * from the BennoLicenseInstance obtained for the Benno core. Host name, address, mail domain,
 * versions and archive count come from BennoRest. The checked exceptions doProccess declares are
 * rethrown by both handlers wrapped in RuntimeException.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ArchiveException;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.utils.ILicense;
import de.syrivo.mailarchive.rest.tools.BennoLicenseInstance;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class BennoLicenseServlet extends HttpServlet {

	private static final Logger LOGGER = LogManager.getLogger(BennoLicenseServlet.class);

	private final BennoRest bennoRest;
	private final IBennoLicense bennoLicense;
	private final Benno benno;
	private final ILicense license;

	public BennoLicenseServlet(BennoRest bennoRest, Benno benno, ILicense license, IBennoLicense bennoLicense) {
		this.bennoRest = bennoRest;
		this.benno = benno;
		this.license = license;
		this.bennoLicense = bennoLicense;
	}

    @Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// The four extra checked exceptions are wrapped because doGet may only throw
    	// ServletException and IOException.
    	try {
			doProccess(request, response);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ArchiveException e) {
			throw new RuntimeException(e);
		} catch (ContainerNotFoundException | InterruptedException e) {
			throw new RuntimeException(e);
		}
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doProccess(request, response);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (ArchiveException e) {
			throw new RuntimeException(e);
		} catch (ContainerNotFoundException | InterruptedException e) {
			throw new RuntimeException(e);
		}
    }    
	 
    protected void doProccess (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, NoSuchAlgorithmException, ArchiveException, ContainerNotFoundException, InterruptedException {

    	// Status and type are set first, and failures while building the object are only logged.
    	// The reply therefore stays 200, with an empty body if the failure comes before the final
    	// write.
    	response.setStatus(HttpServletResponse.SC_OK);
    	response.setContentType("application/json; charset=UTF-8");
    	JSONObject result = new JSONObject();
    	
    	// This call sits outside the try, so an exception from getInstance leaves doProccess and
    	// reaches the wrapping in doGet and doPost instead of being logged here.
    	BennoLicenseInstance bennoLicenseInstance = BennoLicenseInstance.getInstance(this.benno);
    	
    	try {
    		
    		// Build response
    		result.put("licenseExpires",bennoLicense.getLicenseExpires());
    		result.put("licenseFile", license.getFile());
    		result.put("licenseStatus", bennoLicense.getLicenseStatus());
    		result.put("licenseType", license.getType());
    		result.put("licenseInstanceId", bennoLicenseInstance.getInstanceId());
    		result.put("myHostname", bennoRest.getMyHostname());
    		result.put("myAddress", bennoRest.getMyAddress());
    		result.put("mailDomain", bennoRest.getMaildomain());
    		result.put("coreVersion", bennoRest.getCoreVersion());
    		result.put("restVersion", bennoRest.getRestVersion());
    		result.put("archiveCount", bennoRest.getNumberArchives());
    		// The object is written in one piece, only after every key is set.
    		result.write(response.getWriter());

    	} catch (Exception ex) {
    		LOGGER.error("Uncaught Exception", ex);
    	}

    }

}

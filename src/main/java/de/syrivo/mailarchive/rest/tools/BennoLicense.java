package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.search.IEmailIndex;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.Clock;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.InstanceIdGenerationType;
import de.brametor.mailarchive.utils.License;
import de.brametor.mailarchive.utils.LicenseException;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BennoLicense implements IBennoLicense  {
	
    public static String		defaultBennoLicenseFile = "/etc/benno/benno.lic";
	public static InputStream	bennoMailLicense = null;
    public static Integer		TESTTIME = 60; // TestPeriod is 60 Days
	private static final Logger LOGGER = LogManager.getLogger(BennoRest.class);
	private String 				licenseStatus = "LICENSE_NO_STATUS";
	private Long 				pluginTesttime = 0L;
	private ILicense 			bennoLicense;
	private final Benno 		benno;
	
	
	/**
	 * The file/path for the Benno license can be passed directly
	 * 
	 * @param bennoLicenseFile
	 * @param benno
	 */
	public BennoLicense( String bennoLicenseFile, Benno benno ) {
		
		// Set the default location for the Benno license, if exists.
		defaultBennoLicenseFile = bennoLicenseFile;
		this.benno=benno;
		// We dont have a document ID - assume we have a file
		bennoLicenseCheck( "notset" );
	}
	
	/**
	 * The check is done against an email document.
	 * 
	 * @param is
	 * @param documentId
	 * @param benno
	 */
	public BennoLicense( InputStream is, String documentId, Benno benno) {
		bennoMailLicense = is; this.benno=benno;
		bennoLicenseCheck( documentId );
	}
	
	private void bennoLicenseCheck (String documentId) {
		
		try {

			// Get the license
			try {
				if ( !documentId.equals("notset") ) {
					bennoLicense = new License( bennoMailLicense, documentId );
				} else {
					bennoLicense =  new License( getBennoLicenseFile() );
				}
				
			} catch( Exception ex ) {
				// Fall back to the license file
				bennoLicense =  new License( getBennoLicenseFile() );
			}
			 
			
			try {

				// Determine the license type
				String licenseType = bennoLicense.getType();
				// Cannot find the license - return...
						if (licenseType.equals("LICENSE_NOT_AVAILABLE")) {
							LOGGER.warn("License not available.");
							licenseStatus = licenseType;
						} else {
							// We have found the license
				
							// Check for expiry
							if (bennoLicense.getType().equals("Evaluation"))	bennoLicense.checkExpire();
							else bennoLicense.checkBuild();
							
							// Get the host license details
							String hostInfo = bennoLicense.getHostInfo();
				
							InetAddress iaddr = InetAddress.getLocalHost();
							String hostname = iaddr.getCanonicalHostName();
							String address = iaddr.getHostAddress();
							
							boolean valid = false;
							if (  bennoLicense.getHostLicenseInfo() == null ||  bennoLicense.getHostLicenseInfo().isEmpty() ) {
								BennoLicenseInstance bennoLicenseInstance = BennoLicenseInstance.getInstance(benno);
				
								for( InstanceIdGenerationType idGenerationType : InstanceIdGenerationType.values() ) {
									try {
										valid = bennoLicense.checkValid( bennoLicenseInstance.getInstanceId(idGenerationType), hostname, iaddr.getHostAddress());
						
									} catch( LicenseException ex ) {
										valid = false;
										continue;
									}
				
									if( valid ) {
										if ( documentId.equals("notset") )
											LOGGER.debug("License file is valid");
										else LOGGER.debug( "License mail is valid");
										
										bennoLicenseInstance.setInstanceIdGenerationFromType( idGenerationType );
										break;
									}
									else {
										if ( documentId.equals("notset") )
											LOGGER.info("LICENSE_FILE_INVALID");
										else LOGGER.info("LICENSE_MAIL_INVALID");
									}
								}
							} else {
				
								valid = bennoLicense.checkValid( hostInfo, address );
								if (!valid)
									throw new LicenseException( "LICENSE_FILE_INVALID" );
				
								// As hostInfo is set we check hostname and address (restricted license)
								if( hostname.indexOf( "." ) == -1 ) {
									new LicenseException( "Hostname \"" + hostname + "\" not fully qualified" );
								}
				
								if( address.startsWith( "127." ) ) {
									new LicenseException( "Loopback address detected for hostname \"" + hostname + "\": " + address );
								}
				
							}
				
							if( !valid ) throw new LicenseException( "No valid license found" );
							
							if ( documentId.equals("notset") )
								LOGGER.info( "License in " + getBennoLicenseFile() + " is valid");
							else LOGGER.info("License in mail " + documentId + " is valid");
							licenseStatus = "LICENSE_VALID";
						}
			} catch( UnknownHostException ex ) {
				LOGGER.error( "Cannot get hostname", ex );
				licenseStatus = "LICENSE_HOSTINFO_ERROR";
				throw new LicenseException( "LICENSE_HOSTINFO_ERROR" );
			}catch( LicenseException ex ) {
				LOGGER.error("Benno MailArchive build " + BennoBuildTime.coreBuildTime());
				LOGGER.error( "License error: " + ex.getMessage() );
				licenseStatus = ex.getMessage();
			}
		} catch( Exception ex ) {
			LOGGER.error( "Cannot check license file: " + ex.getMessage() );
		}
		
	}

	
	/**
	 * Returns the file path of the Benno license
	 * @return
	 */
    public static String getBennoLicenseFile() {
		return defaultBennoLicenseFile;
	}


	@Override
	public void bennoTestPeriodCheck(IEmailIndex index) throws IOException, ParseException {
		// If the Benno license file (or mail) is still not valid/available, check against the test period....
		if ( !licenseStatus.equals("LICENSE_VALID") ) {
										
		 Calendar endOfTestPeriod = endOfTestPeriod( index);
		 if( endOfTestPeriod.after( (Clock.getProvider().getCalendarInstance())) ) {
			 	// YES - Still in the test period...
				 String 		  expireDate = new SimpleDateFormat("yyyy-MM-dd",Locale.ROOT).format( endOfTestPeriod.getTime() );
				 
				 setLicenseExpires(expireDate);
				 setLicenseStatus("LICENSE_VALID_TESTPERIOD");
		 } else {
			 // NO - Maybe no index has yet been installed!
			 if( endOfTestPeriod.getTime().toString().equals("Wed Mar 01 00:00:00 CET 2000") ) {
				 LOGGER.warn("No index entries found. Please import some emails.");
				 setLicenseStatus("VALID");
			 } else {
				 // Otherwise, the test period has elapsed
				LOGGER.warn("The test period has expired at " + endOfTestPeriod.getTime() );
				LOGGER.warn("LICENSE NOT VALID");
				setLicenseStatus("INVALID");
				
			 }
		 }
	}

	}
	
	
	
	// Plugin check license per server request
	@Override
	public String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) throws IOException, ParseException {
		// Check custom LicenseStatus
		if (!getLicenseStatus().equals("LICENSE_VALID")) {
			// YES - Still in the test period...
			if (getLicenseStatus().equals("LICENSE_VALID_TESTPERIOD")) {
				setLicenseExpires(getLicenseStatus());
			// NO - The test period has elapsed...
			} else if (getLicenseStatus().equals("INVALID")) {
				LOGGER.warn("The test period has expired at " + getLicenseStatus());
				LOGGER.warn("LICENSE NOT VALID");
				return getLicenseStatus();
			}
		}
			
		// Check status and break up if invalid
	 	if ( pluginTesttime == 0 ) { 
	 		return getLicenseStatus();
	 	} else {
	 		return calcLicensePluginStatus( response );
	 	}	
	}
	
	
	private String calcLicensePluginStatus( HttpServletResponse response ) throws IOException, ParseException {
		
		String status = "LICENSE_VALID_TESTPERIOD"; 
		// Get the plugin test period end as date
		Date date = new java.util.Date(pluginTesttime*1000L);
		

	 	// Boolean check time
	 	if( pluginTesttime > 0 ) {
	 		Long UnixTimeNow = System.currentTimeMillis() / 1000L;
	 		if( UnixTimeNow > pluginTesttime ) {
	 			LOGGER.error( "The test period (plugin) has expired at " + date);
	 			LOGGER.error("LICENSE NOT VALID");
	 			BennoLicense.badRequest(response, "The test period (plugin) has expired at " + date, "The test period (plugin) has expired at " + date, 405);
	 			status = "INVALID";
	 		}
	 	} else if( pluginTesttime <= 0 ) {
	 		LOGGER.error( "The test period (plugin) is incorrect");
	 		LOGGER.error("LICENSE NOT VALID");
	 		BennoLicense.badRequest(response, "The test period (plugin) is incorrect!", "The test period (plugin) is incorrect", 406);
	 		status = "INVALID";
	 	}
	 	
	 	return status;
		}

	
	
	private Calendar endOfTestPeriod( IEmailIndex index ) throws IOException, ParseException {
		Date indexStart = index.getFirstIndexDate();

		Calendar endOfTestTime = Calendar.getInstance();
		// Add the number of days to the index creation that the test should run
		endOfTestTime.setTime(indexStart);
		endOfTestTime.add(Calendar.DATE, TESTTIME); // TestPeriod (60 Days)
		return endOfTestTime;
	}
	

	public static void badRequest( HttpServletResponse response, String title, String content, Integer error_code ) throws IOException {
		response.setStatus(error_code);
		response.getWriter().print("<html><head>");
		response.getWriter().print("<meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\"/>");
		response.getWriter().print("<title>" + title + "</title>");

		response.getWriter().print("<h2>HTTP ERROR: " + error_code + "</h2>");
		response.getWriter().print("<p>" + content  + "</p>");
        
		response.flushBuffer();
	}
	
	
	@Override
	public String getLicenseStatus() {
		return licenseStatus;
	}
	
	@Override
	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
	}
	
	@Override
	public String getLicenseExpires() {
		return bennoLicense.getExpires();
	}
	@Override
	public Long getPluginLicenseExpires() {
		return pluginTesttime;
	}
	@Override
	public void setPluginLicenseExpires(Long pluginLicenseStatus) {
		this.pluginTesttime = pluginLicenseStatus;
	}


	public void setLicenseExpires(String expireDate) {	
		if (bennoLicense != null) {
			bennoLicense.setExpires(expireDate);
		}
	}

	
}

/*
 * Builds the archive access from the parsed configuration, and start then creates both licence
 * objects, mounts six servlets under one root context with sessions and starts Jetty on the given
 * port. Every servlet gets this instance and the same Benno object; through this instance they
 * read host, versions, mail domain, archive count and instance id. main starts on the configured
 * port and blocks on join until the server stops. start must run before stop, because server is
 * only set in start.
 */
package de.brametor.mailarchive.rest;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.servlets.BennoAttachmentServlet;
import de.brametor.mailarchive.rest.servlets.BennoLicenseServlet;
import de.brametor.mailarchive.rest.servlets.BennoLogoutServlet;
import de.brametor.mailarchive.rest.servlets.BennoMailServlet;
import de.brametor.mailarchive.rest.servlets.BennoSearchServlet;
import de.brametor.mailarchive.rest.servlets.BennoStatsServlet;
import de.brametor.mailarchive.utils.BennoBuildTime;
import de.brametor.mailarchive.utils.ILicense;
import de.brametor.mailarchive.utils.License;
import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.BennoLicenseInstance;
import de.syrivo.mailarchive.rest.tools.IpAddressExtractor;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * BennoRest - starts the REST service: reads benno.xml, sets up the archive and the licence and
 * serves the servlets with Jetty.
 */
public class BennoRest {
	private static final Logger LOGGER = LogManager.getLogger(BennoRest.class);

	private final BennoConfig bennoConfig;
	private final Benno benno;
	/**
	 * Both stay null when the local host cannot be resolved, and getHostInfo then yields
	 * "null/null".
	 */
	private String myHostname;
	private String myAddress;
	/**
	 * Assigned only in start, so stop needs start to have run first.
	 */
	private Server server;

	public BennoRest(BennoConfig bennoConfig) {
		this.bennoConfig = bennoConfig;
		this.benno = new Benno(bennoConfig);
		try {
			InetAddress localHost = InetAddress.getLocalHost();
			// getCanonicalHostName may do a reverse lookup; if it gets no name it gives the
			// textual IP address instead.
			myHostname = localHost.getCanonicalHostName();
			myAddress = localHost.getHostAddress();
		} catch (UnknownHostException ex) {
			LOGGER.warn("Cannot get hostname: " + ex.getMessage());
		}
	}

	/**
	 * @param args path of benno.xml, /etc/benno/benno.xml if not given
	 */
	public static void main(String[] args) throws Exception {
		String configFile = args.length > 0 ? args[0] : "/etc/benno/benno.xml";
		BennoRest bennoRest = new BennoRest(new BennoConfig(new File(configFile)));
		bennoRest.start(bennoRest.getBennoConfig().getBennoRestConfig().getPort());
		// join blocks the main thread until the server stops, which keeps the process running
		// while Jetty serves.
		bennoRest.server.join();
	}

	/**
	 * Starts the server with sessions and mounts the servlets.
	 *
	 * @param port port to listen on, 0 for a free one
	 * @return the port the server listens on
	 */
	public int start(int port) throws Exception {
		String licenseFile = bennoConfig.getBennoRestConfig().getLicenseFile();
		// Both licence views read the same licence file, and BennoLicense also gets the archive.
		// The search, stats and license servlets share the single instance created here.
		BennoLicense bennoLicense = new BennoLicense(licenseFile, benno);
		ILicense license = new License(licenseFile);
		IpAddressExtractor ipAddressExtractor = new IpAddressExtractor();

		// SESSIONS gives every servlet HTTP sessions; the logout servlet ends them, and the test
		// sees a new session cookie afterwards.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.addServlet(new ServletHolder(new BennoSearchServlet(this, benno, license, null, bennoLicense, ipAddressExtractor)), "/search/*");
		context.addServlet(new ServletHolder(new BennoMailServlet(this, benno, ipAddressExtractor)), "/mail/*");
		context.addServlet(new ServletHolder(new BennoAttachmentServlet(this, benno)), "/attachment/*");
		context.addServlet(new ServletHolder(new BennoStatsServlet(this, benno, bennoLicense)), "/stats/*");
		context.addServlet(new ServletHolder(new BennoLicenseServlet(this, benno, license, bennoLicense)), "/license/*");
		context.addServlet(new ServletHolder(new BennoLogoutServlet(this, benno)), "/logout/*");

		// Server(port) creates one ServerConnector on that port; with 0 the operating system picks
		// a free one.
		server = new Server(port);
		server.setHandler(context);
		server.start();
		// With port 0 the real port is only known after start. Connector 0 is the one the
		// Server(port) constructor created.
		int localPort = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		LOGGER.info("REST service " + getRestVersion() + " listening on port " + localPort);
		return localPort;
	}

	public void stop() throws Exception {
		server.stop();
	}

	public BennoConfig getBennoConfig() {
		return bennoConfig;
	}

	public String getHostInfo() {
		return myHostname + "/" + myAddress;
	}

	public String getMyHostname() {
		return myHostname;
	}

	public String getMyAddress() {
		return myAddress;
	}

	public String getMyInstanceId() {
		try {
			// getInstance keeps one object per process and replaces it when a different Benno is
			// passed, which also drops its cached ids.
			return BennoLicenseInstance.getInstance(benno).getInstanceId();
		} catch (Exception ex) {
			// Any failure, including an IO or digest error, is only logged, so callers must accept
			// null.
			LOGGER.warn("Cannot create instance id: " + ex.getMessage());
			return null;
		}
	}

	public String getMaildomain() {
		return bennoConfig.getBennoRestConfig().getMaildomain();
	}

	public String getCoreVersion() {
		return BennoBuildTime.coreBuildTime();
	}

	public String getRestVersion() {
		// Reads Implementation-Version from the jar manifest of this class's package; null when
		// the classes are not run from a jar with that entry.
		return BennoRest.class.getPackage().getImplementationVersion();
	}

	public int getNumberArchives() {
		// Counted from the configuration's archive generator, not from the Benno object.
		return bennoConfig.getArchiveGenerator().size();
	}
}

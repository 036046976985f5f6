package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.search.IEmailIndex;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.ParseException;

/**
 * Licence state of the service, including the test period and a plugin's licence expiry.
 */
public interface IBennoLicense {

	void bennoTestPeriodCheck(IEmailIndex index) throws IOException, ParseException;

	String bennoPluginTestPeriodCheck(IEmailIndex index, HttpServletResponse response) throws IOException, ParseException;

	String getLicenseStatus();

	void setLicenseStatus(String licenseStatus);

	String getLicenseExpires();

	Long getPluginLicenseExpires();

	void setPluginLicenseExpires(Long pluginLicenseStatus);
}

/*
 * Replaces the archive core's licence as the REST service reads it.
 */
package de.brametor.mailarchive.utils;

public interface ILicense {

	String getType();

	String getFile();

	String getPlugin();

	String getExpires();

	void setExpires(String expires);

	String getHostInfo();

	String getHostLicenseInfo();

	void checkExpire() throws LicenseException;

	void checkBuild() throws LicenseException;

	boolean checkValid(String instanceId, String hostname, String address) throws LicenseException;

	boolean checkValid(String hostInfo, String address) throws LicenseException;
}

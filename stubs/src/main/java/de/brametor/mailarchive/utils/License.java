/*
 * Replaces the archive core's verifier of signed licence files. It cannot verify a licence and
 * never accepts one: without a licence its type is LICENSE_NOT_AVAILABLE, otherwise every check
 * fails with a LicenseException. It grants no plugin.
 */
package de.brametor.mailarchive.utils;

import java.io.File;
import java.io.InputStream;

public class License implements ILicense {

	private static final String NOT_AVAILABLE = "LICENSE_NOT_AVAILABLE";
	private static final String INVALID = "LICENSE_FILE_INVALID";

	private final String file;
	private final String type;
	private String expires;

	public License(String file) {
		this.file = file;
		this.type = file != null && new File(file).isFile() ? "UNVERIFIED" : NOT_AVAILABLE;
	}

	public License(InputStream licenseMail, String documentId) {
		this.file = null;
		this.type = licenseMail != null ? "UNVERIFIED" : NOT_AVAILABLE;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public String getFile() {
		return file;
	}

	@Override
	public String getPlugin() {
		return null;
	}

	@Override
	public String getExpires() {
		return expires;
	}

	@Override
	public void setExpires(String expires) {
		this.expires = expires;
	}

	@Override
	public String getHostInfo() {
		return null;
	}

	@Override
	public String getHostLicenseInfo() {
		return null;
	}

	@Override
	public void checkExpire() throws LicenseException {
		throw new LicenseException(INVALID);
	}

	@Override
	public void checkBuild() throws LicenseException {
		throw new LicenseException(INVALID);
	}

	@Override
	public boolean checkValid(String instanceId, String hostname, String address) throws LicenseException {
		throw new LicenseException(INVALID);
	}

	@Override
	public boolean checkValid(String hostInfo, String address) throws LicenseException {
		throw new LicenseException(INVALID);
	}
}

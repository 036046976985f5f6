/*
 * Holds the top-level answer of a statistics call. It carries instance details (license state,
 * host info, instance id), collection counters (count, warnings, errors, largest mail size), the
 * query and filter echoed back, and ContainerHit trees keyed by string. Every field starts as
 * null, counters included, so an unset number reads as null rather than zero, unlike the defaults
 * in ContainerHit.
 */
package de.brametor.mailarchive.rest.api;

import java.util.Map;

public class StatsAnswer {

	/**
	 * Kept as a String rather than a boolean; this class puts no limit on which values it holds.
	 */
	private String licenseValid;
	private String hostInfo;
	private String instanceId;
	private Integer collectCount;
	/**
	 * A Long, unlike the Integer counters beside it, so its range is wider than theirs.
	 */
	private Long maxMailSize;
	private Integer collectWarnings;
	private Integer collectErrors;
	private String query;
	private String filter;
	private Map<String, ContainerHit> containers;


	public void setLicenseValid(String licenseValid) {
		this.licenseValid = licenseValid;
	}

	public String getLicenseValid() {
		return licenseValid;
	}

	public String getHostInfo() {
		return hostInfo;
	}

	public void setHostInfo(String hostInfo) {
		this.hostInfo = hostInfo;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public Integer getCollectCount() {
		return collectCount;
	}

	public void setCollectCount(Integer collectCount) {
		this.collectCount = collectCount;
	}

	public void setMaxMailSize(Long maxMailSize) {
		this.maxMailSize = maxMailSize;
	}

	public Long getMaxMailSize() {
		return maxMailSize;
	}

	public Integer getCollectWarnings() {
		return collectWarnings;
	}

	public void setCollectWarnings(Integer collectWarnings) {
		this.collectWarnings = collectWarnings;
	}

	public Integer getCollectErrors() {
		return collectErrors;
	}

	public void setCollectErrors(Integer collectErrors) {
		this.collectErrors = collectErrors;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Map<String, ContainerHit> getContainers() {
		return containers;
	}

	/**
	 * Keeps the map that was passed in; getContainers returns that same reference, so a change
	 * made through either side shows in the other.
	 */
	public void setContainers(Map<String, ContainerHit> containerMap) {
		this.containers = containerMap;
	}
}

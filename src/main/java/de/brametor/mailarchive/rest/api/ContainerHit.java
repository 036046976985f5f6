/*
 * Holds one container's statistics, ready for Jackson to write as JSON under the lowercase keys
 * given in the annotations. A ContainerHit can nest further ContainerHit objects under string keys
 * in scidcontainer, so one answer forms a tree. Four tally maps are kept only inside the object.
 * The addresses and domains maps of StatsHit lists are what go out as JSON. Callers either fill
 * the getter-returned maps in place or swap them whole with the setters.
 */
package de.brametor.mailarchive.rest.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Jackson ignores these four properties both when writing and when reading JSON, even though they
 * have public getters and setters, so the tallies never leave the object.
 */
@JsonIgnoreProperties({"sender", "senderDomain", "recipient", "recipientDomain"})
public class ContainerHit {

	@JsonProperty("containername")
	private String containerName;

	// Starts as an empty map, so callers can put child containers into it at once without a null
	// check.
	@JsonProperty("scidcontainer")
	private Map<String, ContainerHit> scidcontainer = new HashMap<>();

	// The getter returns this very map, not a copy, so entries added through getSender() change
	// this object.
	private Map<String, StatsHit> sender = new HashMap<>();

	private Map<String, StatsHit> senderDomain = new HashMap<>();

	private Map<String, StatsHit> recipient = new HashMap<>();

	private Map<String, StatsHit> recipientDomain = new HashMap<>();


	// Like mailCount and lastIndexDate, this has a default (0 or an empty string), so a container
	// with nothing recorded reports zero instead of null.
	@JsonProperty("containersize")
	private Long containerSize = 0L;
	@JsonProperty("repopath")
	private String repoPath;
	@JsonProperty("indexpath")
	private String indexPath;
	@JsonProperty("lastindexdate")
	private String lastIndexDate = "";
	@JsonProperty("mailcount")
	private Integer mailCount = 0;
	// Unlike the tally maps above, addresses and domains start as null and hold values only after
	// their setters are called.
	@JsonProperty("addresses")
	private Map<String, ArrayList<StatsHit>> addresses;
	@JsonProperty("domains")
	private Map<String, ArrayList<StatsHit>> domains;
	// Written as the JSON key scid, and false until setScid(true) is called.
	@JsonProperty("scid")
	private boolean isScid;


	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerName() {
		return containerName;
	}

	public Long getContainerSize() {
		return containerSize;
	}

	public void setContainerSize(Long containerSize) {
		this.containerSize = containerSize;
	}

	public String getLastIndexDate() {
		return lastIndexDate;
	}

	public void setLastIndexDate(String lastIndexDate) {
		this.lastIndexDate = lastIndexDate;
	}

	public Integer getMailCount() {
		return mailCount;
	}

	public void setMailCount(Integer mailCount) {
		this.mailCount = mailCount;
	}

	public boolean isScid() {
		return isScid;
	}

	public void setScid(boolean scid) {
		isScid = scid;
	}

	public Map<String, StatsHit> getSender() {
		return sender;
	}

	public void setSender(Map<String, StatsHit> sender) {
		this.sender = sender;
	}

	public Map<String, StatsHit> getSenderDomain() {
		return senderDomain;
	}

	public void setSenderDomain(Map<String, StatsHit> senderDomain) {
		this.senderDomain = senderDomain;
	}

	public Map<String, StatsHit> getRecipient() {
		return recipient;
	}

	public void setRecipient(Map<String, StatsHit> recipient) {
		this.recipient = recipient;
	}

	public Map<String, StatsHit> getRecipientDomain() {
		return recipientDomain;
	}

	public void setRecipientDomain(Map<String, StatsHit> recipientDomain) {
		this.recipientDomain = recipientDomain;
	}

	public String getRepoPath() {
		return repoPath;
	}

	public void setRepoPath(String repoPath) {
		this.repoPath = repoPath;
	}

	public String getIndexPath() {
		return indexPath;
	}

	public void setIndexPath(String indexPath) {
		this.indexPath = indexPath;
	}

	public Map<String, ArrayList<StatsHit>> getAddresses() {
		return addresses;
	}

	public void setAddresses(Map<String, ArrayList<StatsHit>> addresses) {
		this.addresses = addresses;
	}

	public Map<String, ArrayList<StatsHit>> getDomains() {
		return domains;
	}

	public void setDomains(Map<String, ArrayList<StatsHit>> domains) {
		this.domains = domains;
	}

	public Map<String, ContainerHit> getScidcontainer() {
		return scidcontainer;
	}

	// Replaces the whole nested map; passing null removes the empty default, and later calls to
	// getScidcontainer then return null.
	public void setScidcontainer(Map<String, ContainerHit> scidcontainer) {
		this.scidcontainer = scidcontainer;
	}
}

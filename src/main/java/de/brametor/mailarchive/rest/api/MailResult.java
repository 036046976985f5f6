/*
 * Holds one fetched mail: its body parts and attachments as lists of MultipartItem, and its
 * headers as a map from name to a value of any type. All three stay null until their setters are
 * called.
 */
package de.brametor.mailarchive.rest.api;

import java.util.List;
import java.util.Map;

public class MailResult {

	private List<MultipartItem> body;
	private List<MultipartItem> attachments;
	private Map<String, Object> header;

	public void setBody(List<MultipartItem> body) {
		this.body = body;
	}

	public List<MultipartItem> getBody() {
		return body;
	}

	public void setAttachments(List<MultipartItem> attachments) {
		this.attachments = attachments;
	}

	public List<MultipartItem> getAttachments() {
		return attachments;
	}

	public void setHeader(Map<String, Object> header) {
		this.header = header;
	}

	public Map<String, Object> getHeader() {
		return header;
	}

}

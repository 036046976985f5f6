/*
 * Holds one part of a mail, a body or an attachment: its file name, bare content type and content
 * disposition, its data as text (base64 for binary parts), its size and, for attachments, the
 * number that BennoAttachmentServlet takes as attachmentId.
 */
package de.brametor.mailarchive.rest.api;

public class MultipartItem {

	private String name;
	private String contentType;
	private String contentDisposition;
	private String data;
	private Integer size;
	private Integer attachmentId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentDisposition() {
		return contentDisposition;
	}

	public void setContentDisposition(String contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Integer getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(Integer attachmentId) {
		this.attachmentId = attachmentId;
	}
}

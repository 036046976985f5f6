/*
 * Replaces the archive core's mail id: "<box>:<checksum>", the box being the year the mail was
 * archived. With an scid the mail lies in the box "<scid>/repo/<box>".
 */
package de.brametor.mailarchive.archive.box;

public class MailDocumentId {

	private final String id;
	private final String scid;

	public MailDocumentId(String id, String scid) {
		this.id = id;
		this.scid = scid == null ? "" : scid;
	}

	public String getScid() {
		return scid;
	}

	public String getInternalBoxIndentifier() {
		String box = id.substring(0, Math.max(0, id.indexOf(':')));
		return scid.isEmpty() ? box : scid + "/repo/" + box;
	}

	@Override
	public String toString() {
		return id;
	}
}

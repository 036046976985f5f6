package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.maildocument.Header;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.parser.ParserException;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.utils.MimeUtils;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * A class that tries to create multiple JSON documents from a MailDocument in
 * database.
 */
public class JsonBuilder {
	private static final Logger LOGGER = LogManager.getLogger(JsonBuilder.class);

	/**
	 * try to create a full MailResult with header, attachments and bodies out
	 * of the MailDocument in storage.
	 *
	 * @param myDoc
	 *            MailDocument from which we want to create a full mail
	 *            representation.
	 * @return a filled MailResult domain object
	 * @throws JSONException
	 * @throws IOException
	 * @throws MessagingException
	 * @throws ParserException
	 */
	public static MailResult createFullJsonDocument(MailDocument myDoc)
			throws JSONException, IOException, MessagingException,
			ParserException {
		// defined new lists to differ between body and attachments.
		List<MultipartItem> attachments = new ArrayList<MultipartItem>();
		List<MultipartItem> bodies = new ArrayList<MultipartItem>();
		// create header map for MailResult
		Map<String, Object> header = new HashMap<String, Object>();
		// MailResult we want to return on success
		MailResult result = new MailResult();
		// get MimeMessage of the stored mail
		MimeMessage mimeMessage = MimeUtils.getMimeMesage(myDoc);
		// collect common header data
		addCommonHeaderData(myDoc, header);
		// fill header map to MailResult.header
		result.setHeader(header);
		// Variable for MimeMultipart
		MimeMultipart multipart = null;
		// Variable for mailBody
		String textPart = null;
		// some lists to handle bodies and attachments
		List<MultipartItem> attachmentList = new ArrayList<MultipartItem>();
		List<MultipartItem> bodyList = new ArrayList<MultipartItem>();
		// handle mails with mime type of pkcs7, decode and call again
		if (mimeMessage.getContentType().toLowerCase().contains("application/pkcs7-mime")) {
			myDoc = SmimeResponse.createDecodedSmimeMailDocument(myDoc);
			return createFullJsonDocument(myDoc);
		}

		if ((mimeMessage.getContentType().toLowerCase().contains("multipart"))
				|| (mimeMessage.getDisposition() != null)
				&& (mimeMessage.getDisposition().toLowerCase().contains("attachment"))
				|| !(mimeMessage.getContent() instanceof String)) {
			// handle mails with multipart, mails with disposition "attachment" and mails whose content is no text.
			multipart = buildMimeMultipart(myDoc, multipart, attachmentList);
		} else {
			// handle mails without multipart content
			textPart = (String) mimeMessage.getContent();
		}
		if (multipart != null) {
			// get attachments and bodies
			MimePartResolver.resolveMimeParts(multipart, attachmentList,
					bodyList, 0);
			// call method to convert inline pictures to base64
			bodyList = MimePartResolver.convertInlineImageToBase64(
					multipart, bodyList);
		} else {
			// create a single body item
			MultipartItem tmpFile = new MultipartItem();
			// set content type of mail body
			tmpFile.setContentType(mimeMessage.getContentType());
			if (mimeMessage.getDisposition() != null) {
				// if mime message has a disposition so write it to the item
				tmpFile.setContentDisposition(mimeMessage.getDisposition());
			}
			// add mail content to the item
			tmpFile.setData(textPart);
			// add tmpFile to bodyList
			bodyList.add(tmpFile);
		}
		// add attachmentList to final attachments list
		attachments.addAll(attachmentList);
		// fill attachments to MailResult object
		result.setAttachments(attachments);
		// add bodies to final bodies list
		bodies.addAll(bodyList);
		// add bodies to MailResult object
		result.setBody(bodies);
		return result;
	}

	/**
	 * Method to identify attachments.
	 *
	 * @return MimeMultipart
	 */
	public static MimeMultipart buildMimeMultipart(MailDocument myDoc,
			MimeMultipart multipart, List<MultipartItem> attachmentList)
			throws MessagingException, IOException {
		// handle parts that are neither multipart nor text as attachment
		if (!MimeUtils.getMimeMesage(myDoc).getContentType().toLowerCase()
				.contains("multipart/")
				&& !MimeUtils.getMimeMesage(myDoc).getContentType().toLowerCase()
						.contains("text/")) {
			attachmentList.add(setAttachmentToMultipart(myDoc));
		} else {
			try {
				multipart = (MimeMultipart) MimeUtils.getMimeMesage(myDoc)
						.getContent();
			} catch (ClassCastException ex) {
				MultipartItem mmp = setAttachmentToMultipart(myDoc);
				mmp.setAttachmentId(0);
				attachmentList.add(mmp);
			}
		}
		return multipart;
	}

	/**
	 * Generate new MultipartItem and set values to it.
	 *
	 * @return MultipartItem with values from MimeMessage
	 */
	private static MultipartItem setAttachmentToMultipart(MailDocument myDoc)
			throws MessagingException {
		// create new MultipartItem object
		MultipartItem tmpAttach = new MultipartItem();
		// create temp MailAttachment object
		MailAttachment tmpAttachment = new MailAttachment(MimeUtils
				.getMimeMesage(myDoc).getContentType(), MimeUtils
				.getMimeMesage(myDoc).getSize(), MimeUtils.getMimeMesage(myDoc)
				.getDisposition());
		// set file name
		tmpAttach.setName(tmpAttachment.getFilename());
		// set content type
		tmpAttach.setContentType(tmpAttachment.getContentType());
		// only add a value if there is something
		if (tmpAttachment.getContentDisposition() != null) {
			// set content disposition
			tmpAttach.setContentDisposition(tmpAttachment.getContentDisposition());
		}
		// set attachmentId
		tmpAttach.setAttachmentId(0);
		// set size
		tmpAttach.setSize(tmpAttachment.getSize());
		return tmpAttach;
	}

	/**
	 * Create a map containing only summed headers.
	 *
	 * @param myDoc
	 *            MailDocument to take headers from.
	 * @return a HashMap of only summed headers
	 * @throws JSONException
	 */
	public static Map<String, Object> createHeadersOnlyJsonDocument(
			MailDocument myDoc
			) throws JSONException {
		// Map to store all headers relevant
		Map<String, Object> result = new HashMap<String, Object>();
		// add values to result Map
		addCommonHeaderData(myDoc, result);
		return result;
	}

	/**
	 * Add header values to header hash map.
	 *
	 * @param myDoc
	 *            MailDocument where we take headers from.
	 * @param result
	 *            Map we use to store header information.
	 * @throws JSONException
	 */
	private static void addCommonHeaderData(
			final MailDocument myDoc,
			final Map<String, Object> result) throws JSONException {
		// temporary string to store cc values
		String ccList = "";
		// to values
		String toList = "";
		// store bcc List
		List<String> bccList = new ArrayList<String>();
		// go through MailDocument header fields
		for (Header header : myDoc.getMetaData().getHeaders()) {
			// handle Date, To, Subject, Cc, From headers specially
			switch (header.getName().toLowerCase()) {
			case "from":
				// decode header body because of possible umlauts in
				// display name
				result.put(
                        "From", DecodeHeader.decode(header.getBody()));
				break;
			case "subject":
				// decode subject because of umlauts and other encoded
				// characters in var
				result.put(
						"Subject", DecodeHeader.decode(header.getBody()));
				break;
			case "cc":
				/*
				 * make a list of cc recipients. cc List stored in string as
				 * comma separated addresses with optional display names.
				 */
				if (ccList.isEmpty()) {
					ccList = header.getBody();
				}
				break;
			case "to":
				// make a list of "To:" recipients
				// same string as above
				if (toList.isEmpty()) {
					toList = header.getBody();
				}
				break;
			case "date":
				try {
					// create new Empty DateFormat object
					MailDateFormat df = new MailDateFormat();
					// add a value containing the epoch
					// format date string to date object
					Date mailDate = df.parse(header.getBody());
					// get date time in seconds
					long dateTS = mailDate.getTime() / 1000;
					// write timestamp to map
					result.put("X-Benno-DateTS", dateTS);
					// add raw date header to map too
					result.put(
							header.getName(), header.getBody());
				} catch (ParseException ex) {
					LOGGER.info("Cannot add X-Benno-DateTS header: ", ex);
					result.put("X-Benno-DateTS", "0");
					result.put(header.getName(), header.getBody());
				} catch (NullPointerException ex) {
					// this is the case when date header is not available or
					// has no parsable value
					result.put("X-Benno-DateTS", "0");
					result.put(
							header.getName(), header.getBody()
							);
				}
				break;
			default:
				// write other headers to map if this header was not
				// defined before.
				if (result.get(header.getName()) == null) {
				    result.put(
				        header.getName(), DecodeHeader.decode(header.getBody())
				    );
				}
				break;
			}
		}
		/*
		 * Recipients List is a List of all envelope recipients of a mail.
		 * MailDocument saves all envelope recipients (for example a mailing
		 * list address or internal bcc addresses). This is why we have to
		 * logically distinguish between addressed recipients (addressed via To
		 * and Cc header) and envelope recipients. Every envelope recipient not
		 * found in the To or Cc list is treated as Bcc.
		 */
		// double check recipients List for other addresses then in to or cc
		String[] recipients = myDoc.getMetaData().getRecipients();
		// check recipient list, and look for other addresses then in the
		// To or Cc field. If there are addresses in Recipients list that
		// are not in To and Cc the envelope has more adressees, and
		// these ones have to be "Bcc".
		for (String aktRecipient : recipients) {
			// add only if recipient is not in to or cc
			if (!RecipientResolver.addressPattern(aktRecipient).matcher(toList + ", " + ccList).find()) {
				bccList.add(aktRecipient);
			}
		}
		// write bcc list to field
		result.put("Bcc", bccList);
		// resolve cc and to lists via RecipientResolver
		result.put("Cc",
				RecipientResolver.getJSONArrayFromString(ccList));
		result.put("To",
				RecipientResolver.getJSONArrayFromString(toList));
		// write size to field
		result.put("Size", myDoc.getMetaData().getSize());
		// write hash check result to field
		result.put("X-Benno-HashCheckPassed", myDoc.getMetaData().hashesMatch());
	}
}

package de.syrivo.mailarchive.rest.tools;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.BASE64EncoderStream;

import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.utils.FilenameSuffixChecker;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.SharedByteArrayInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MimePartResolver {

	private static final Logger LOGGER = LogManager.getLogger(MimePartResolver.class);

	private static int attachmentCounter = 0;

	/**
	 * Resolve the multipart mails.
	 *
	 * @param mm each mimePart of mime multipart
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static void resolveMimeParts(MimeMultipart mm, List<MultipartItem> attachments, List<MultipartItem> bodies, int attachmentCounter)
			throws MessagingException, IOException {

		int[] bodyPartCount = {0, 0};

		resolveMimeParts(mm, attachments, bodies, bodyPartCount, attachmentCounter);
	}

	/**
	 * Resolve the multipart mails.
	 *
	 * @param mm            each mimePart of mime multipart
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static synchronized void resolveMimeParts(MimeMultipart mm, List<MultipartItem> attachments, List<MultipartItem> bodies, int[] bodyPartCount, int aCounter)
			throws MessagingException, IOException {
		attachmentCounter = aCounter;

		// resolve mime parts recursive
		for (int i = 0; i < mm.getCount(); i++) {
			BodyPart bp = mm.getBodyPart(i);
			boolean isMultiPart = false;

			try {
				if (bp.getContentType().toLowerCase().contains("multipart/signed")) {
					continue; // skip signed parts
				} else if (bp.getContentType().toLowerCase().contains("multipart/")) {
					isMultiPart = true;
				}
			} catch (MessagingException ex) {
				isMultiPart = false;
				bp.setHeader("Content-Type", ContentType.bareType(bp));
				// todo logging only for debug issues -> correct content type
				LOGGER.info("Missing start boundary in mailfile");
			}

			if (isMultiPart) { // resolve mime parts recursive
				resolveMimeParts((MimeMultipart) bp.getContent(), attachments, bodies, bodyPartCount, attachmentCounter);
			} else { // parser actual mime types of mime multipart
				MultipartItem file = new MultipartItem();

				// check if mimeBodyPart is attachment
				String fileName = UniversalAttachmentExtractor.extractFilename(bp);

				if (fileName != null && !fileName.isEmpty()) {
					MailAttachment tmpAttachment = new MailAttachment(bp);

					file.setContentType(tmpAttachment.getContentType());

					if (tmpAttachment.getFilename() == null) {
						file.setName(fileName);
					} else {
						file.setName(tmpAttachment.getFilename());
					}

					file.setContentType(ContentType.bareType(bp));

					try {
						if (bp.getDisposition() != null) {
							file.setContentDisposition(bp.getDisposition());
						}
					} catch (MessagingException ex) {
						file.setContentDisposition("attachment");
					}

					file.setSize(tmpAttachment.getSize());
					file.setAttachmentId(attachmentCounter);

					attachments.add(file);
					attachmentCounter++;
				} else {
					file.setContentType(ContentType.bareType(bp));

					try {
						if (bp.getDisposition() != null) {
							file.setContentDisposition(bp.getDisposition());
						}
					} catch (MessagingException ex) {
						file.setContentDisposition("attachment");
					}

					if (bp.getDisposition() == null || bp.getDisposition().contains("inline")) {
						file.setData(MimePartResolver.decodeContent(bp));
					}

					// insert the file in bodies or attachments
					switch (ContentType.bareType(bp).toLowerCase()) {
						case "text/plain":
							if (bodyPartCount[0]++ < 1) {
								bodies.add(file);
							} else {
								attachments.add(file);
							}
							break;
						case "text/html":
							if (bodyPartCount[1]++ < 1) {
								bodies.add(file);
							} else {
								attachments.add(file);
							}
							break;
						default:
							file.setSize(file.getData() == null ? bp.getSize() : file.getData().length());
							attachments.add(file);
							break;
					}
				}
			}
		}
	}

	/**
	 * There are different type of mimeparts in the mailfile.
	 * This method check type of mediatype and return the correct
	 * content as string.
	 *
	 * @param bp actual mimepart depending on object contenttype
	 * @return returnContent as string, base64 encoded for base64 streams
	 */
	public static String decodeContent(BodyPart bp) {
		String returnContent;

		try {
			Object content = bp.getContent();

			if (content instanceof BASE64DecoderStream) {
				BASE64DecoderStream contentBase64DecoderStream = (BASE64DecoderStream) content;

				ByteArrayOutputStream contentOutputStream = new ByteArrayOutputStream();
				BASE64EncoderStream base64Stream = new BASE64EncoderStream(contentOutputStream);
				contentBase64DecoderStream.transferTo(base64Stream);
				base64Stream.close();

				returnContent = contentOutputStream.toString();
			} else if (content instanceof SharedByteArrayInputStream) {
				SharedByteArrayInputStream contentStream = (SharedByteArrayInputStream) content;
				int contentLength = contentStream.available();
				byte[] contentBytes = new byte[contentLength];
				contentStream.read(contentBytes, 0, contentLength);
				returnContent = new String(contentBytes, StandardCharsets.UTF_8);
			} else {
				returnContent = content.toString();
			}
		} catch (Exception ex) {
			LOGGER.fatal("Error decode body content: ", ex);
			returnContent = "";
		}

		return returnContent;
	}

	public static void getInlineAttachment(MimeMultipart mm, HashMap<String, String> base64Value) throws MessagingException, IOException {
		String bodyContentBase64 = "";
		String fileName = "";
		boolean isMultiPart = false;

		for (int i = 0; i < mm.getCount(); i++) {
			BodyPart bp = mm.getBodyPart(i);

			try {
				if (bp.getContentType().toLowerCase().contains("multipart/")) {
					isMultiPart = true;
				}
			} catch (MessagingException ex) {
				isMultiPart = false;
				bp.setHeader("Content-Type", ContentType.bareType(bp));
				LOGGER.info("Detected unsupported charset in Content-Type-Header. Force Content-Type to: " + ContentType.bareType(bp));
			}

			// if object istMultipart resolve mime parts recursive
			if (isMultiPart) {
				try {
					getInlineAttachment((MimeMultipart) bp.getContent(), base64Value);
				} catch (Exception e) {
					isMultiPart = false;
				}
			}
			// parser actual mime types of mime multipart
			if (!isMultiPart) {
				// todo 1. lower case (like contentId) used it for check, because sometimes its not synced
				try {
					fileName = bp.getHeader("Content-ID")[0];
				} catch (NullPointerException es) {
					try {
						fileName = bp.getHeader("Content-Id")[0];
					} catch (NullPointerException ex) {
						fileName = "empty";
					}

				}

				if (!fileName.contains("empty")) {
					// delete "<" and ">" characters from content string
					fileName = fileName.replaceAll("[<>]", "");

					bodyContentBase64 = decodeContent(bp);
					// delete all line breaks
					bodyContentBase64 = bodyContentBase64.replaceAll("\\r\\n", "");
					base64Value.put(fileName, bodyContentBase64);

				}
			}
		}
	}

	public static List<MultipartItem> convertInlineImageToBase64(MimeMultipart mimePart, List<MultipartItem> body) throws MessagingException, IOException {
		// search for all "cid:..." image sources in body and replace them with base64 data
		Integer counter = 0;

		for (MultipartItem bodyPart : body) {
			Pattern pattern = Pattern.compile("<img\\b[^>]*src\\s*=\\s*\"(cid[^\"]*)\"[^>]*>");
			// delete all line breaks
			String bodyData = bodyPart.getData().replaceAll("\r?\n", "");
			Matcher matcher = pattern.matcher(bodyData);
			HashMap<String, String> base64Value = new HashMap<>();

			MimePartResolver.getInlineAttachment(mimePart, base64Value);

			matcher.matches();

			while (matcher.find()) {
				if (matcher.group(1).contains("cid:")) {
					try {
						if (base64Value.containsKey(matcher.group(1).substring(4))) {
							String base64Data = "data:image/png;base64," + base64Value.get(matcher.group(1).substring(4));

							// replace the cid reference with the base64 data
							bodyData = bodyData.replace(matcher.group(1), base64Data);
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Convert inline image \"" + matcher.group(1).substring(4) + "\"");
							}
							body.get(counter).setData(bodyData);

						}
					} catch (Exception e) {
						LOGGER.error(e.getMessage());
					}
				}
			}
			counter++;
		}
		return body;
	}

	public static String setNameToUnknownFile(BodyPart bp, Integer fileNumber, String contentId) {
		contentId = contentId.replaceAll("[<>]", "");  // delete "<" and ">" characters from content string

		if (contentId.matches("[\\w,\\s-]+\\.[A-Za-z]{3,}")) {
			return contentId;
		}
		if (ContentType.bareType(bp).equals("message/rfc822")) {
			return "ForwardedMail_" + fileNumber + ".eml";
		} else if (ContentType.bareType(bp).equals("image/png")) {
			if (contentId.equals("empty")) {
				return "image_" + fileNumber + ".png";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "png");
			}
			// todo try this , maybe there are some problems to handle this
		} else if (ContentType.bareType(bp).equals("image/jpeg") || ContentType.bareType(bp).equals("image/jpg")) {
			if (contentId.equals("empty")) {
				return "image_" + fileNumber + ".jpeg";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "jpeg");
			}
		} else if (ContentType.bareType(bp).equals("image/tiff")) {
			if (contentId.equals("empty")) {
				return "image_" + fileNumber + ".tiff";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "tiff");
			}
		} else if (ContentType.bareType(bp).equals("image/gif")) {
			if (contentId.equals("empty")) {
				return "image_" + fileNumber + ".gif";
			} else {
				return FilenameSuffixChecker.ensureSuffix(contentId, "gif");
			}
			// todo this is a workaround. please look for better solution
		} else if (ContentType.bareType(bp).equals("text/calendar")) {
			MailAttachment mailAttachment = new MailAttachment();
			return mailAttachment.identifyFilename(contentId);
		} else {
			return contentId;
		}
	}

	/**
	 * get an arraylist of bodyParts if its not multipart
	 *
	 * @param mm
	 * @param bodyParts
	 * @throws javax.mail.MessagingException
	 * @throws java.io.IOException
	 */
	public static void getBodyPartList(MimeMultipart mm, ArrayList<BodyPart> bodyParts) throws MessagingException, IOException {
		boolean isMultiPart;

		for (int i = 0; i < mm.getCount(); i++) {
			BodyPart bp = mm.getBodyPart(i);
			isMultiPart = false;

			if (bp.getContentType().toLowerCase().contains("multipart/")) {
				isMultiPart = true;
			}

			if (isMultiPart) {
				try {
					getBodyPartList((MimeMultipart) bp.getContent(), bodyParts);
				} catch (MessagingException ex) {
					isMultiPart = false;
				}
			} else {
				bodyParts.add(bp);
			}
		}
	}

}

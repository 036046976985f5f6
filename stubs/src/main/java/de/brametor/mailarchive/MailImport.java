/*
 * Replaces the archive core's archiving of mails, the part that fills an archive: reads .eml files
 * into a container of a benno.xml, writing a stored mail file into the container's repo and an
 * entry into its index for each mail. A mail that is already stored is left out.
 *
 * Usage: MailImport <benno.xml> <container> [--scid NAME] <file.eml>...
 */
package de.brametor.mailarchive;

import de.brametor.mailarchive.archive.box.FSBox;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.index.LuceneIndex;
import de.brametor.mailarchive.maildocument.ArchivedMailDocument;
import de.brametor.mailarchive.parser.BennoMailfileParser;
import de.brametor.mailarchive.rest.servlets.ServletTools;
import de.brametor.mailarchive.rest.utils.RepoMailTools;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MailImport {

	public static void main(String[] args) throws Exception {
		int first = args.length > 2 && args[2].equals("--scid") ? 4 : 2;
		if (args.length <= first) {
			System.err.println("Usage: MailImport <benno.xml> <container> [--scid NAME] <file.eml>...");
			System.exit(2);
		}
		String scid = first == 4 ? args[3] : "";
		Benno benno = new Benno(new BennoConfig(new File(args[0])));
		IContainer container = ServletTools.getContainer(args[1], benno);
		LuceneIndex index = new LuceneIndex(benno, container, new File(container.getIndexPathString()), false, 16);
		try {
			for (int i = first; i < args.length; i++) {
				ArchivedMailDocument mail;
				try (InputStream eml = Files.newInputStream(Paths.get(args[i]))) {
					mail = new BennoMailfileParser().parseEml(eml, scid);
				}
				FSBox box = (FSBox) container.getBox(mail.getId().getInternalBoxIndentifier());
				if (Files.exists(RepoMailTools.getRepoMailPath(mail.getId(), box))) {
					System.out.println("Already stored: " + args[i] + " as " + mail.getId());
					continue;
				}
				box.storeFile(mail.getId(), mail.toStoredFile());
				index.addDocument(mail);
				System.out.println("Archived " + args[i] + " as " + mail.getId());
			}
		} finally {
			index.closeIndexWriter();
		}
	}
}

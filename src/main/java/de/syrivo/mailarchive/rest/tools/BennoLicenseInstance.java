/*
 * Derives an installation id from the first document in the Lucene index of one container and
 * caches it per generation type. getInstance keeps a single process-wide object and swaps it when
 * a different Benno is passed. The untyped getInstanceId uses the type fixed by
 * setInstanceIdGenerationFromType when there is one; otherwise it tries the types in declaration
 * order and returns the first non-null id. The typed lookup finds the container, opens a searcher,
 * reads document 0, resolves its box and the stored mail's modification time, and caches a result
 * only when every step succeeds.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotInitializedException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.rest.utils.BennoInstance;
import de.brametor.mailarchive.rest.utils.RepoMailTools;
import de.brametor.mailarchive.utils.InstanceIdGenerationType;

import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

/**
 * The instance id of this installation, made from the first archived mail of a container's index.
 */
public class BennoLicenseInstance {

	/**
	 * Shared by all callers; reads and swaps happen only inside the class-locked getInstance.
	 */
	private static BennoLicenseInstance instance;

	private final Benno benno;
	private final Map<InstanceIdGenerationType, BennoInstance> instances = new EnumMap<InstanceIdGenerationType, BennoInstance>(InstanceIdGenerationType.class);
	/**
	 * When set, only this type is asked and a null result is returned as is, with no fallback to
	 * the other types.
	 */
	private InstanceIdGenerationType instanceIdGenerationType;

	private BennoLicenseInstance(Benno benno) {
		this.benno = benno;
	}

	public static synchronized BennoLicenseInstance getInstance(Benno benno) {
		// Identity comparison: an equal but distinct Benno object still gets a new instance and an
		// empty cache.
		if (instance == null || instance.benno != benno) {
			instance = new BennoLicenseInstance(benno);
		}
		return instance;
	}

	/**
	 * @return the id of the type that the licence check chose, else of the first type that yields one
	 */
	public String getInstanceId() throws IOException, NoSuchAlgorithmException {
		if (instanceIdGenerationType != null) {
			return getInstanceId(instanceIdGenerationType);
		}
		// values() returns the types in declaration order, so the first declared type that yields
		// an id wins.
		for (InstanceIdGenerationType type : InstanceIdGenerationType.values()) {
			String instanceId = getInstanceId(type);
			if (instanceId != null) {
				return instanceId;
			}
		}
		return null;
	}

	/**
	 * @return the id made from the first mail in the index of the container that the type names,
	 *         null when that container holds no mail
	 */
	public synchronized String getInstanceId(InstanceIdGenerationType type) throws IOException, NoSuchAlgorithmException {
		// Only successful ids are stored, so a container that is still empty is looked up again on
		// every later call.
		if (instances.get(type) != null) {
			return instances.get(type).getInstanceId();
		}
		IContainer container = findContainer(type);
		if (container == null) {
			return null;
		}
		Document firstMail;
		try {
			// A TTL of 0 makes the shared searcher manager check the index for changes on each
			// call, so mails added since the last call are seen.
			IndexReader reader = BennoSearcherManager.getInstance(0).getSearcher(container).getIndexReader();
			if (reader.numDocs() == 0) {
				return null;
			}
			// Document number 0 of the reader, read only after numDocs showed the index holds at
			// least one document.
			firstMail = reader.document(0);
		} catch (ContainerNotInitializedException ex) {
			return null;
		}
		// Built from the stored fields "id" and "scid" of that first document.
		MailDocumentId mailDocumentId = new MailDocumentId(firstMail.get("id"), firstMail.get("scid"));
		IBox box = container.getBox(mailDocumentId.getInternalBoxIndentifier());
		FileTime lastModified = RepoMailTools.getLastModfiedDate(mailDocumentId, box);
		if (lastModified == null) {
			return null;
		}
		BennoInstance bennoInstance = new BennoInstance(BennoInstanceId.createInstanceId(mailDocumentId, box),
				mailDocumentId.toString(), lastModified, type);
		instances.put(type, bennoInstance);
		return bennoInstance.getInstanceId();
	}

	public void setInstanceIdGenerationFromType(InstanceIdGenerationType type) {
		this.instanceIdGenerationType = type;
	}

	private IContainer findContainer(InstanceIdGenerationType type) {
		for (IArchive archive : benno.getArchiveGenerator().getArchives()) {
			for (IContainer container : archive.getContainerGenerator().getContainers()) {
				boolean sysdata = container.getIdentifier().equalsIgnoreCase("SYSDATA");
				// The SYSDATA type takes the first container named SYSDATA, ignoring case; every
				// other type takes the first container with any other name. Example: containers
				// [sysdata, BennoContainer] give sysdata for SYSDATA and BennoContainer for the
				// rest.
				if (sysdata == (type == InstanceIdGenerationType.SYSDATA)) {
					return container;
				}
			}
		}
		return null;
	}
}

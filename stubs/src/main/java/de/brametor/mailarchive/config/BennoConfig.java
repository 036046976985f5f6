/*
 * Replaces the archive core's config: reads benno.xml with the JDK's XML parser. The rest element
 * gives port, index cache TTL, licence file and mail domain; each archive element lists its
 * containers with their repo and index folders.
 */
package de.brametor.mailarchive.config;

import de.brametor.mailarchive.archive.box.IBox;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BennoConfig {

	private final BennoRestConfig restConfig;
	private final List<ArchiveConfig> archives = new ArrayList<>();

	public BennoConfig(File file) throws IOException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (ParserConfigurationException | SAXException ex) {
			throw new IOException("Cannot read " + file + ": " + ex.getMessage(), ex);
		}
		NodeList rest = root.getElementsByTagName("rest");
		restConfig = new BennoRestConfig(rest.getLength() > 0 ? (Element) rest.item(0) : root.getOwnerDocument().createElement("rest"));
		NodeList archiveNodes = root.getElementsByTagName("archive");
		for (int i = 0; i < archiveNodes.getLength(); i++) {
			archives.add(new ArchiveConfig((Element) archiveNodes.item(i)));
		}
	}

	public BennoRestConfig getBennoRestConfig() {
		return restConfig;
	}

	public List<ArchiveConfig> getArchiveGenerator() {
		return archives;
	}

	private static String attribute(Element element, String name, String fallback) {
		return element.hasAttribute(name) ? element.getAttribute(name) : fallback;
	}

	public static class BennoRestConfig {
		private final int port;
		private final long indexCacheTTL;
		private final String licenseFile;
		private final String maildomain;

		BennoRestConfig(Element rest) {
			port = Integer.parseInt(attribute(rest, "port", "21080"));
			indexCacheTTL = Long.parseLong(attribute(rest, "indexCacheTTL", "60000"));
			licenseFile = attribute(rest, "licenseFile", "/etc/benno/benno.lic");
			maildomain = attribute(rest, "maildomain", "");
		}

		public int getPort() {
			return port;
		}

		public long getIndexCacheTTL() {
			return indexCacheTTL;
		}

		public String getLicenseFile() {
			return licenseFile;
		}

		public String getMaildomain() {
			return maildomain;
		}
	}

	public static class ArchiveConfig {
		private final String identifier;
		private final List<ContainerConfig> containers = new ArrayList<>();

		ArchiveConfig(Element archive) {
			identifier = archive.getAttribute("identifier");
			NodeList containerNodes = archive.getElementsByTagName("container");
			for (int i = 0; i < containerNodes.getLength(); i++) {
				containers.add(new ContainerConfig((Element) containerNodes.item(i)));
			}
		}

		public String getIdentifier() {
			return identifier;
		}

		public List<ContainerConfig> getContainers() {
			return containers;
		}
	}

	public static class ContainerConfig {
		private final String identifier;
		private final boolean scidActive;
		private final IBox.CompressionType compression;
		private final FSBoxStorageConfig boxStorageConfig;
		private final String indexPath;

		ContainerConfig(Element container) {
			identifier = container.getAttribute("identifier");
			scidActive = Boolean.parseBoolean(attribute(container, "scid", "false"));
			compression = IBox.CompressionType.valueOf(attribute(container, "compression", "gzip").toUpperCase());
			boxStorageConfig = new FSBoxStorageConfig(container.getAttribute("repo"),
					Integer.parseInt(attribute(container, "dirLength", "2")), Integer.parseInt(attribute(container, "subdirs", "3")));
			indexPath = container.getAttribute("index");
		}

		public String getIdentifier() {
			return identifier;
		}

		public boolean isScidActive() {
			return scidActive;
		}

		public IBox.CompressionType getCompression() {
			return compression;
		}

		public FSBoxStorageConfig getBoxStorageConfig() {
			return boxStorageConfig;
		}

		public String getIndexPath() {
			return indexPath;
		}
	}
}

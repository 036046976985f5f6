/*
 * Aggregates per-sender statistics over Lucene search hits. For each collected document it reads
 * the stored Sender and Size fields, counts mails and sums sizes per full address and per domain,
 * and keeps a running total size plus warning and error counters. Lucene calls setNextReader for a
 * segment before calling collect for its documents, so reader is set before any lookup. Count maps
 * come back sorted by descending count, while size maps come back in hash order, all as read-only
 * views.
 */
package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.rest.servlets.BennoSearchServlet;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;

/**
 * A org.apache.lucene.search.Collector implementation to search for addresses
 * in the mailbox.
 */
public class MailboxCollector extends
		Collector {
	private Scorer scorer;
	private final String sender = "Sender";
	private final String from = "From";
	private final String size = "Size";
	/**
	 * mailCount grows for each document that gets past reading its sender and size, mailWarnings
	 * for senders without "@", and mailErrors for documents whose processing threw.
	 */
	public Integer mailCount = 0;
	public Integer mailWarnings = 0;
	public Integer mailErrors = 0;
	/**
	 * Reader of the current segment, replaced by setNextReader; doc ids passed to collect are
	 * relative to it.
	 */
	IndexReader reader;
	private final static Logger LOGGER = LogManager
			.getLogger(BennoSearchServlet.class);
	Map<String, Integer> domainCount = new HashMap<String, Integer>();
	Map<String, Integer> addressCount = new HashMap<String, Integer>();
    Map<String, Long> mailDomainSize = new HashMap<String, Long>();
    Map<String, Long> mailAddressSize = new HashMap<String, Long>();
    /**
     * Only sizes greater than zero are added here, though zero or negative sizes still enter the
     * per-address and per-domain sums.
     */
    long mailTotalSumSize = 0;

    @Override
	public void setScorer(Scorer scorer) throws IOException {
		this.scorer = scorer;
	}

	public void collect(int doc) throws IOException {
		String localPart = "";
		String domainPart = "";
		String senderAddress = reader.document(doc).get(this.sender);
        // A missing or non-numeric Size field throws NumberFormatException here, outside the try
        // blocks, so collect exits before the mail is counted.
        Long mailSize = Long.parseLong(reader.document(doc).get(this.size));
		LOGGER.debug("Analyze: " + senderAddress);

		// count mails
		this.mailCount++;

		try {
		// This inner block only logs and rethrows, so the outer handlers still count the failure.
		// For example, "a@" splits into just ["a"], so parts[1] throws and mailErrors rises; a
		// null sender fails on contains the same way.
		try {
			// save component domainPart
            // check if sender contains address
			if (senderAddress.contains("@")) {
                // if yes then split.
				String[] parts = senderAddress.split("@");
				localPart = parts[0];
				domainPart = parts[1];
            } else {
                // set values to make main program run with domains only
                localPart = senderAddress;
                // Senders without "@" are grouped under this placeholder, so the domain maps still
                // account for such mails.
                domainPart = "<not-set>";
                this.mailWarnings++;
				LOGGER.warn("Senderaddress without domain part \"" + reader.document(doc).get("Sender") +
						"\" (from " + reader.document(doc).get("id") + ")");
			}
		} catch (Exception ex) {
			LOGGER.error("Sender count error: " + senderAddress + ": " + ex);
			throw ex;
		}

		// The first mail from an address starts its count at 1 and its size at this mail's size;
		// later mails add to both. Two mails of 100 and 250 from one sender give count 2 and size
		// 350.
		if (this.addressCount.get(senderAddress) == null) {
			this.addressCount.put(senderAddress, 1);
			this.mailAddressSize.put(senderAddress, mailSize);
		} else {
			this.addressCount.put(senderAddress,
					this.addressCount.get(senderAddress) + 1);
			this.mailAddressSize.put(senderAddress,
					mailAddressSize.get(senderAddress) + mailSize);
		}
		if (this.domainCount.get(domainPart) == null) {
			this.domainCount.put(domainPart, 1);
			this.mailDomainSize.put(domainPart, mailSize);
		} else {
			this.domainCount.put(domainPart,
					this.domainCount.get(domainPart) + 1);
			this.mailDomainSize.put(domainPart,
					this.mailDomainSize.get(domainPart) + mailSize);
		}
		// add mail size to total mail box size
		if (mailSize > 0) {
            this.mailTotalSumSize += mailSize;
		}
		} catch (ArrayIndexOutOfBoundsException ex) {
			LOGGER.error(ex + " " + senderAddress);
			this.mailErrors++;
		} catch (NullPointerException ex) {
			LOGGER.error(ex + " " + senderAddress);
			this.mailErrors++;
		} catch (Exception ex) {
			LOGGER.error(ex + " " + senderAddress);
			this.mailErrors++;
		}
	}

	/*
     * (non-Javadoc)
     * 
     * @see
     * org.apache.lucene.search.Collector#setNextReader(org.apache.lucene.index
     * .IndexReader, int)
     */
	public void setNextReader(IndexReader reader, int docBase)
			throws IOException {
		this.reader = reader;
	}

	/**
	 * Returning false makes Lucene deliver doc ids in increasing order within each segment.
	 */
	@Override
	public boolean acceptsDocsOutOfOrder() {
		// documents are collected in order
		return false;
	}

	public Map<String, Integer> getDomainCount() {
		return Collections.unmodifiableMap(sortMapByValues(this.domainCount));
	}

	public Map<String, Integer> getAddressCount() {
		return Collections.unmodifiableMap(sortMapByValues(this.addressCount));
	}

	public Map<String, Long> getMailDomainSize() {
		return Collections.unmodifiableMap(this.mailDomainSize);
	}

	public Map<String, Long> getMailAddressSize() {
		return Collections.unmodifiableMap(this.mailAddressSize);
    }

    public Long getMailTotalSumSize() {
        return this.mailTotalSumSize;
    }

    /**
     * Copies the entries into a list, sorts them by value in descending order, then refills a
     * LinkedHashMap so that iteration follows that order. For example, {a=1, b=3} yields b=3 then
     * a=1, and equal counts keep their incoming order because the sort is stable.
     */
    private static Map<String, Integer> sortMapByValues(Map<String, Integer> aMap) {
		Set<Map.Entry<String, Integer>> mapEntries = aMap.entrySet();

		// use a linked list to sort the entries
		List<Map.Entry<String, Integer>> aList = new LinkedList<Map.Entry<String, Integer>>(
				mapEntries);

		// sorting the List by descending value
		Collections.sort(aList, new Comparator<Map.Entry<String, Integer>>() {

			@Override
			public int compare(Map.Entry<String, Integer> ele1,
					Map.Entry<String, Integer> ele2) {

				return ele2.getValue().compareTo(ele1.getValue());
			}
		});

		// Storing the list into Linked HashMap to preserve the order of
		// insertion.
		Map<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : aList) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}

		return sortedMap;
	}

}

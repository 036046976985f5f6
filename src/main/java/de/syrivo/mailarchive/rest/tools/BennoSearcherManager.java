package de.syrivo.mailarchive.rest.tools;

import de.brametor.mailarchive.archive.container.ContainerNotInitializedException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.utils.Clock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Keeps one index searcher per container and reopens it on the changed index once it is older
 * than the cache TTL that the caller gives.
 */
public class BennoSearcherManager {

	// index folder -> searcher and the time it was opened or last checked
	private static final Map<String, IndexSearcher> searchers = new HashMap<String, IndexSearcher>();
	private static final Map<String, Long> openTimes = new HashMap<String, Long>();

	private final long cacheTTL;

	private BennoSearcherManager(long cacheTTL) {
		this.cacheTTL = cacheTTL;
	}

	/**
	 * @param cacheTTL milliseconds a searcher is used before the index is checked for changes
	 */
	public static BennoSearcherManager getInstance(long cacheTTL) {
		return new BennoSearcherManager(cacheTTL);
	}

	/**
	 * @param container container whose index is searched
	 * @return a searcher on the container's index
	 * @throws ContainerNotInitializedException while the container has no index
	 */
	public IndexSearcher getSearcher(IContainer container) {
		String indexPath = container.getIndexPathString();
		long now = Clock.getProvider().newDate().getTime();
		synchronized (searchers) {
			try {
				IndexSearcher searcher = searchers.get(indexPath);
				if (searcher == null) {
					Directory directory = FSDirectory.open(new File(indexPath));
					if (!IndexReader.indexExists(directory)) {
						throw new ContainerNotInitializedException(container.getIdentifier());
					}
					searcher = new IndexSearcher(IndexReader.open(directory));
				} else if (now - openTimes.get(indexPath) >= cacheTTL) {
					IndexReader changed = IndexReader.openIfChanged(searcher.getIndexReader());
					if (changed != null) {
						searcher = new IndexSearcher(changed);
					}
				} else {
					return searcher;
				}
				searchers.put(indexPath, searcher);
				openTimes.put(indexPath, now);
				return searcher;
			} catch (IOException ex) {
				throw new UncheckedIOException("Cannot open index " + indexPath, ex);
			}
		}
	}
}

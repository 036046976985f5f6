/*
 * Holds the sorted hits of one search and turns a requested window of them into hit objects.
 * getHits and getFullHits both return an Iterable. On each iterator() call it passes the hits
 * array, the start index and the limit to ArrayRangeIterator, with a transformer that loads each
 * document by number from the searcher the search ran on. The light form loads only the stored
 * fields LuceneSearchHit reads, while the full form loads the whole document.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.IFullSearchHit;
import de.brametor.mailarchive.search.ISearchHit;
import de.brametor.mailarchive.search.ISearchResult;
import de.brametor.mailarchive.utils.ArrayRangeIterator;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

public class LuceneSearchResult implements ISearchResult {
    private class ScoreHitTransformer<HIT extends ISearchHit> implements ArrayRangeIterator.Transformer<ScoreDoc, HIT> {
        private boolean full;

        public ScoreHitTransformer(boolean full) {
            this.full = full;
        }

        @SuppressWarnings("unchecked")
        @Override
        public HIT transform(ScoreDoc scoreDoc) {
            try {
                // Every field LuceneSearchHit reads must be in this list, or that getter sees
                // null.
                if (!full) {
                    FieldSelector fds = new FieldSelector() {
                        @Override
                        public FieldSelectorResult accept(String fieldName) {
                            if (fieldName.equals("Date") || fieldName.equals("Subject") || fieldName.equals("From") || fieldName.equals("id")
                                    || fieldName.equals("To") || fieldName.equals("Cc") || fieldName.equals("Recipient")
                                    || fieldName.equals("hasAttachment") || fieldName.equals("Timezone")) {
                                return FieldSelectorResult.LOAD;
                            } else {
                                return FieldSelectorResult.NO_LOAD;
                            }
                        }
                    };

                    Document hitDoc = isearcher.doc(scoreDoc.doc, fds);

                    // The unchecked cast holds because getHits asks for ISearchHit, and
                    // getFullHits, the only caller with full set to true, asks for IFullSearchHit,
                    // which LuceneFullSearchHit implements.
                    return (HIT) new LuceneSearchHit(hitDoc);
                } else {
                    Document hitDoc = isearcher.doc(scoreDoc.doc);
                    return (HIT) new LuceneFullSearchHit(hitDoc);
                }
            } catch (IOException e) {
                // An IOException from loading reaches the iterating caller as a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    private ScoreDoc[] hits;
    /**
     * Document count of the whole index passed in by LuceneEmailIndex, not the number of matches.
     */
    private int overAll;
    private IndexSearcher isearcher;

    public LuceneSearchResult(ScoreDoc[] hits, int overAll, IndexSearcher isearcher) {
        this.hits = hits;
        this.isearcher = isearcher;
        this.overAll = overAll;
    }

    private <HIT extends ISearchHit> Iterable<HIT> getIterableHits(final int hitIndex, final int limit, final boolean full) {
        return new Iterable<HIT>() {

            @Override
            public Iterator<HIT> iterator() {
                return ArrayRangeIterator.buildIterator(hits, hitIndex, limit, new ScoreHitTransformer<HIT>(full));
            }

        };
    }

    @Override
    public Iterable<ISearchHit> getHits(int hitIndex, int limit) {
        return getIterableHits(hitIndex, limit, false);
    }

    @Override
    public Iterable<IFullSearchHit> getFullHits(int hitIndex, int limit) {
        return getIterableHits(hitIndex, limit, true);
    }

    @Override
    public int getHitCount() {
        // Number of matches held, which can be larger than one getHits window.
        return hits.length;
    }

    @Override
    public Integer getOverallHitCount() {
        return overAll;
    }
}

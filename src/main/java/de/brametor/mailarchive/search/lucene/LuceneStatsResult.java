/*
 * Holds the date-sorted hits of a statistics search and yields a window of them as LuceneStatsHit
 * objects. On each iterator() call, the Iterable from getStatsHits builds an ArrayRangeIterator
 * over the hits, starting at hitIndex and bounded by limit. Its transformer loads each document,
 * with all stored fields, from the searcher the search ran on.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.IStatsHit;
import de.brametor.mailarchive.search.IStatsResult;
import de.brametor.mailarchive.utils.ArrayRangeIterator;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;

public class LuceneStatsResult implements IStatsResult {
    private class ScoreHitTransformer<HIT extends IStatsHit> implements ArrayRangeIterator.Transformer<ScoreDoc, HIT> {
        @SuppressWarnings("unchecked")
        @Override
        public HIT transform(ScoreDoc scoreDoc) {
            try {
                // The whole document is loaded, since a stats hit reads fields such as Size,
                // Sender and scid.
                Document hitDoc = isearcher.doc(scoreDoc.doc);

                return (HIT) new LuceneStatsHit(hitDoc);
            } catch (IOException e) {
                // An IOException from loading reaches the iterating caller as a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    private ScoreDoc[] hits;
    /**
     * Document count of the whole index, not the number of matches.
     */
    private int overAll;
    private IndexSearcher isearcher;

    public LuceneStatsResult(ScoreDoc[] hits, int overAll, IndexSearcher isearcher) {
        this.hits = hits;
        this.isearcher = isearcher;
        this.overAll = overAll;
    }

    private <HIT extends IStatsHit> Iterable<HIT> getIterableHits(final int hitIndex, final int limit, final boolean full) {
        return new Iterable<HIT>() {

            @Override
            public Iterator<HIT> iterator() {
                return ArrayRangeIterator.buildIterator(hits, hitIndex, limit, new ScoreHitTransformer<HIT>());
            }

        };
    }

    @Override
    public Iterable<IStatsHit> getStatsHits(int hitIndex, int limit) {
        return getIterableHits(hitIndex, limit, true);
    }

    @Override
    public int getHitCount() {
        // Number of matches held, which can be larger than one getStatsHits window.
        return hits.length;
    }

    @Override
    public Integer getOverallHitCount() {
        return overAll;
    }
}

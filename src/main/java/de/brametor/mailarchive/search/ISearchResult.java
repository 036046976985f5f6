/*
 * Paged access to search hits: getHits and getFullHits take a start position and a count.
 * getHitCount reports the hits used, while getOverallHitCount reports all hits found and may be
 * null.
 */
package de.brametor.mailarchive.search;

@SuppressWarnings({"WeakerAccess", "unused"})
public interface ISearchResult {
    /**
     * Iterator over all found mails
     * @param start Starts at this mail position
     * @param offset limits number of mails to this value
     */
    Iterable<ISearchHit> getHits(int start, int offset);

    // Same paging as getHits, but each element is an IFullSearchHit.
    Iterable<IFullSearchHit> getFullHits(int start, int offset);

    /**
     * Returns the number of used hits
     * @return Number of hits used
     */
    int getHitCount();


    /**
     * Returns the number of all found hits
     * @return Total number of hits found.
     * Can be null if no such count going to be calculated
     */
    Integer getOverallHitCount();
}

/*
 * Paged access to statistics hits that mirrors ISearchResult. getStatsHits takes a start and a
 * count, and the two counters report hits used versus all hits found.
 */
package de.brametor.mailarchive.search;

@SuppressWarnings("unused")
public interface IStatsResult {
    /**
     * Iterator over all found mails
     * @param start Starts at this mail position
     * @param offset limits number of mails to this value
     */
	Iterable<IStatsHit> getStatsHits(int start,int offset);

	/**
	 * Returns the number of all found hits
	 * @return Total number of hits found.
	 * Can be null if no such count going to be calculated
	 */
	Integer getOverallHitCount();

	/**
	 * Returns the number of used hits
	 * @return Number of hits used
	 */
	int getHitCount();
}

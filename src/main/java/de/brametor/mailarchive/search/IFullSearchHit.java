/*
 * Subtype of ISearchHit returned by ISearchResult.getFullHits; it adds no methods.
 */
package de.brametor.mailarchive.search;

public interface IFullSearchHit extends ISearchHit {
}

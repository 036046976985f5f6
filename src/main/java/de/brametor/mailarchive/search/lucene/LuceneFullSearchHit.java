/*
 * Full-document search hit: the same accessors as LuceneSearchHit, built from a document loaded
 * with all its stored fields.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.IFullSearchHit;

import org.apache.lucene.document.Document;

public class LuceneFullSearchHit extends LuceneSearchHit implements IFullSearchHit {

    public LuceneFullSearchHit   (Document hitDoc) {
        super(hitDoc);
    }

}

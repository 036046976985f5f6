/*
 * Presents one fully loaded Lucene document as a statistics hit. Sender, size and container id
 * come straight from stored fields, and To and Cc come through a RecipientResolver built from To,
 * Cc and Recipient.
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.IStatsHit;
import de.syrivo.mailarchive.rest.tools.RecipientResolver;

import org.apache.lucene.document.Document;

public class LuceneStatsHit implements IStatsHit{

    private Document hitDoc;
    private RecipientResolver rr;

    public LuceneStatsHit(Document  hitDoc) {
            this.hitDoc = hitDoc;
            rr = new RecipientResolver(hitDoc.getFieldables("To"),hitDoc.getFieldables("Cc"),hitDoc.getFieldables("Recipient"));
    }


    public String getSubject() {
            return hitDoc.get("Subject");
    }

    @Override
    public String getSender() {
        return hitDoc.get("Sender");
    }

    @Override
    public String getFrom() {
        return hitDoc.get("From");
    }

    @Override
    public String[] getTo() {
        return rr.getToArray();
    }

    @Override
    public String [] getCc() {
        return rr.getCcArray();
    }

    @Override
    public String getScid() {
        return hitDoc.get("scid");
    }

    @Override
    public Long getSize() {
        // Long.parseLong throws NumberFormatException when Size is absent or not a plain decimal
        // number.
        return Long.parseLong(hitDoc.get("Size"));
    }

    @Override
    public Integer getMailCount () {
        return 0;
    }
    @Override
    public Integer getMailAccounts () {
        return 1;
    }
}

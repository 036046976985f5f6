/*
 * Wraps one Lucene document as a search hit and reads each accessor straight from its stored
 * fields. The constructor first moves From values without "@" behind the other From values. It
 * then hands the To, Cc and Recipient fields to a RecipientResolver, which answers getTo, getCc
 * and getBcc. getDate turns the stored UTC minute stamp into a Date, and hasAttachment defaults to
 * "0".
 */
package de.brametor.mailarchive.search.lucene;

import de.brametor.mailarchive.search.ISearchHit;
import de.syrivo.mailarchive.rest.tools.RecipientResolver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;

public class LuceneSearchHit implements ISearchHit {

    private Document hitDoc;
    private RecipientResolver rr;

    public LuceneSearchHit(Document hitDoc) {
        this.hitDoc = hitDoc;
        try {
            // A hit without a From field throws here, and the catch lets construction go on with
            // the document as stored.
            if (!(this.hitDoc.get("From").contains("@"))) {
                searchAndSortFromMailAddress();
            }
        } catch (Exception e) {

        }

        rr = new RecipientResolver(hitDoc.getFieldables("To"),hitDoc.getFieldables("Cc"),hitDoc.getFieldables("Recipient"));
    }

    @Override
    public String[] getTo () {
        return rr.getToArray();
    }

    @Override
    public String[] getCc () {
        return rr.getCcArray();
    }

    @Override
    public String[] getBcc() {
        return rr.getBccArray();
    }

    @Override
    public Date getDate() {
        // all times are indexed in UTC
        // add +0000 for SimpleDateFormat
        String dateString = hitDoc.get("Date") + "+0000";

        // format the date in the default timezone
        TimeZone tz = TimeZone.getDefault();
        // Because the text carries an offset, the parsed instant is the UTC time, and the time
        // zone set below applies only to text without an offset. A missing Date field gives
        // "null+0000", which fails to parse, so null is returned.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmZ");
        sdf.setTimeZone(tz);

        if (dateString != null) {
            try {
                return sdf.parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public String getTimezone() {
        return hitDoc.get("Timezone");
    }

    @Override
    public String getSubject() {
        return hitDoc.get("Subject");
    }

    @Override
    public String getFrom() {
        return hitDoc.get("From");
    }

    @Override
    public String getId() {
        return hitDoc.get("id");
    }

    @Override
    public String hasAttachment() {
        // Documents without a hasAttachment field report "0".
        if (hitDoc.get("hasAttachment") == null) {
            return "0";
        } else {
            return hitDoc.get("hasAttachment");
        }
    }

    /**
     * The loop runs over the From array taken before any change. For each value without "@",
     * removeField drops the first From field and the value is appended at the end. Example: with
     * From values [P, Q] where only Q contains "@", P is removed and re-added after Q, so
     * get("From") then returns Q.
     */
    private void searchAndSortFromMailAddress(){
        Fieldable[] sender = hitDoc.getFieldables("From");
        for (Fieldable senderField : sender) {
            if (!(senderField.stringValue().contains("@"))) {
                Fieldable tempAddress = senderField;
                hitDoc.removeField("From");
                hitDoc.add(tempAddress);
            }
        }
    }
}

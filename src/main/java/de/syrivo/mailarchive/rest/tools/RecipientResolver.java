package de.syrivo.mailarchive.rest.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.lucene.document.Fieldable;
import org.json.JSONArray;

/**
 * Look up in original recipient list and compares them
 * with the recipient field in the lucene resultset
 */
public class RecipientResolver {

    List<Fieldable> toList;

    List<Fieldable> ccList;

    List<Fieldable> bccList;

    /**
     * Categorize all recipients in to, cc, bcc
     *
     * @param to
     * @param cc
     * @param recipients
     */
    public RecipientResolver(Fieldable[] to, Fieldable[] cc, Fieldable[] recipients) {
        toList = new ArrayList<Fieldable>();
        ccList = new ArrayList<Fieldable>();
        bccList = new ArrayList<Fieldable>();

        for (Fieldable toField : to) {
            toList.add(toField);
        }

        for (Fieldable ccField : cc) {
            ccList.add(ccField);
        }

        for (Fieldable recipientField : recipients) {

            boolean found = false;
            Pattern address = addressPattern(recipientField.stringValue());

            for (Fieldable toField : to) {
                if (address.matcher(toField.stringValue()).find()) {
                    found = true;
                }
            }

            if (!found) {
                for (Fieldable ccField : cc) {
                    if (address.matcher(ccField.stringValue()).find()) {
                        found = true;
                    }
                }
            }

            if (!found) {
                bccList.add(recipientField);
            }

        }

    }

    /**
     * Pattern that finds the address as a whole address in a header value, ignoring case.
     *
     * @param address mail address
     * @return pattern
     */
    static Pattern addressPattern(String address) {
        return Pattern.compile("(^|[\\s<,:])" + Pattern.quote(address) + "($|[\\s>,;])", Pattern.CASE_INSENSITIVE);
    }

    public String[] getToArray() {
        return toArray(toList);
    }

    private String[] toArray(List<Fieldable> list) {
        String[] array = new String[list.size()];

        int i = 0;
        for (Fieldable tmp : list) {
            array[i++] = tmp.stringValue();
        }

        return array;
    }

    public String[] getCcArray() {
        return toArray(ccList);
    }

    public String[] getBccArray() {
        return toArray(bccList);
    }

    public static JSONArray getJSONArrayFromString(String string) {
        JSONArray result = new JSONArray();

        if (string.isEmpty()) {
            return result;
        }

        String[] array = string.split(", ");

        for (String aktRecipient : array) {
            result.put(aktRecipient);
        }

        return result;
    }
}

/*
 * Maps five MIME types, such as message/rfc822 and image/png, to default attachment filenames,
 * filling a public, mutable map on construction.
 */
package de.syrivo.mailarchive.rest.tools;

import java.util.HashMap;
import java.util.Map;

public class MimeTypesStore {

    public Map<String, String> mimeTypes = new HashMap<String, String>();

    /**
     * Package-private, so only code in this package can create a store.
     */
    MimeTypesStore() {
        mimeTypes.put("message/rfc822", "ForwardedMail.eml");
        mimeTypes.put("image/png", "Image.png");
        mimeTypes.put("image/jpeg", "Image.jpeg");
        mimeTypes.put("image/gif", "Image.gif");
        mimeTypes.put("image/tiff", "Image.tiff");
    }

}

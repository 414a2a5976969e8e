package com.evnotra.qaplatform.safari;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Writes only the main HTML resource of the first content entry. Images and CSS are not included.
 */
public class SafariWebArchSerializer {
    public static byte[] serialize(SafariWebArchStorage storage) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        NSDictionary root = new NSDictionary();

        NSDictionary webMainResource = new NSDictionary();
        // Without content no data entry is written; the HTML is encoded with its stored encoding.
        String html = storage.getHtmlContent();
        webMainResource.put(KnownDataTypes.WebResourceData.toString(), html == null ? null : new NSData(html.getBytes(Charset.forName(storage.getHtmlEncoding()))));
        webMainResource.put(KnownDataTypes.WebResourceMIMEType.toString(), storage.getHtmlMimeType());
        webMainResource.put(KnownDataTypes.WebResourceTextEncodingName.toString(), storage.getHtmlEncoding());

        root.put(KnownDataTypes.WebMainResource.toString(), webMainResource);

        try {
            BinaryPropertyListWriter.write(out, root);
            // A zero byte follows the binary plist. If writing fails, null is returned.
            out.write(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return out.toByteArray();
    }
}

package com.evnotra.qaplatform.safari;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;

import java.io.ByteArrayOutputStream;

/**
 * Writes only the main HTML resource of the first content entry. Images and CSS are not included.
 */
public class SafariWebArchSerializer {
    public static byte[] serialize(SafariWebArchStorage storage) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        NSDictionary root = new NSDictionary();

        NSDictionary webMainResource = new NSDictionary();
        webMainResource.put(KnownDataTypes.WebResourceData.toString(), new NSData(storage.getHtmlContent().getBytes()));
        webMainResource.put(KnownDataTypes.WebResourceMIMEType.toString(), storage.getHtmlMimeType());
        webMainResource.put(KnownDataTypes.WebResourceTextEncodingName.toString(), storage.getHtmlEncoding());

        root.put(KnownDataTypes.WebMainResource.toString(), webMainResource);

        try {
            BinaryPropertyListWriter.write(out, root);
            // A zero byte follows the binary plist. If writing fails, whatever bytes were written
            // so far are returned.
            out.write(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return out.toByteArray();
    }
}

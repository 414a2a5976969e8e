/*
 * Holds one stylesheet from a web archive: its text, MIME type, source URL and a file name built
 * from the URL's last path segment.
 */
package com.evnotra.qaplatform.safari;

import org.apache.commons.io.FilenameUtils;

public class SafariWebArchCss {
    String mContent;
    String mMimeType;
    String mUrl;
    String mBaseName;
    String mFileName;

    public static SafariWebArchCss create(String content, String url, String mimeType) {
        SafariWebArchCss safariWebArch = null;
        try {
            safariWebArch = new SafariWebArchCss();
            safariWebArch.mContent = content;
            safariWebArch.mMimeType = mimeType;
            safariWebArch.mUrl = url;

            safariWebArch.mBaseName = FilenameUtils.getBaseName(url);

            // For a URL ending in style.css the name is style.css; a URL with no extension gives a
            // name ending in a bare dot.
            String extension = FilenameUtils.getExtension(url);
            safariWebArch.mFileName = safariWebArch.mBaseName + "." +extension;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return safariWebArch;
    }
}

/*
 * Holds one decoded HTML page from a web archive with its MIME type and encoding name. create
 * finds the text inside the first div with id unpurchased and replaces every occurrence of that
 * text with a fixed notice. Exceptions are printed, and the object built so far, or null, is
 * returned.
 */
package com.evnotra.qaplatform.safari;

public class SafariWebArchContent {
    String mContent;
    String mMimeType;
    String mEncoding;


    public static SafariWebArchContent create(String content, String mimeType, String encoding) {
        SafariWebArchContent safariWebArch = null;
        try {
            safariWebArch = new SafariWebArchContent();

            String searchFrom = "<div id=\"unpurchased\">";
            String searchTo = "</div>";

            int startIndex = content.indexOf(searchFrom);
            // A marker at index 0 or no marker at all takes the else branch and leaves the page
            // unchanged.
            if (startIndex > 0) {
                int stopIndex = -1;
                startIndex += searchFrom.length();
                stopIndex = content.indexOf(searchTo, startIndex);
                // An empty div gives equal indexes and is not replaced.
                if (stopIndex > startIndex) {
                    String substr = content.substring(startIndex, stopIndex);
                    String replaced = "Example Foundation no longer supports this app. Please download the new <a href=\"googleplay://sample-hub\">Sample Hub</a>, sign in, and click on the QuizPro icon for access to the 2017 QuizPro Exam.";

                    safariWebArch.mContent = content.replace(substr, replaced);
                }
            } else {
                safariWebArch.mContent = content;
            }

            safariWebArch.mMimeType = mimeType;
            safariWebArch.mEncoding = encoding;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return safariWebArch;
    }
}

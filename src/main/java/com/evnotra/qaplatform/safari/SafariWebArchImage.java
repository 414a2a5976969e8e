/*
 * Builds one image entry from a web archive resource. It decodes the bytes into a bitmap, passing
 * 500 by 500 as bounds, and chooses a compression format from the MIME type. It also derives a
 * file name and a relative folder path from the URL. Any exception is printed, and the object
 * built so far, or null, is returned.
 */
package com.evnotra.qaplatform.safari;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.text.TextUtils;

import com.evnotra.qaplatform.utils.StaticHelper;
import com.dd.plist.NSData;

import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;

public class SafariWebArchImage {
    Bitmap mBitmap;
    String mMimeType;
    String mUrl;
    String mBaseName;
    String mFileName;
    CompressFormat mCompressFormat;
    String mRelativeFilePath;

    private static int MAX_WIDTH = 500, MAX_HEIGHT = 500;


    public static SafariWebArchImage create(NSData data, String mimeType, String url) {
        SafariWebArchImage safariWebArch = null;
        try {
            byte[] byteArray = data.bytes();
            Bitmap bmp = StaticHelper.loadBitmapFromData(byteArray, MAX_WIDTH, MAX_HEIGHT);
            safariWebArch = new SafariWebArchImage();
            safariWebArch.mBitmap = bmp;
            safariWebArch.mMimeType = mimeType;
            safariWebArch.mUrl = url;

            safariWebArch.mBaseName = FilenameUtils.getBaseName(url);

            String extension = FilenameUtils.getExtension(url);
            safariWebArch.mFileName = safariWebArch.mBaseName + "." +extension;

            // GIF data is given the JPEG format, and MIME types matching none of these leave the
            // format null.
            if (TextUtils.indexOf(safariWebArch.mMimeType, "jpeg") >= 0 || TextUtils.indexOf(safariWebArch.mMimeType, "jpg") >= 0) safariWebArch.mCompressFormat = CompressFormat.JPEG;
            else if (TextUtils.indexOf(safariWebArch.mMimeType, "png") >= 0) safariWebArch.mCompressFormat = CompressFormat.PNG;
            else if (TextUtils.indexOf(safariWebArch.mMimeType, "gif") >= 0) safariWebArch.mCompressFormat = CompressFormat.JPEG;

            // Collect the path segments after "Figures", skipping the file name itself
            StringBuffer pathBuffer = new StringBuffer();
            boolean isFilePathStarted = false;
            StringTokenizer st = new StringTokenizer(safariWebArch.mUrl, "/");
            while(st.hasMoreTokens()) {
                String token = st.nextToken();
                // Example: for .../book/Figures/ch1/img.png, the tokens up to and including
                // Figures are dropped, ch1 is appended, and img.png matches the file name, giving
                // /ch1. A URL without a Figures segment gives an empty path.
                if (!isFilePathStarted || TextUtils.equals(safariWebArch.mFileName, token)) {
                    if (TextUtils.equals(token, "Figures")) isFilePathStarted = true;
                } else pathBuffer.append("/").append(token);
            }
            safariWebArch.mRelativeFilePath = pathBuffer.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return safariWebArch;
    }
}

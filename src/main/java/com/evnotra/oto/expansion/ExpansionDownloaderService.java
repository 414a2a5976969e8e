/*
 * Gives the expansion-file downloader base class its public key, salt and alarm receiver class
 * name. Each override returns a static constant or a class name, so every instance reports the
 * same values.
 */
package com.evnotra.oto.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Background download service for APK expansion files.
 */
public class ExpansionDownloaderService extends DownloaderService {

    // You should also modify this salt
    public static final byte[] SALT = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        // getName() yields the fully qualified class name of the receiver, not an instance.
        return ExpansionAlarmReceiver.class.getName();
    }
}

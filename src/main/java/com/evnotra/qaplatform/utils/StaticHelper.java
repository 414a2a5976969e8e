/*
 * Static helpers for several screens. The launcher stores the volume row height here for other
 * screens to read; the other methods decode bitmaps, report connectivity, hide or show the status
 * bar and keyboard, and vibrate on touch. None of them keeps any state except the row height.
 */
package com.evnotra.qaplatform.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.evnotra.qaplatform.QAPlatformApp;

import java.util.Observer;

/**
 * Small helpers shared by the screens: the volume row height the launcher measured, bitmap
 * decoding, network state, status bar, soft keyboard and touch feedback.
 */
public class StaticHelper {

    /**
     * Stays 0 until the launcher sets it, so a screen that reads it earlier gets 0.
     */
    private static int sCachedVolumeCellHeight;

    /** Row height of the launcher's volume list; the volume screen sizes its caption by it. */
    public static int getCachedVolumeCellHeight() {
        return sCachedVolumeCellHeight;
    }

    public static void setCachedVolumeCellHeight(int height) {
        sCachedVolumeCellHeight = height;
    }

    /** Decodes the data, sampled down by powers of two until it fits in maxWidth x maxHeight. */
    public static Bitmap loadBitmapFromData(byte[] data, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the image size here; no pixels are decoded on this pass.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        // Doubles the sample until both sides fit. Example: 4000x3000 into 1000x1000 tries 1, 2,
        // then 4, which gives about 1000x750.
        while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Tells the observer (data: Boolean) whether a network connection is up. */
    public static void isInternetReachable(Observer observer) {
        ConnectivityManager cm = (ConnectivityManager) QAPlatformApp.getApp()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Answered at once on the calling thread; the observable argument is always null.
        observer.update(null, info != null && info.isConnected());
    }

    public static void setVisibilityToActivityStatusBar(Activity activity, boolean visible) {
        if (visible) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A toggle: if the keyboard is already showing, this call hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /** The view may be null (no focus): then there is no keyboard to hide. */
    public static void hideKeyboard(View view) {
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the view is what tells the system which keyboard to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Vibrates for 50 milliseconds.
     */
    public static void vibrateOnTouch(Context context) {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
    }
}

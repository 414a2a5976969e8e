/*
 * Gives the viewer tests their shared steps: polling with the main looper idled, opening
 * ContentDetailActivity the way the volume screen does, finding a rendered page, finishing its
 * load, completing a set purchase and reading one integer from the database. Every wait goes
 * through waitFor. It idles the main looper between checks so results that real background threads
 * posted to the main thread get delivered.
 */
package com.evnotra.oto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Shared steps of the viewer tests: open a volume in the viewer, wait for pages, buy a set. */
final class ViewerTestSupport {
    private ViewerTestSupport() {
    }

    /** Idles the main looper until the condition holds; background tasks run on real threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s. The looper is idled once before the first check so results already
        // posted count. A timeout throws AssertionError, which fails the calling test.
        long end = System.currentTimeMillis() + 15000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The viewer as the volume screen opens it for a tapped question at startWith. */
    static ContentDetailActivity openVolume(long volumeId, int startWith) throws Exception {
        // startWith is a zero-based index among the question rows; for example, openVolume(1, 1)
        // opens Question 2.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentDetailActivity.class)
                .putExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, ContentDetailActivity.CONTENT_TYPE_ALL)
                .putExtra(ContentDetailActivity.EXTRA_VOLUME_ID, volumeId)
                .putExtra(ContentDetailActivity.EXTRA_CONTENT_START_WITH, startWith);
        final ContentDetailActivity activity = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
        // Returns once the progress indicator is gone and the answer button reads "Get the App",
        // the label buySet waits to change to "Answer".
        waitFor(() -> activity.findViewById(R.id.progress_indicator).getVisibility() == View.GONE
                && "Get the App".contentEquals(answerButton(activity).getText()));
        return activity;
    }

    static Button answerButton(Activity activity) {
        return (Button) activity.findViewById(R.id.hide_button);
    }

    /** The rendered page of content "volumeId-contentId" in the viewer's pager. */
    static SafariWebArchRenderer page(final Activity activity, String tag) throws Exception {
        // The tag has the form "volumeId-contentId", for example "1-2". It waits until that page
        // exists in the pager and loadDataWithBaseURL has been called on its WebView.
        final View pager = activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.findViewWithTag(tag) != null && shadowOf((WebView) pager.findViewWithTag(tag)
                .findViewById(R.id.web_view)).getLastLoadDataWithBaseURL() != null);
        return (SafariWebArchRenderer) pager.findViewWithTag(tag).findViewById(R.id.web_view);
    }

    /** What the WebView reports when the rendered page has loaded. */
    static void finishLoading(WebView webView) {
        // Reuses the base URL of the last loadDataWithBaseURL call. It must follow page(), which
        // ensures that call happened; otherwise getLastLoadDataWithBaseURL is null.
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
    }

    /** Completes the purchase of a set the way the billing flow returns it. */
    static void buySet(final ContentDetailActivity activity, long setNum) throws Exception {
        // Builds the product id from setNum, so setNum 1 gives "com.evnotra.oto.set1" with
        // purchaseState 0. The result is delivered with request code 1001 and RESULT_OK.
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"productId\":\"com.evnotra.oto.set" + setNum + "\",\"purchaseState\":0}");
        activity.onActivityResult(1001, Activity.RESULT_OK, data);
        waitFor(() -> "Answer".contentEquals(answerButton(activity).getText()));
    }

    static int queryInt(String sql, String... args) {
        Cursor c = QAPlatformApp.getApp().databaseHelper.getReadableDatabase().rawQuery(sql, args);
        try {
            // When there is no row it returns Integer.MIN_VALUE, which can't be mistaken for a
            // count of 0.
            return c.moveToFirst() ? c.getInt(0) : Integer.MIN_VALUE;
        } finally {
            c.close();
        }
    }
}

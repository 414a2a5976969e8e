/*
 * Covers what happens outside the question text in the viewer: links, fullscreen page video, the
 * offline warning on play, and the separate video screen. Each test opens a volume in the viewer
 * through the support helpers and gets a rendered page by its "volume-content" tag. It then drives
 * the WebView's client, chrome client or registered script interface directly, and idles the main
 * looper before checking the results.
 */
package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.finishLoading;
import static com.evnotra.oto.ViewerTestSupport.openVolume;
import static com.evnotra.oto.ViewerTestSupport.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.evnotra.qaplatform.SimpleWebViewActivity;
import com.evnotra.qaplatform.VideoPlaybackActivity;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoAndLinksTest {

    /**
     * Looks up the object registered on the WebView under the name "_VideoEnabledWebView", the
     * same name the injected page script calls, so the test can make the calls the page would
     * make.
     */
    private static SafariWebArchRenderer.JavascriptInterface pageScript(WebView web) {
        return (SafariWebArchRenderer.JavascriptInterface) shadowOf(web).getJavascriptInterface("_VideoEnabledWebView");
    }

    /**
     * True when the FLAG_FULLSCREEN bit is set in the viewer window's layout attributes.
     */
    private static boolean isFullscreen(ContentDetailActivity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    // An http link in a question opens the in-app browser on that address.
    @Test
    public void httpLinkOpensInAppBrowser() throws Exception {
        ContentDetailActivity a = openVolume(1, 0);
        WebView web = page(a, "1-1");
        String url = "http://127.0.0.1/reference/ossicles.html";
        // A true return means the viewer handles the link itself instead of letting the WebView
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SimpleWebViewActivity.class.getName(), started.getComponent().getClassName());

        SimpleWebViewActivity browser = Robolectric.buildActivity(SimpleWebViewActivity.class, started).setup().get();
        assertEquals(url, shadowOf((WebView) browser.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    // Page video goes fullscreen; Back, or the video's end, leaves fullscreen first.
    @Test
    public void fullscreenVideoIsLeftByBackBeforeTheViewer() throws Exception {
        final ContentDetailActivity a = openVolume(1, 1);
        SafariWebArchRenderer web = page(a, "1-2");
        // After onPageFinished, the last URL loaded into the WebView is a script that calls the
        // interface's notifyVideoEnd.
        finishLoading(web);
        // The loaded page hooks its videos' play and end to the renderer.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("_VideoEnabledWebView.notifyVideoEnd()"));

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View videoLayout = a.findViewById(R.id.videoLayout);
        FrameLayout video = new FrameLayout(a);
        final boolean[] hidden = {false};
        // The callback records whether the viewer dismissed the custom view it was handed.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(videoLayout, video.getParent());
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.nonVideoLayout).getVisibility());
        assertTrue(web.isVideoFullscreen() && isFullscreen(a));

        // The first Back leaves fullscreen and fires the callback; the viewer does not finish.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(hidden[0]);
        assertEquals(View.GONE, videoLayout.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nonVideoLayout).getVisibility());
        assertFalse(web.isVideoFullscreen() || isFullscreen(a));

        chrome.onShowCustomView(new FrameLayout(a), () -> { });
        // In the second round fullscreen is ended by the page script instead of Back. The looper
        // is idled before the check so any main-thread work the call posted has run.
        pageScript(web).notifyVideoEnd();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(web.isVideoFullscreen());

        // With no video in fullscreen, Back now finishes the viewer.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // Error path: playing a page video offline shows a warning; online it does not.
    @Test
    public void videoPlayWarnsOnlyWhenOffline() throws Exception {
        ContentDetailActivity a = openVolume(1, 1);
        SafariWebArchRenderer web = page(a, "1-2");
        pageScript(web).notifyVideoPlay();
        shadowOf(Looper.getMainLooper()).idle();
        // The default shadow connectivity reports a network, so playing shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow represents being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        pageScript(web).notifyVideoPlay();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(a.getString(R.string.internet_connection_offline_message),
                shadowOf(warning).getMessage().toString());
    }

    // The video screen plays the path given in its intent.
    @Test
    public void videoScreenPlaysPathFromIntent() {
        // The file does not need to exist; the shadow VideoView only records the path it is given.
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/video/nerve.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlaybackActivity.class)
                .putExtra(VideoPlaybackActivity.EXTRA_VIDEO_URL, path);
        VideoPlaybackActivity v = Robolectric.buildActivity(VideoPlaybackActivity.class, intent).setup().get();
        VideoView video = (VideoView) v.findViewById(R.id.video_view);
        assertEquals(path, shadowOf(video).getVideoPath());
        // START means start() was called on the video view.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, v.findViewById(R.id.video_progress).getVisibility());
        // Calling the prepared listener with a null player is enough to hide the progress
        // indicator.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, v.findViewById(R.id.video_progress).getVisibility());
    }
}

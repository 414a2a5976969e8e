/*
 * Plays a page's video fullscreen inside the activity. When the WebView asks for a custom view,
 * onShowCustomView hides the non-video layout, puts the video view into the video layout and
 * reports fullscreen. onHideCustomView undoes this in reverse and tells the WebView that the view
 * is gone. mIsVideoFullscreen guards both directions, so a second show is refused and a second
 * hide does nothing. The activity has to send Back to onBackPressed and may run the start script
 * to hook the page's videos.
 */
package com.evnotra.qaplatform.safari;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient that plays a page's video fullscreen: the view the WebView hands over is shown
 * in the activity's video layout while the non-video layout is hidden, and Back (or the end of
 * the video) brings the page back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    /**
     * Told of each switch into and out of fullscreen, for example to hide the status bar.
     */
    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    /**
     * Hooks every video of the page to the renderer's "_VideoEnabledWebView" interface: playing
     * reports notifyVideoPlay, the end reports notifyVideoEnd.
     */
    private static final String ON_START_JAVASCRIPT = "javascript:(function(){"
            + "var v=document.getElementsByTagName('video');"
            + "for(var i=0;i<v.length;i++){"
            + "v[i].addEventListener('play',function(){_VideoEnabledWebView.notifyVideoPlay();});"
            + "v[i].addEventListener('ended',function(){_VideoEnabledWebView.notifyVideoEnd();});"
            + "}})();";

    private final View mNonVideoLayout;
    private final ViewGroup mVideoLayout;
    private final View mLoadingView;
    private final WebView mWebView;

    private boolean mIsVideoFullscreen;
    private View mCustomView;
    /**
     * Kept only while fullscreen, so onHideCustomView can tell the WebView the view has been
     * removed.
     */
    private CustomViewCallback mCustomViewCallback;
    private ToggledFullscreenCallback mToggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
        mNonVideoLayout = nonVideoLayout;
        mVideoLayout = videoLayout;
        mLoadingView = loadingView;
        mWebView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        mToggledFullscreenCallback = callback;
    }

    public boolean isVideoFullscreen() {
        return mIsVideoFullscreen;
    }

    public void loadOnStartJavascriptCode() {
        // The script hooks only the video elements in the page at the time it runs, so it should
        // run after the page has loaded.
        mWebView.loadUrl(ON_START_JAVASCRIPT);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mIsVideoFullscreen) {
            // Already fullscreen: the new view is refused.
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        mIsVideoFullscreen = true;

        // INVISIBLE keeps the page's layout size while the video covers the screen.
        mNonVideoLayout.setVisibility(View.INVISIBLE);
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The older form with an orientation ignores the orientation and goes through the same
        // path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        if (!mIsVideoFullscreen) {
            // Both Back and the WebView can end fullscreen; whichever comes second returns here
            // without changing anything.
            return;
        }
        mIsVideoFullscreen = false;

        mVideoLayout.setVisibility(View.GONE);
        // The layout is hidden before the view is removed, and the page is shown again only after
        // that.
        mVideoLayout.removeView(mCustomView);
        mNonVideoLayout.setVisibility(View.VISIBLE);

        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }
        // Cleared after the callback so a later fullscreen starts with no view from before.
        mCustomView = null;
        mCustomViewCallback = null;

        if (mToggledFullscreenCallback != null) {
            mToggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        if (mLoadingView != null) {
            // The loading view is made visible each time it is handed to the WebView.
            mLoadingView.setVisibility(View.VISIBLE);
            return mLoadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Leaves fullscreen if a video is fullscreen. Returns true when Back was used for that.
     */
    public boolean onBackPressed() {
        if (mIsVideoFullscreen) {
            // Back is used to leave fullscreen and the activity should not close; false lets the
            // caller handle Back as usual.
            onHideCustomView();
            return true;
        }
        return false;
    }
}

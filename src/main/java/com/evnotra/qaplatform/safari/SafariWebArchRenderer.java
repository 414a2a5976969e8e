/*
 * Renders a stored web archive inside a WebView. renderSafariWebArchStorage first writes the
 * archive's images and stylesheets under the app data directory on a background task. Then, on the
 * UI thread, it takes the first HTML content, fills its placeholders with bundled script,
 * stylesheet and price text, rewrites root-relative links, and loads it with a file base URL that
 * points at the written files. A fixed WebViewClient intercepts link taps and turns them into
 * listener callbacks, a figure viewer, an in-app browser or a store intent. Every load method
 * first registers a JavaScript bridge that page script uses to report when video plays and ends.
 * The stored content, the HTML and the directory paths are shared state: a render sets them, and
 * slightlyReload and the click handlers reuse them.
 */
package com.evnotra.qaplatform.safari;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evnotra.qaplatform.FiguresActivity;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.SimpleWebViewActivity;
import com.evnotra.qaplatform.flurry.FlurryLogger;
import com.evnotra.qaplatform.utils.StaticHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import roboguice.util.SafeAsyncTask;

/**
 * Renderer that uses WebView for displaying contents
 */
@SuppressWarnings("deprecation")
public class SafariWebArchRenderer extends WebView {
    /**
     * Callbacks to the host. onKeywordClicked receives the digits parsed from a keyword link, and
     * onFinished fires when the rendered page finishes loading. onFigureClicked returns true when
     * the host has handled the figure itself; false makes the renderer open its own figure viewer.
     */
    public interface SafariWebArchRendererListener {
        public void onKeywordClicked(long keywordId);

        public void onFinished();

        public boolean onFigureClicked(String baseName, int imagePosition);
    }

    /**
     * Optional; when null, figure and keyword taps are ignored and no finish notification is sent.
     */
    private SafariWebArchRendererListener mSafariWebArchRendererListener;
    protected Context mContext;


    /**
     * Subfolder used under the index directory when renderSafariWebArchStorage is given no tag.
     */
    private static String DEFAULT_TAG = "default";
    private static String KEYWORD_PROTOCOL = "keyword://";
    private static String FIGURES_PROTOCOL = "image://";
    private static String HTTP_PROTOCOL = "http://";
    private static String HTTPS_PROTOCOL = "https://";
    private static String WEBARCH_INDEX_ROOT_DIR_NAME = "index";
    private static String WEBARCH_ROOT_DIR_NAME = "webarch_data";
    private static String WEBARCH_FIGURES_ROOT_DIR_NAME = "Figures";
    private static String WEBARCH_ABOUT_AMMO_ROOT_DIR_NAME = "about-ammo";

    /**
     * The three root paths are set by initWebArchRootDir on the background task and end with a
     * separator, so relative paths can be appended directly; they stay null until the first render
     * runs.
     */
    private String mWebArchFiguresRootDirPath;
    private String mWebArchIndexRootDirPath;
    private String mWebArchAboutAmmoRootDirPath;

    /**
     * The first content of the last rendered storage and its HTML after all injection steps, kept
     * so slightlyReload can load the page again without redoing the work.
     */
    private SafariWebArchContent mContent;
    private String mHtml;

    private VideoEnabledWebChromeClient mVideoEnabledWebChromeClient;
    /**
     * Guards addJavascriptInterface so the bridge is registered only once per view, however many
     * loads follow.
     */
    private boolean mAddedJavascriptInterface;

    /**
     * Names the per-tag index folder, so renders with different tags write to different
     * directories while the Figures folder is shared.
     */
    private String mTag;

    /**
     * Constructor called from XML file
     */
    @SuppressLint("SetJavaScriptEnabled")
    public SafariWebArchRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        // Initial scale 1 together with the wide viewport lets the page be laid out at its own
        // width and fitted to the screen; JavaScript is needed for the injected script and the
        // video bridge.
        setInitialScale(1);
        clearCache(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setJavaScriptEnabled(true);
        mAddedJavascriptInterface = false;

        // Calls super directly because the overridden setWebViewClient discards every client, so
        // this one stays in place for the life of the view.
        super.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only a finish of the page loaded with the index base URL counts, so other loads
                // do not trigger onFinished or the video client's start-up script.
                if (TextUtils.equals("file://" + mWebArchIndexRootDirPath, url)) {
                    if (mSafariWebArchRendererListener != null) {
                        mSafariWebArchRendererListener.onFinished();
                    }
                    if (mVideoEnabledWebChromeClient != null) {
                        mVideoEnabledWebChromeClient.loadOnStartJavascriptCode();
                    }
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            // Always returns true, so the WebView never navigates by itself: links are handled
            // below or dropped, and nothing happens before a storage has been rendered.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (mWebArchStorage != null) {
                    if (url.contains(FIGURES_PROTOCOL)) {
                        if (mSafariWebArchRendererListener != null) {
                            int imagePosition = calculateClickedImagePosition(url);
                            String executedBaseName = url.substring(FIGURES_PROTOCOL.length(), url.length());
                            if (!mSafariWebArchRendererListener.onFigureClicked(executedBaseName, imagePosition)) {
                                executeImageFromCoughtUrl(url);
                            }
                        }
                    } else if (url.contains(KEYWORD_PROTOCOL)) {
                        if (mSafariWebArchRendererListener != null) {
                            try {
                                String pattern = String.format("[0-9]+", KEYWORD_PROTOCOL);
                                Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
                                Matcher m = p.matcher(url);
                                if (m.find()) {
                                    int keywordId = Integer.parseInt(m.group());
                                    mSafariWebArchRendererListener.onKeywordClicked(keywordId);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (url.contains(HTTP_PROTOCOL) || url.contains(HTTPS_PROTOCOL)) {
                        openInternalBrowserActivity(url);
                    } else if (url.contains("googleplay://oto-society-app")) {
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.evnotra.aao")));
                        } catch (ActivityNotFoundException anfe) {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=com.evnotra.aao")));
                        }
                    }
                }
                return true;
            }

        });
    }

    /**
     * @param listener SafariWebArchRenderer Listener
     */
    public void setSafariWebArchRendererListener(SafariWebArchRendererListener listener) {
        mSafariWebArchRendererListener = listener;
    }

    /**
     * False when no video-capable chrome client has been set.
     */
    public boolean isVideoFullscreen() {
        return mVideoEnabledWebChromeClient != null && mVideoEnabledWebChromeClient.isVideoFullscreen();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Keeps a typed reference so the page-finished hook, the bridge and isVideoFullscreen can
        // reach the video client.
        if (client instanceof VideoEnabledWebChromeClient) {
            mVideoEnabledWebChromeClient = (VideoEnabledWebChromeClient) client;
        }
        super.setWebChromeClient(client);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // The bridge must exist before any page script runs, so every load entry point registers
        // it first.
        addJavascriptInterface();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        addJavascriptInterface();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        addJavascriptInterface();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        addJavascriptInterface();
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Left empty so callers cannot replace the link-handling client installed in the constructor.
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
    }

    private void addJavascriptInterface() {
        if (!mAddedJavascriptInterface) {
            // Page script reaches the bridge as window._VideoEnabledWebView.
            addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
            mAddedJavascriptInterface = true;
        }
    }

    /**
     * Class injected to WebView to hande javaScript calls
     */
    public class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void notifyVideoEnd() {
            // Bridge calls arrive on a WebView background thread, so the work is posted to the UI
            // thread before it touches the chrome client or shows a dialog.
            SafariWebArchRenderer.this.post(new Runnable() {
                @Override
                public void run() {
                    if (mVideoEnabledWebChromeClient != null) {
                        mVideoEnabledWebChromeClient.onHideCustomView();
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void notifyVideoPlay() {
            SafariWebArchRenderer.this.post(new Runnable() {
                @Override
                public void run() {
                    // When the reachability check reports false, a warning dialog tells the user
                    // the device is offline; playback itself is not stopped here.
                    StaticHelper.isInternetReachable(new Observer() {
                        @Override
                        public void update(Observable observable, Object data) {
                            Boolean exists = (Boolean) data;
                            if (!exists) {
                                new AlertDialog.Builder(mContext).setTitle(R.string.warning_title)
                                        .setMessage(mContext.getString(R.string.internet_connection_offline_message))
                                        .setNegativeButton(R.string.ok, null).show();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * AsyncTask for WebArch contents upload and render it in WebView
     */
    public void renderSafariWebArchStorage(final SafariWebArchStorage storage) {
        renderSafariWebArchStorage(storage, null);
    }

    /**
     * AsyncTask for WebArch contents upload and render it in WebView
     */
    public void renderSafariWebArchStorage(final SafariWebArchStorage storage, String tag) {
        // The storage is required. The tag falls back to DEFAULT_TAG and must be set before the
        // task starts, because initWebArchRootDir builds the index path from it.
        if (storage == null) {
            throw new IllegalArgumentException("Storage cannot be null");
        }
        mTag = tag == null ? DEFAULT_TAG : tag;

        // Assigned at once, so link handling works against the new storage even before its files
        // are written.
        mWebArchStorage = storage;

        new SafeAsyncTask<Void>() {
            @Override
            public Void call() throws Exception {
                // Directories are created before any file is written; images go to three folders
                // and stylesheets to two.
                initWebArchRootDir();
                for (SafariWebArchImage safariImage : storage.mImagesList) {
                    uploadImageToWebArchRootDir(safariImage);
                }
                for (SafariWebArchCss safariCss : storage.mCssList) {
                    uploadCssToWebArchRootDir(safariCss);
                }
                return null;
            }

            @Override
            public void onSuccess(Void t) {
                // An empty content list leaves the previous page and content as they were. The
                // order matters: placeholders are filled before the link rewrite, and the subclass
                // hook sees the final HTML.
                if (storage.mContentList.size() > 0) {
                    mContent = storage.mContentList.get(0);
                    mHtml = mContent.mContent;
                    mHtml = injectJavaScriptIntoHtml(mHtml);
                    mHtml = injectCssIntoHtml(mHtml);
                    mHtml = injectPriceIntoHtml(mHtml);
                    mHtml = applyHtmlWorkarounds(mHtml);
                    mHtml = onHtmlContentReady(mHtml);

                    loadHtmlIntoWebView();
                }
            }
        }.execute();
    }

    /**
     * Reloads the cached HTML without rewriting files or redoing injection; does nothing before
     * the first successful render.
     */
    public void slightlyReload(){
        loadHtmlIntoWebView();
    }

    private void loadHtmlIntoWebView() {
        if (mContent != null) {
            // The base URL is the index directory, so relative links such as "./style.css" resolve
            // to the files written there.
            loadDataWithBaseURL("file://" + mWebArchIndexRootDirPath, mHtml, mContent.mMimeType, mContent.mEncoding, null);
        }
    }

    /**
     * Hook for subclasses to change the HTML as the last step before loading; the default returns
     * it unchanged.
     */
    protected String onHtmlContentReady(String html) {
        return html;
    }

    /**
     * Writes the same bitmap at quality 100 to about-ammo, Figures and index, each under the
     * image's relative path. A failure at any step is logged and skips the remaining copies of
     * that image.
     */
    private void uploadImageToWebArchRootDir(SafariWebArchImage safariImage) {
        try {

            File about_ammo = resolveInsideDir(mWebArchAboutAmmoRootDirPath, safariImage.mRelativeFilePath);
            about_ammo.mkdirs();

            FileOutputStream aa_streamOut = new FileOutputStream(resolveInsideDir(mWebArchAboutAmmoRootDirPath, safariImage.mRelativeFilePath + "/" + safariImage.mFileName));
            safariImage.mBitmap.compress(safariImage.mCompressFormat, 100, aa_streamOut);
            aa_streamOut.flush();
            aa_streamOut.close();

            File figures = resolveInsideDir(mWebArchFiguresRootDirPath, safariImage.mRelativeFilePath);
            figures.mkdirs();

            FileOutputStream figures_streamOut = new FileOutputStream(resolveInsideDir(mWebArchFiguresRootDirPath, safariImage.mRelativeFilePath + "/" + safariImage.mFileName));
            safariImage.mBitmap.compress(safariImage.mCompressFormat, 100, figures_streamOut);
            figures_streamOut.flush();
            figures_streamOut.close();


            File index = resolveInsideDir(mWebArchIndexRootDirPath, safariImage.mRelativeFilePath);
            index.mkdirs();

            FileOutputStream index_streamOut = new FileOutputStream(resolveInsideDir(mWebArchIndexRootDirPath, safariImage.mRelativeFilePath + "/" + safariImage.mFileName));
            safariImage.mBitmap.compress(safariImage.mCompressFormat, 100, index_streamOut);
            index_streamOut.flush();
            index_streamOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void uploadCssToWebArchRootDir(SafariWebArchCss safariCss) {
        try {
            // Stylesheets go to the index and about-ammo folders only, encoded with the platform
            // default charset.
            FileOutputStream index_streamOut = new FileOutputStream(resolveInsideDir(mWebArchIndexRootDirPath, safariCss.mFileName));
            index_streamOut.write(safariCss.mContent.getBytes());
            index_streamOut.close();

            FileOutputStream aa_streamOut = new FileOutputStream(resolveInsideDir(mWebArchAboutAmmoRootDirPath, safariCss.mFileName));
            aa_streamOut.write(safariCss.mContent.getBytes());
            aa_streamOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Joins the two strings, canonicalizes both sides and rejects anything that does not resolve
     * inside the base. For example, base "/d/index/default/" with "../x.css" resolves to
     * "/d/index/x.css" and throws. The separator in the prefix test also stops
     * "/d/index/default2/a" from passing as inside "/d/index/default". Callers catch the exception
     * and skip the file.
     */
    private static File resolveInsideDir(String baseDirPath, String relativePath) throws IOException {
        File base = new File(baseDirPath).getCanonicalFile();
        File target = new File(baseDirPath + relativePath).getCanonicalFile();
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("Path outside of directory: " + relativePath);
        }
        return target;
    }

    private int calculateClickedImagePosition(String url) {
        int position = 0;
        String executedBaseName = url.substring(FIGURES_PROTOCOL.length(), url.length());
        SafariWebArchImage executedSafariImage = null;
        for (SafariWebArchImage image : mWebArchStorage.mImagesList) {
            if (TextUtils.equals(image.mBaseName, executedBaseName)) {
                executedSafariImage = image;
            }
            if (executedSafariImage == null) {
                position++;
            }
        }
        return position;
    }

    /**
     * Passes the Figures paths of all images in storage order, plus a start position only when the
     * tapped image was found, so the viewer opens on it.
     */
    private void executeImageFromCoughtUrl(String url) {
        Intent pagerIntent = new Intent(mContext, FiguresActivity.class);
        int position = 0;
        ArrayList<String> imageUris = new ArrayList<String>();
        String executedBaseName = url.substring(FIGURES_PROTOCOL.length(), url.length());
        SafariWebArchImage executedSafariImage = null;
        for (SafariWebArchImage image : mWebArchStorage.mImagesList) {
            if (TextUtils.equals(image.mBaseName, executedBaseName)) {
                executedSafariImage = image;
            }
            if (executedSafariImage == null) {
                position++;
            }

            imageUris.add(mWebArchFiguresRootDirPath + image.mRelativeFilePath + "/" + image.mFileName);
        }
        pagerIntent.putStringArrayListExtra(FiguresActivity.EXTRA_FIGURE_PATHS, imageUris);
        if (executedSafariImage != null) {
            pagerIntent.putExtra(FiguresActivity.EXTRA_FIGURE_START_WITH, position);
        }
        FlurryLogger.logOpenFigureViewer();
        mContext.startActivity(pagerIntent);
    }

    /**
     * A failed package lookup is only logged and leaves the paths unset. The resulting layout is
     * dataDir/webarch_data/index/<tag>/, with about-ammo inside that tag folder and Figures at
     * dataDir/webarch_data/index/Figures/, shared by all tags.
     */
    private void initWebArchRootDir() {
        try {
            String dataDir = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).applicationInfo.dataDir;

            mWebArchIndexRootDirPath = dataDir + "/" + WEBARCH_ROOT_DIR_NAME + "/" + WEBARCH_INDEX_ROOT_DIR_NAME + "/"+mTag+"/";
            File index = new File(mWebArchIndexRootDirPath);
            index.mkdirs();

            mWebArchFiguresRootDirPath = dataDir + "/" + WEBARCH_ROOT_DIR_NAME + "/" + WEBARCH_INDEX_ROOT_DIR_NAME + "/" + WEBARCH_FIGURES_ROOT_DIR_NAME + "/";
            File figures = new File(mWebArchFiguresRootDirPath);
            figures.mkdirs();

            mWebArchAboutAmmoRootDirPath = mWebArchIndexRootDirPath + "/" + WEBARCH_ABOUT_AMMO_ROOT_DIR_NAME + "/";
            File about_ammo = new File(mWebArchAboutAmmoRootDirPath);
            about_ammo.mkdirs();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all instances and read once per process; a failed read leaves it null, so the next
     * render tries again.
     */
    private static String mCachedJsCode;

    private String injectJavaScriptIntoHtml(String html) {
        String result = html;
        if (mCachedJsCode == null) {
            mCachedJsCode = readRawTextFile(mContext, R.raw.reader_injected);
        }
        if (mCachedJsCode != null) {
            // Replaces every "//JAVASCRIPT" marker; HTML without one is returned unchanged.
            result = html.replace("//JAVASCRIPT", mCachedJsCode);
        }
        return result;
    }

    /**
     * Cached the same way as the script, for the stylesheet that replaces every "{CSS}" marker.
     */
    private static String mCachedCssCode;

    private String injectCssIntoHtml(String html) {
        String result = html;
        if (mCachedCssCode == null) {
            mCachedCssCode = readRawTextFile(mContext, R.raw.accp_seek);
        }
        if (mCachedCssCode != null) {
            result = html.replace("{CSS}", mCachedCssCode);
        }
        return result;
    }

    private String applyHtmlWorkarounds(String html) {
        String result = html;
        // Turns root-relative links into links relative to the base URL. For example, `
        // src="/img/a.png"` becomes ` src="./img/a.png"`, which then loads from the index folder
        // rather than the file system root. Only double-quoted attributes preceded by a space are
        // matched.
        result = result.replace(" src=\"/", " src=\"./");
        result = result.replace(" href=\"/", " href=\"./");
        return result;
    }

    private String injectPriceIntoHtml(String html) {
        String result = html;
        if (html.contains("{PRICE}")) {
            // Fills every "{PRICE}" with the configured price string.
            result = html.replace("{PRICE}", mContext.getResources().getString(R.string.config_price));
        }
        return result;
    }

    /**
     * Appends '\n' after each line read, using the default charset; an IOException returns null,
     * which callers treat as not yet cached.
     */
    private static String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            IOUtils.closeQuietly(buffreader);
        }
        return text.toString();
    }

    /**
     * Open web link in built-in web browser
     */
    private void openInternalBrowserActivity(String url) {
        // Opens http and https links in the app's own web view activity, passing the address in
        // the "url" extra.
        Intent internalBrowserIntent = new Intent(mContext, SimpleWebViewActivity.class);
        internalBrowserIntent.putExtra("url", url);
        mContext.startActivity(internalBrowserIntent);
    }

    /**
     * Set by renderSafariWebArchStorage; while it is null, every link tap is ignored.
     */
    private SafariWebArchStorage mWebArchStorage;
}

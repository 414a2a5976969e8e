/*
 * Pages through content rows from a cursor, showing each one in a web-archive renderer whose data
 * is parsed off the UI thread. Each page's ContentCompositeTable is created once per position and
 * cached, so the question bytes loaded lazily for a page stay on that shared object. When
 * rendering finishes, the purchases table is queried in the background; the result decides whether
 * swipe-move touches on the page are swallowed and is passed to the page script. Pages are tagged
 * "volumeId-id" so a page can later be found to pause its video. A chrome client per page tracks
 * fullscreen video, so the back key can leave fullscreen first.
 */
package com.evnotra.qaplatform.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.PurchasesTable;
import com.evnotra.qaplatform.interfaces.ILinksClickable;
import com.evnotra.qaplatform.safari.SafariWebArchParser;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;
import com.evnotra.qaplatform.safari.SafariWebArchStorage;
import com.evnotra.qaplatform.safari.VideoEnabledWebChromeClient;
import com.evnotra.qaplatform.utils.StaticHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.SafeAsyncTask;

/**
 * Abstract: link clicks are forwarded only when a subclass also implements ILinksClickable.
 */
public abstract class ContentPagerAdapter extends CursorPagerAdapter {
    private final LayoutInflater mInflater;
    /**
     * Cache of parsed rows keyed by cursor position; it is sized from the cursor's initial count
     * and never cleared here.
     */
    private SparseArray<ContentCompositeTable> mContent;
    private QAPlatformBaseActivity mActivity;
    private ViewPager mViewPager;
    /**
     * Set only while a page's video is fullscreen, and cleared when fullscreen ends;
     * handleBackKeyByVideoEnabledWebChromeClient depends on it.
     */
    private VideoEnabledWebChromeClient mCurrentFullscreenVideoEnabledWebChromeClient;

    public ContentPagerAdapter(QAPlatformBaseActivity activity,
                               Cursor cursor, boolean autoRequery) {
        super(activity, cursor, autoRequery);
        mActivity = activity;
        mContent = new SparseArray<ContentCompositeTable>(cursor.getCount());
        mInflater = LayoutInflater.from(activity);
    }

    /**
     * The cursor is moved first because getCachedOrCreateContent reads the current row only when
     * the position is not cached yet.
     */
    public ContentCompositeTable getItem(int position) {
        getCursor().moveToPosition(position);
        ContentCompositeTable content = getCachedOrCreateContent(getCursor(), position);
        return content;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every page as gone after a data change, so all pages
        // are destroyed and rebuilt.
        return POSITION_NONE;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent, int position) {
        // The parent is kept so pauseCurrentlyRunningVideoIfAny can later search the pager for a
        // page by tag.
        mViewPager = (ViewPager) parent;
        View view = mInflater.inflate(R.layout.content_viewpager_item_layout, null);
        Holder h = new Holder();
        h.mWebView = (SafariWebArchRenderer) view.findViewById(R.id.web_view);
        h.mProgress = (ProgressBar) view.findViewById(R.id.progress);
        String tag = populateView(h, cursor, position);
        // The tag is the "volumeId-id" string, e.g. volume 3 and id 17 give "3-17", which is the
        // key findViewWithTag uses to locate this page.
        view.setTag(tag);

        initWebChromeClient(h);
        return view;
    }

    /**
     * All binding happens once in newView, so a page is never refilled after it is created.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // do nothing
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    /**
     * Returns false when no page is fullscreen, letting the activity handle back itself; otherwise
     * the chrome client decides.
     */
    public boolean handleBackKeyByVideoEnabledWebChromeClient() {
        return mCurrentFullscreenVideoEnabledWebChromeClient != null
                ? mCurrentFullscreenVideoEnabledWebChromeClient.onBackPressed() : false;
    }

    /**
     * Only a page still attached to the pager can be found; if it is not, nothing happens.
     */
    public void pauseCurrentlyRunningVideoIfAny(ContentCompositeTable content) {
        if (content != null && mViewPager != null) {
            View currentView = mViewPager.findViewWithTag(tagForContent(content));
            if (currentView != null) {
                SafariWebArchRenderer webView = (SafariWebArchRenderer) currentView.findViewById(R.id.web_view);
                webView.slightlyReload();
            }
        }
    }

    private String tagForContent(ContentCompositeTable content) {
        return content.mVolumeId + "-" + content.mId;
    }

    /**
     * The first access for a position parses the cursor's current row and caches it, so the caller
     * must have positioned the cursor on that row.
     */
    private ContentCompositeTable getCachedOrCreateContent(Cursor cursor, int position) {
        ContentCompositeTable content = mContent.get(position);

        if (content == null) {
            content = ContentCompositeTable.initializeSingle(cursor);
            mContent.append(position, content);
        }
        return content;
    }

    private String populateView(final Holder h, final Cursor cursor, final int position) {
        final ContentCompositeTable content = getCachedOrCreateContent(cursor, position);
         h.mWebView.setSafariWebArchRendererListener(new SafariWebArchRenderer.SafariWebArchRendererListener() {
            @Override
            public void onFinished() {
                // Loading is over at this point, so the spinner is hidden before the purchase
                // check starts.
                h.mProgress.setVisibility(View.GONE);

                new SafeAsyncTask<ArrayList<PurchasesTable>>() {
                    @Override
                    public ArrayList<PurchasesTable> call() throws Exception {
                        Cursor purchaseCursor = null;
                        ArrayList<PurchasesTable> purchaseTable = null;
                        try {
                            // Runs in the background; any failure is caught and printed, and a
                            // null result then counts as not purchased in onSuccess.
                            final String product_id = generatePurchaseProductId(content);

                            purchaseCursor =
                                    QAPlatformApp.getApp().databaseHelper.getWritableDatabase()
                                            .rawQuery(
                                                    new QueryBuilder()
                                                            .select("*")
                                                            .from("purchases")
                                                            .where(String.format("product_id='%s'", product_id))
                                                            .result(), null);

                            if (purchaseCursor != null) {
                                purchaseTable = PurchasesTable.initialize(purchaseCursor);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (purchaseCursor != null)
                                purchaseCursor.close();
                        }
                        return purchaseTable;
                    }

                    @Override
                    public void onSuccess(ArrayList<PurchasesTable> purchases) {
                        final boolean isPurchased;
                        if (purchases != null && purchases.size() > 0) {
                            PurchasesTable item = purchases.get(0);
                            // Only the first matching row is checked; a status equal to 4 marks
                            // the content as purchased.
                            isPurchased = item.mStatus == 4;
                        } else {
                            isPurchased = false;
                        }

                        if (isPurchased) {
                            h.mWebView.setOnTouchListener(null);
                        } else {
                            // Consuming ACTION_MOVE stops the web view from scrolling for content
                            // that is not purchased, while taps still get through.
                            h.mWebView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                                }
                            });
                        }

                        // The page script receives 4 when purchased and 0 otherwise, e.g.
                        // "javascript:window.updatePurchaseStatus(0);".
                        h.mWebView.loadUrl(String.format("javascript:window.updatePurchaseStatus(%d);", isPurchased ? 4 : 0));
                    }
                }.execute();
            }

            @Override
            public boolean onFigureClicked(String linkId, int position) {
                openFiguresActivity(content.m_Id, linkId);
                return true;
            }

            @Override
            public void onKeywordClicked(long keywordId) {
                openKeywordsDetailActivity(keywordId);
            }
        });
        // Parsing happens off the UI thread, and the result is rendered in onSuccess back on the
        // UI thread.
        new SafeAsyncTask<SafariWebArchStorage>() {
            @Override
            public SafariWebArchStorage call() throws Exception {
                SafariWebArchStorage storage = null;
                // The loaded bytes are stored on the cached content object, so a page rebuilt
                // later for the same position skips this query.
                if (content.mQuestion == null) {
                    // The question field may be left empty; load just the question from db when it is needed.
                    Cursor cursor = null;
                    try {
                        cursor = QAPlatformApp.getApp().databaseHelper.getReadableDatabase().rawQuery(new QueryBuilder()
                                .select(ContentCompositeTable.C_QUESTION)
                                .from(ContentCompositeTable.TABLE_NAME)
                                .where(ContentCompositeTable.C_ID + "=" + content.m_Id)
                                .result(), null);
                        if (cursor != null) {
                            final List<ContentCompositeTable> contents = ContentCompositeTable.initialize(cursor);
                            if (contents.size() >= 1) {
                                content.mQuestion = contents.get(0).mQuestion;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
                if (content.mQuestion != null) {
                    // The stream covers every byte except the last one of the question data.
                    InputStream inputStream = new ByteArrayInputStream(content.mQuestion, 0, content.mQuestion.length - 1);
                    SafariWebArchParser parser = new SafariWebArchParser(mActivity);
                    storage = parser.parse(inputStream);
                }
                return storage;
            }

            @Override
            public void onSuccess(SafariWebArchStorage storage) {
                // When nothing could be loaded or parsed, nothing is rendered and the spinner
                // stays visible.
                if (storage != null) {
                    h.mWebView.renderSafariWebArchStorage(storage);
                }
            }
        }.execute();

        return tagForContent(content);
    }

    private void initWebChromeClient(final Holder h) {
        // These views are looked up in the activity, so its layout must contain nonVideoLayout and
        // videoLayout for fullscreen video to work.
        final View nonVideoLayout = mActivity.findViewById(R.id.nonVideoLayout);
        final ViewGroup videoLayout = (ViewGroup) mActivity.findViewById(R.id.videoLayout);
        final View loadingView = mActivity.getLayoutInflater().inflate(R.layout.progress_spinner, videoLayout, /*attachToRoot*/false);

        final VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, h.mWebView);

        // Set ContentPagerAdapter to handle toggled fullscreen events
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // Keeping the client while fullscreen lets the back key leave fullscreen first;
                // the status bar is hidden for as long as fullscreen lasts.
                mCurrentFullscreenVideoEnabledWebChromeClient = fullscreen ? webChromeClient : null;
                StaticHelper.setVisibilityToActivityStatusBar(mActivity, !fullscreen);
            }
        });
        h.mWebView.setWebChromeClient(webChromeClient);
    }


    private static final class Holder {
        SafariWebArchRenderer mWebView;
        ProgressBar mProgress;
    }

    /**
     * Builds the product id from a string template filled with the volume id and the set number;
     * protected so subclasses can change it.
     */
    protected String generatePurchaseProductId(final ContentCompositeTable content) {
        return mContext.getResources().getString(R.string.config_product_template, content.mVolumeId, content.mSetNum);
    }

    private void openFiguresActivity(long contentId, String linkId) {
        // Without ILinksClickable the click is ignored, although onFigureClicked still returns
        // true.
        if (this instanceof ILinksClickable) {
            ILinksClickable clickable = (ILinksClickable) this;
            clickable.openFiguresActivity(contentId, linkId);
        }
    }

    private void openKeywordsDetailActivity(long keywordId) {
        if (this instanceof ILinksClickable) {
            ILinksClickable clickable = (ILinksClickable) this;
            clickable.openKeywordsDetailActivity(keywordId);
        }
    }

}

/*
 * Shows the result of an answered question, with its rationale, in a full-screen transparent
 * Dialog that hosts this view as its content. show() fills the icon and title from isCorrect and
 * loads the rationale bytes on a background task, querying the database only if the content object
 * lacks them. It then parses them into a SafariWebArchStorage and renders it, or collapses the
 * view when nothing was parsed. Figure and keyword links are forwarded only when a subclass
 * implements ILinksClickable, and fullscreen video hides the dialog and takes the back key.
 */
package com.evnotra.qaplatform.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.interfaces.ILinksClickable;
import com.evnotra.qaplatform.safari.SafariWebArchParser;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;
import com.evnotra.qaplatform.safari.SafariWebArchStorage;
import com.evnotra.qaplatform.safari.VideoEnabledWebChromeClient;
import com.evnotra.qaplatform.utils.StaticHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import roboguice.util.SafeAsyncTask;

public abstract class AnswerDetailsPopup extends FrameLayout {
    protected Context mContext;

    private QAPlatformBaseActivity mActivity;

    private Dialog mOverlayDialog;

    private static final int ANIMATION_DURATION = 200;

    /**
     * Set only while an embedded video is fullscreen and cleared when it leaves fullscreen; the
     * back-key handler uses it to decide whether a video should consume the press.
     */
    private VideoEnabledWebChromeClient mCurrentFullscreenVideoEnabledWebChromeClient;

    private AnswerDetailsListener mAnswerDetailsListener;

    public interface AnswerDetailsListener {
        void onDismiss();
    }

    public AnswerDetailsPopup(Context context) {
        this(context, (AttributeSet) null);
    }

    /**
     * The listener is assigned after the view is built, but the dismiss callback reads the field
     * only when the dialog closes, so it still sees this value.
     */
    public AnswerDetailsPopup(Context context, AnswerDetailsListener answerDetailsListener) {
        this(context, (AttributeSet) null);
        mAnswerDetailsListener = answerDetailsListener;
    }

    public AnswerDetailsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.answer_details_popup, this);

        // The dialog uses the full-screen android.R.style.Theme with no title and a transparent
        // background, so only the inflated popup layout is drawn over the activity; being
        // cancelable, the back key also dismisses it and fires the listener below.
        mOverlayDialog = new Dialog(mContext, android.R.style.Theme);
        mOverlayDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mOverlayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mOverlayDialog.setCancelable(true);
        // Fires on every dismissal: the cancel button after its fade-out, the back key, and
        // dismiss(); hiding the dialog for fullscreen video is not a dismissal and does not fire
        // it.
        mOverlayDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mAnswerDetailsListener != null)
                    mAnswerDetailsListener.onDismiss();
            }
        });
    }

    /**
     * Returns false when no video is fullscreen, so the caller should then handle back itself;
     * otherwise the client's onBackPressed decides.
     */
    public boolean handleBackKeyByVideoEnabledWebChromeClient() {
        return mCurrentFullscreenVideoEnabledWebChromeClient != null ? mCurrentFullscreenVideoEnabledWebChromeClient.onBackPressed() : false;
    }

    public void dismiss() {
        if (mOverlayDialog != null && mOverlayDialog.isShowing())
            mOverlayDialog.dismiss();
    }

    public void show(QAPlatformBaseActivity activity, final ContentCompositeTable content, boolean isCorrect, String choise) {
        mActivity = activity;

        // Fades the popup out over ANIMATION_DURATION (200 ms) and dismisses the dialog only when
        // the animation ends, so the fade is visible before the window disappears.
        final OnClickListener commonDismissListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation animation = createFadeOutAnimation();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mOverlayDialog.dismiss();
                    }
                });
                startAnimation(animation);
            }
        };

        ImageView imageLogo = (ImageView) findViewById(R.id.answer_image);
        imageLogo.setImageResource(isCorrect ? R.drawable.ic_answer_correct : R.drawable.ic_answer_incorrect);

        TextView textTitle = (TextView) findViewById(R.id.answer_title);
        // The title string is formatted with the chosen answer and a localized correct or
        // incorrect word; the icon and text colour follow the same isCorrect flag.
        textTitle.setText(mActivity.getString(R.string.answer_popup_choise_message, choise, isCorrect ? mActivity.getString(R.string.correct) :
                mActivity.getString(R.string.incorrect)));
        textTitle.setTextColor(mActivity.getResources().getColor(isCorrect ? R.color.answer_correct : R.color.answer_incorrect));

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                commonDismissListener.onClick(null);
            }
        });

        final SafariWebArchRenderer webArchRenderer = (SafariWebArchRenderer) findViewById(R.id.web_view);
        webArchRenderer.setSafariWebArchRendererListener(new SafariWebArchRenderer.SafariWebArchRendererListener() {
            @Override
            public boolean onFigureClicked(String baseName, int imagePosition) {
                // Always reports the click as handled, even when no ILinksClickable subclass acts
                // on it.
                openFiguresActivity(content.m_Id, baseName);
                return true;
            }

            @Override
            public void onKeywordClicked(long keywordId) {
                openKeywordsDetailActivity(keywordId);
            }

            @Override
            public void onFinished() {
                findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });

        new roboguice.util.SafeAsyncTask<SafariWebArchStorage>() {
            @Override
            public SafariWebArchStorage call() throws Exception {
                SafariWebArchStorage wArchStorage = null;

                // The rationale is loaded lazily and cached on the content object, so a later
                // show() for the same content skips the query; it is adopted only when exactly one
                // row comes back.
                if (content.mRationale == null) {
                    Cursor cursor = null;
                    try {
                        cursor = QAPlatformApp.getApp().databaseHelper.getReadableDatabase().rawQuery(
                                new QueryBuilder().select(ContentCompositeTable.C_RATIONALE)
                                        .from(ContentCompositeTable.TABLE_NAME)
                                        .where(ContentCompositeTable.C_ID + "=" + content.mId)
                                        .result(), null);
                        if (cursor != null) {
                            List<ContentCompositeTable> res = ContentCompositeTable.initialize(cursor);
                            if (res.size() == 1)
                                content.mRationale = res.get(0).mRationale;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }

                if (content.mRationale != null) {
                    // The stream covers every byte of the rationale array except the last one
                    // before it is parsed.
                    InputStream instream = new ByteArrayInputStream(content.mRationale, 0, content.mRationale.length - 1);
                    if (instream != null) {
                        SafariWebArchParser parser = new SafariWebArchParser(mActivity);
                        wArchStorage = parser.parse(instream);
                    }
                }

                return wArchStorage;
            }

            @Override
            public void onSuccess(SafariWebArchStorage wArchStorage) {
                // The chrome client is attached before rendering so embedded video can go
                // fullscreen; with no parsed archive the root shrinks to wrap its content and the
                // web view is removed from layout.
                if (wArchStorage != null) {
                    initWebChromeClient(webArchRenderer);
                    webArchRenderer.renderSafariWebArchStorage(wArchStorage);
                } else {
                    findViewById(R.id.rootView).getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
                    webArchRenderer.setVisibility(View.GONE);
                }
            }
        }.execute();

        // The fade-in is started before the dialog is shown and plays when the view is first drawn
        // in the dialog window.
        Animation animation = createFadeInAnimation();
        startAnimation(animation);

        // A view can have only one parent, so it is detached from any earlier container before
        // setContentView adds it to the dialog.
        if (getParent() != null)
            ((ViewGroup) (getParent())).removeView(this);
        mOverlayDialog.setContentView(this);
        mOverlayDialog.show();
    }

    private void initWebChromeClient(final SafariWebArchRenderer webArchRenderer) {
        // Both layouts are looked up in the activity, not in this popup, so the activity's layout
        // must provide nonVideoLayout and videoLayout.
        View nonVideoLayout = mActivity.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) mActivity.findViewById(R.id.videoLayout);
        VideoEnabledWebChromeClient webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, null, webArchRenderer);
        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // On entering fullscreen the dialog is hidden so the activity's video layout
                // shows, and the status bar is hidden; on leaving, both come back and the stored
                // client is cleared.
                mCurrentFullscreenVideoEnabledWebChromeClient = fullscreen ? webChromeClient : null;
                StaticHelper.setVisibilityToActivityStatusBar(mActivity, !fullscreen);
                if (fullscreen)
                    mOverlayDialog.hide();
                else
                    mOverlayDialog.show();
            }
        });
        webArchRenderer.setWebChromeClient(webChromeClient);
    }

    private void openFiguresActivity(long questionId, String baseName) {
        // Does nothing unless the concrete subclass implements ILinksClickable; the keyword method
        // below follows the same rule.
        if (this instanceof ILinksClickable) {
            ILinksClickable clickable = (ILinksClickable) this;
            clickable.openFiguresActivity(questionId, baseName);
        }
    }

    private void openKeywordsDetailActivity(long keywordId) {
        if (this instanceof ILinksClickable) {
            ILinksClickable clickable = (ILinksClickable) this;
            clickable.openKeywordsDetailActivity(keywordId);
        }
    }

    private Animation createFadeInAnimation() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    private Animation createFadeOutAnimation() {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }
}

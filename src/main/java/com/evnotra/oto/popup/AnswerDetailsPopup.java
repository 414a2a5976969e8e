/*
 * Adapts the shared answer-details popup to this app. Keyword links do nothing. Figure links start
 * FiguresActivity from the popup's context, passing the content id, the figure base name and a
 * flag to show every figure for that content.
 */
package com.evnotra.oto.popup;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.evnotra.oto.FiguresActivity;
import com.evnotra.qaplatform.interfaces.ILinksClickable;

public class AnswerDetailsPopup extends com.evnotra.qaplatform.popup.AnswerDetailsPopup implements ILinksClickable{

    public AnswerDetailsPopup(Context context) {
        super(context);
    }

    public AnswerDetailsPopup(Context context, AnswerDetailsListener listener) {
        super(context, listener);
    }

    public AnswerDetailsPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openKeywordsDetailActivity(long keywordId) {

    }

    @Override
    public void openFiguresActivity(long contentId, String extraFigureBaseName) {

        Intent intent = new Intent(mContext, FiguresActivity.class);
        intent.putExtra(FiguresActivity.EXTRA_CONTENT_ID, contentId);
        // The show-all flag is set on every call, so the figures screen always gets both a
        // starting figure name and the request to list the whole set.
        intent.putExtra(FiguresActivity.EXTRA_FIGURE_BASE_NAME, extraFigureBaseName
        		);intent.putExtra(FiguresActivity.EXTRA_SHOW_ALL_FOR_CONTENT,true
        		);
        mContext.startActivity(intent);
    }
}

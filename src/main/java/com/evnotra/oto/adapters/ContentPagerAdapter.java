/*
 * Specialises the platform's content pager for this app: figure links open FiguresActivity,
 * purchase product ids come from a string template, and keyword links are ignored. Construction
 * passes the activity, cursor and requery flag straight to the platform base class.
 */
package com.evnotra.oto.adapters;

import android.content.Intent;
import android.database.Cursor;

import com.evnotra.oto.FiguresActivity;
import com.evnotra.oto.R;
import com.evnotra.qaplatform.QAPlatformBaseActivity;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.interfaces.ILinksClickable;

public class ContentPagerAdapter
        extends com.evnotra.qaplatform.adapters.ContentPagerAdapter
        implements ILinksClickable {

    public ContentPagerAdapter(QAPlatformBaseActivity context,
                               Cursor c,
                               boolean autoRequery) {
        super(context, c, autoRequery);
    }

    @Override
    public void openFiguresActivity(long contentId, String baseName) {
        Intent intent = new Intent(mContext, FiguresActivity.class);
        intent.putExtra(FiguresActivity.EXTRA_CONTENT_ID, contentId);
        intent.putExtra(FiguresActivity.EXTRA_FIGURE_BASE_NAME, baseName);
        // The rationale flag is fixed to false for every figure opened from this pager.
        intent.putExtra(FiguresActivity.EXTRA_IN_RATIONALE, false);

        mContext.startActivity(intent);
    }

    @Override
    protected String generatePurchaseProductId(ContentCompositeTable content) {
        // The product id is the template resource formatted with the content's set number.
        return mContext.getResources().getString(R.string.config_product_template,
                                                 content.mSetNum);
    }

    @Override
    public void openKeywordsDetailActivity(long keywordId) {
        return;
    }
}

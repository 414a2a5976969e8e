/*
 * Binds one content row per cursor position into a layout the caller supplies. The row shows the
 * title or HTML snippet, the item number coloured by answer status, and a green or red marker for
 * a correct or incorrect answer. Each view lookup is null-checked, so layouts that lack some of
 * these views still bind. The notes icon is always hidden here.
 */
package com.evnotra.qaplatform.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;

public class VolumeAllListViewCursorAdapter extends ResourceCursorAdapter{

    public VolumeAllListViewCursorAdapter(final Context context, final int layout, final Cursor c, final boolean autoRequery){
        super(context, layout, c, autoRequery);
    }

    /**
     * NewApi lint is suppressed because setBackground is reached only on JELLY_BEAN and later.
     */
    @SuppressLint("NewApi")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(view == null || cursor == null) return;

        // Status is read once and used for both the number colour and the marker background.
        long status = cursor.getLong(cursor.getColumnIndex(ContentCompositeTable.C_STATUS));

        TextView titleTextView = (TextView)view.findViewById(R.id.title);
        if(titleTextView != null){
            // The snippet column is optional: getColumnIndex returns -1 when the query did not
            // select it, and then only the plain title is used.
            int snippetIndex = cursor.getColumnIndex(ContentCompositeTable.C_SNIPPET);
            // If the snippet column exists but is empty, C_TITLE is shown instead.
            if(snippetIndex != -1) {
                String title = cursor.getString(snippetIndex);
                if(!TextUtils.isEmpty(title)) {
                    titleTextView.setText(Html.fromHtml(title));
                }else{
                    titleTextView.setText(cursor.getString(cursor.getColumnIndex(ContentCompositeTable.C_TITLE)));
                }
            }else{
                String title = cursor.getString(cursor.getColumnIndex(ContentCompositeTable.C_TITLE));
                titleTextView.setText(title);
            }
        }

        TextView posTextView = (TextView)view.findViewById(R.id.position);
        if(posTextView != null){
            long position = cursor.getLong(cursor.getColumnIndex(ContentCompositeTable.C_ITEM_NUM));
            posTextView.setText(String.format("%d", position));

            // status: 0 not answered, 1 correct, -1 incorrect
            if(status == ContentCompositeTable.NEVER_TRIED_ANSWER_MARKER){
                // Untried items get black number text and any other status gets white, matching
                // the marker circle set below for correct and incorrect.
                posTextView.setTextColor(Color.BLACK);
            }else{
                posTextView.setTextColor(Color.WHITE);
            }
        }

        View answer = view.findViewById(R.id.answer_marker);
        if(answer != null) {
            if(status == ContentCompositeTable.CORRECT_ANSWER_MARKER){
                answer.setBackgroundResource(R.drawable.brand_green_circle);
            }else if(status == ContentCompositeTable.INCORRECT_ANSWER_MARKER){
                answer.setBackgroundResource(R.drawable.brand_red_circle);
            }else{
                // Older releases lack setBackground, so they clear the marker through
                // setBackgroundDrawable instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    answer.setBackgroundDrawable(null);
                } else {
                    answer.setBackground(null);
                }
            }
        }

        View notesMarker = view.findViewById(R.id.notes_icon);
        if(notesMarker != null){
            // The cursor's notes count is never read, so the icon is hidden on every row,
            // including recycled views.
            notesMarker.setVisibility(View.GONE);
        }
    }
}

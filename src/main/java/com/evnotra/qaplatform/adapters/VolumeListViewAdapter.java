/*
 * Binds each volume row from a cursor into a fixed volume layout whose height the caller chooses,
 * showing title, optional note, item count and a per-volume hero background. For the progress
 * view, each bind starts a background query for that volume's content statuses, counts correct and
 * incorrect answers, and hands the totals to the view. The progress view is tagged with the volume
 * id before the task starts, so a late result for a row that has been rebound is dropped.
 */
package com.evnotra.qaplatform.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.R;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ContentCompositeTable;
import com.evnotra.qaplatform.db.table.VolumeTable;
import com.evnotra.qaplatform.utils.PlatformConfigurator;
import com.evnotra.qaplatform.view.VolumeProgressSimpleView;

import java.util.ArrayList;

import roboguice.util.SafeAsyncTask;

public class VolumeListViewAdapter extends ResourceCursorAdapter {

    /**
     * Height in pixels, written into every row's layout params in bindView.
     */
    private int mCellHeight;

    public VolumeListViewAdapter(Context context, Cursor c, boolean autoRequery, int cellHeight) {
        super(context, R.layout.volume_list_item_layout, c, autoRequery);
        mCellHeight = cellHeight;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(view == null || cursor == null) return;

        AbsListView.LayoutParams params = (AbsListView.LayoutParams) view.getLayoutParams();
        // The cast expects the AbsListView.LayoutParams that a ListView gives its rows.
        params.height = mCellHeight;

        TextView titleTextView = (TextView)view.findViewById(R.id.title);
        if(titleTextView != null){
            String title = cursor.getString(cursor.getColumnIndex(VolumeTable.C_TITLE));
            titleTextView.setText(title);
        }

        TextView noteTextView = (TextView)view.findViewById(R.id.note);
        if(noteTextView != null){
            String note = cursor.getString(cursor.getColumnIndex(VolumeTable.C_NOTE));
            // A null or empty note hides the note view instead of leaving a blank line.
            noteTextView.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
            noteTextView.setText(note);
        }

        TextView countTextView = (TextView)view.findViewById(R.id.count);
        if(countTextView != null){
            int count = cursor.getInt(cursor.getColumnIndex(VolumeTable.C_ITEM_CNT));
            // The item count is passed as the format argument to the count string resource.
            countTextView.setText(mContext.getString(R.string.volume_list_count_title_message_plural, count));
        }

        ImageView heroBkImageView = (ImageView)view.findViewById(R.id.hero_bk);
        if(heroBkImageView != null){
            // The id is read with getInt, widened to long, and narrowed back to int for the
            // configurator lookup.
            long volumeId = cursor.getInt(cursor.getColumnIndex(VolumeTable.C__ID));
            final int resourceId = PlatformConfigurator.getInstance(mContext).getVolumeHeroBackgroundResourceIdById((int) volumeId);
            heroBkImageView.setImageResource(resourceId);
        }

        final VolumeProgressSimpleView volumeProgressView = (VolumeProgressSimpleView)view.findViewById(R.id.answer_progress);
        if(volumeProgressView != null){
            final long volumeId = cursor.getInt(cursor.getColumnIndex(VolumeTable.C__ID));
            // The query runs off the UI thread; onSuccess applies the result on the UI thread,
            // unless the recycled row has since been bound to another volume (the tag).
            volumeProgressView.setTag(volumeId);
            new SafeAsyncTask<ArrayList<ContentCompositeTable>>() {

                @Override
                public ArrayList<ContentCompositeTable> call()
                        throws Exception {
                    SQLiteDatabase db = null;
                    Cursor c = null;
                    try {
                        ArrayList<ContentCompositeTable> result = null;
                        db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
                        // Selects this volume's content, with id also aliased as _id, in ascending
                        // item-number order; the volume id is formatted into the WHERE clause as a
                        // number through %d.
                        c = db.rawQuery(new QueryBuilder().
                                select("id as _id, id, title, status, item_num").
                                from("content").
                                where(String.format("volume_id=%d", volumeId)).
                                orderBy("item_num asc").result(), null);
                        if(c != null) {
                            result = ContentCompositeTable.initialize(c);
                        }
                        return result;
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }finally{
                        // Only the cursor is closed here; the database handle comes from the app's
                        // shared helper and is left open.
                        if(c != null){
                            c.close();
                        }
                    }
                    return null;
                }

                @Override
                public void onSuccess(ArrayList<ContentCompositeTable> contentAll) {
                    // The tag holds a boxed Long and volumeId is boxed for equals, so values are
                    // compared; a mismatch means the view has since been bound to another volume.
                    if(contentAll != null && volumeProgressView.getTag().equals(volumeId)){
                        initVolumeProgressView(volumeProgressView, contentAll);
                    }
                }
            }.execute();
        }
    }

    /**
     * Max is the total content count, and any status other than correct or incorrect counts toward
     * neither. For example, 10 items with 4 correct and 2 incorrect give max 10, correct 4,
     * incorrect 2, leaving 4 untried.
     */
    private void initVolumeProgressView(VolumeProgressSimpleView volumeProgressView, ArrayList<ContentCompositeTable> contentAll){
        volumeProgressView.setMaxNumber(contentAll.size());
        int correctAnswers = 0, incorrectAnswers = 0;
        // status: 1 correct, -1 incorrect
        for (ContentCompositeTable content : contentAll) {
            if(content.mStatus == ContentCompositeTable.CORRECT_ANSWER_MARKER){
                correctAnswers++;
            }

            if(content.mStatus == ContentCompositeTable.INCORRECT_ANSWER_MARKER){
                incorrectAnswers++;
            }
        }

        volumeProgressView.setCorrectNumber(correctAnswers);
        volumeProgressView.setIncorrectNumber(incorrectAnswers);
    }
}

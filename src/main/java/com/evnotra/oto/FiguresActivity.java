/*
 * Opens the platform figure viewer on one question's figures. onCreate reads the question id, the
 * tapped figure's base name and the two filter flags, then a background task queries the images
 * table, writes each stored image to a file under the cache's "figures" folder and records which
 * file matches the tapped figure. On success the file paths go to initViewPagerContentByPaths. The
 * start index is put on this activity's intent inside the task, before the paths are handed over.
 */
package com.evnotra.oto;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.db.QueryBuilder;
import com.evnotra.qaplatform.db.table.ImageTable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.util.ArrayList;

import roboguice.util.SafeAsyncTask;

/**
 * Figures of one question, read from the images table: the question's own figures, or all of its
 * figures when opened from the rationale. They are written to files and shown by the platform's
 * figure viewer, starting at the tapped one.
 */
public class FiguresActivity extends com.evnotra.qaplatform.FiguresActivity {
    public static final String EXTRA_CONTENT_ID = "content_id";
    public static final String EXTRA_FIGURE_BASE_NAME = "figure_base_name";
    public static final String EXTRA_IN_RATIONALE = "in_rationale";
    public static final String EXTRA_SHOW_ALL_FOR_CONTENT = "show_all_for_content";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra the id is -1, which goes into the query as "-1" and selects no rows.
        final long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1);
        final String baseName = getIntent().getStringExtra(EXTRA_FIGURE_BASE_NAME);
        final boolean showAll = getIntent().getBooleanExtra(EXTRA_SHOW_ALL_FOR_CONTENT, false);
        final boolean inRationale = getIntent().getBooleanExtra(EXTRA_IN_RATIONALE, false);
        final File dir = new File(getCacheDir(), "figures");

        new SafeAsyncTask<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() throws Exception {
                ArrayList<String> paths = new ArrayList<String>();
                Cursor cursor = null;
                try {
                    QueryBuilder query = new QueryBuilder().select("*").from(ImageTable.TABLE_NAME)
                            .where(ImageTable.C_CONTENT_ID + "=?");
                    String[] args = {Long.toString(contentId)};
                    // With showAll the in-rationale column is not filtered, so question and
                    // rationale figures come back together.
                    if (!showAll) {
                        query.and(ImageTable.C_IN_RATIONALE + "=?");
                        // The arguments are rebuilt in placeholder order: content id first, then
                        // "1" or "0" for the in-rationale flag.
                        args = new String[] {args[0], inRationale ? "1" : "0"};
                    }
                    cursor = QAPlatformApp.getApp().databaseHelper.getReadableDatabase()
                            .rawQuery(query.orderBy(ImageTable.C_ID).result(), args);
                    int startWith = 0;
                    for (ImageTable image : ImageTable.initialize(cursor)) {
                        // Rows without image bytes are skipped and get no index, so indexes count
                        // only files actually written.
                        if (image.mImage == null) {
                            continue;
                        }
                        if (TextUtils.equals(FilenameUtils.getBaseName(image.mName), baseName)) {
                            // Taken before the add, so it is the index this file will get.
                            // Example: rows A (no bytes), B, C, with C matching: A is skipped, B
                            // becomes 0, C becomes 1, so startWith is 1. If several match, the
                            // last one wins; if none match, the viewer starts at 0.
                            startWith = paths.size();
                        }
                        // Prefixing the row id keeps two images with the same file name from
                        // overwriting each other in the shared folder.
                        File file = new File(dir, image.mId + "_" + FilenameUtils.getName(image.mName));
                        FileUtils.writeByteArrayToFile(file, image.mImage);
                        paths.add(file.getPath());
                    }
                    // Set on the background thread, before onSuccess runs on the UI thread with
                    // the paths.
                    getIntent().putExtra(EXTRA_FIGURE_START_WITH, startWith);
                } finally {
                    if (cursor != null) cursor.close();
                }
                return paths;
            }

            @Override
            public void onSuccess(ArrayList<String> paths) {
                initViewPagerContentByPaths(paths);
            }
        }.execute();
    }
}

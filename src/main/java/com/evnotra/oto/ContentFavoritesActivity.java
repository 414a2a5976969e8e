/*
 * Hooks the platform favorites screen so a tapped favorite starts ContentDetailActivity in
 * favorites mode, with the tapped list position as the page it opens on.
 */
package com.evnotra.oto;

import android.content.Intent;

/**
 * The app's favorites screen: a tapped favorite opens the question viewer over the starred
 * questions at the tapped position.
 */
public class ContentFavoritesActivity extends com.evnotra.qaplatform.ContentFavoritesActivity {

    @Override
    protected void openContentDetailActivity(int startPosition) {
        Intent intent = new Intent(this, ContentDetailActivity.class);
        intent.putExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, ContentDetailActivity.CONTENT_TYPE_FAVORITES);
        intent.putExtra(ContentDetailActivity.EXTRA_CONTENT_START_WITH, startPosition);
        startActivity(intent);
    }
}

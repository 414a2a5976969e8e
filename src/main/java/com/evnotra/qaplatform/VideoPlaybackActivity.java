/*
 * Plays a video from the URL passed in the launching intent under EXTRA_VIDEO_URL, with standard
 * playback controls and a progress indicator that stays up until the player reports it is
 * prepared. The action bar's up arrow is handled the same way as the back key.
 */
package com.evnotra.qaplatform;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlaybackActivity extends QAPlatformBaseActivity  {
    public static final String EXTRA_VIDEO_URL = "video_url";

    private VideoView mInfoVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_playback);
        // A missing extra yields null, which initVideoView passes on to setVideoPath unchanged.
        final String url = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        initActionBar();
        initVideoView(url);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow is routed to onBackPressed so it behaves exactly like the hardware back
            // key instead of navigating to a parent activity.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void initVideoView(final String url) {
        // The spinner is shown before the path is set so it covers the whole buffering period;
        // only the prepared callback below hides it again.
        findViewById(R.id.video_progress).setVisibility(View.VISIBLE);
        mInfoVideoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        mInfoVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                findViewById(R.id.video_progress).setVisibility(View.GONE);
            }
        });
        // Anchoring to the VideoView places the controller bar over the video; the controller has
        // to be attached before playback starts to be available at once.
        mediaController.setAnchorView(mInfoVideoView);
        mInfoVideoView.setMediaController(mediaController);
        mInfoVideoView.setVideoPath(url);
        mInfoVideoView.start();
    }

    private void initActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}

package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.answerButton;
import static com.evnotra.oto.ViewerTestSupport.buySet;
import static com.evnotra.oto.ViewerTestSupport.openVolume;
import static com.evnotra.oto.ViewerTestSupport.page;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.evnotra.qaplatform.adapters.FiguresPagerAdapter;
import com.evnotra.qaplatform.view.TouchImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode gives the decoded images and layout real sizes, which the width and
 * scrolling checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiguresTest {

    /** Taps the link in the page and opens the figures screen the tap starts. */
    private static FiguresActivity tapFigureLink(Activity from, WebView web, String url) throws Exception {
        // A true result means the viewer handled the link itself and started an activity instead
        // of loading the URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(FiguresActivity.class.getName(), started.getComponent().getClassName());
        final FiguresActivity figures = Robolectric.buildActivity(FiguresActivity.class, started).setup().get();
        // The figures screen loads in the background and is ready once its progress indicator is
        // gone.
        waitFor(() -> figures.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
        return figures;
    }

    private static String title(FiguresActivity f) {
        return f.getSupportActionBar().getTitle().toString();
    }

    /**
     * Sends one touch event at the centre of the view with the given down time and event time,
     * then recycles the event.
     */
    private static void touch(View v, long down, long at, int action) {
        MotionEvent e = MotionEvent.obtain(down, at, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    // A question's figure link shows that question's figures from the tapped one; pages zoom.
    @Test
    public void questionFigureLinkOpensItsFiguresAtTappedOne() throws Exception {
        ContentDetailActivity a = openVolume(1, 0);
        // figure_1b is the second of question 1's two figures, so the pager opens at index 1,
        // titled "Figure 2".
        FiguresActivity f = tapFigureLink(a, page(a, "1-1"), "image://figure_1b");
        ViewPager pager = (ViewPager) f.findViewById(R.id.view_pager);
        // The rationale's figure is not among the question's figures.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Figure 2", title(f));
        pager.setCurrentItem(0);
        // Paging updates the title to the current figure.
        assertEquals("Figure 1", title(f));

        TouchImageView image = ((FiguresPagerAdapter) pager.getAdapter()).getImageView(0);
        assertTrue(image.getDrawable() != null && image.getWidth() > 0);
        // Unzoomed, the image cannot scroll sideways, so a swipe turns the pager page.
        assertFalse(image.canScrollHorizontally(1));
        // Two taps 150 ms apart, each lasting 50 ms, fall within the double-tap window.
        long t = SystemClock.uptimeMillis();
        touch(image, t, t, MotionEvent.ACTION_DOWN);
        touch(image, t, t + 50, MotionEvent.ACTION_UP);
        touch(image, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(image, t + 150, t + 200, MotionEvent.ACTION_UP);
        // Double tap zooms in: the figure now pans both ways before the pager turns.
        assertTrue(image.isZoomed());
        assertTrue(image.canScrollHorizontally(1) && image.canScrollHorizontally(-1));
    }

    // The rationale's figure link shows all of the question's figures.
    @Test
    public void rationaleFigureLinkShowsAllFiguresOfTheQuestion() throws Exception {
        ContentDetailActivity a = openVolume(1, 0);
        // Buying set 1 and choosing C opens the result dialog whose web view holds the rationale.
        buySet(a, 1);
        answerButton(a).performClick();
        a.findViewById(R.id.answer_button_c).performClick();
        final WebView rationale = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.web_view);
        waitFor(() -> shadowOf(rationale).getLastLoadDataWithBaseURL() != null);

        // The rationale's link opens all three figures of the question, at the last one, index 2,
        // titled "Figure 3".
        FiguresActivity f = tapFigureLink(a, rationale, "image://figure_1r");
        ViewPager pager = (ViewPager) f.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Figure 3", title(f));
    }
}

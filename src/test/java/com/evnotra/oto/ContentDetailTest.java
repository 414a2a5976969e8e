/*
 * Robolectric tests that drive ContentDetailActivity, the question viewer, through the
 * ViewerTestSupport helpers. openVolume builds the viewer on a volume at a zero-based start
 * position, and page fetches the renderer for a question key such as "1-1". buySet completes a
 * purchase, and queryInt reads the app database so the tests can check what a tap stored. Loading,
 * purchase and answer handling finish after the triggering call returns, so each test polls with
 * waitFor instead of asserting straight after a click.
 */
package com.evnotra.oto;

import static com.evnotra.oto.ViewerTestSupport.answerButton;
import static com.evnotra.oto.ViewerTestSupport.buySet;
import static com.evnotra.oto.ViewerTestSupport.finishLoading;
import static com.evnotra.oto.ViewerTestSupport.openVolume;
import static com.evnotra.oto.ViewerTestSupport.page;
import static com.evnotra.oto.ViewerTestSupport.queryInt;
import static com.evnotra.oto.ViewerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.evnotra.qaplatform.QAPlatformApp;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentDetailTest {

    /**
     * Reads the action bar title, which the tests use as the visible marker of the current
     * question.
     */
    private static String title(ContentDetailActivity a) {
        return a.getSupportActionBar().getTitle().toString();
    }

    // The viewer opens on the tapped question; previous/next move and stop at the ends.
    @Test
    public void opensOnTappedQuestionAndPagesToTheEnds() throws Exception {
        // Position 1 is zero-based, so the viewer opens on the second question of volume 1.
        ContentDetailActivity a = openVolume(1, 1);
        assertEquals("Question 2", title(a));
        assertEquals("5 questions", a.getSupportActionBar().getSubtitle().toString());
        View prev = a.findViewById(R.id.prev_button);
        View next = a.findViewById(R.id.next_button);
        // In the middle of the list both directions are possible, so neither button may be
        // disabled.
        assertTrue(prev.isEnabled() && next.isEnabled());

        prev.performClick();
        // Stepping back to the first question is enough to disable previous; waitFor allows for
        // the page change finishing after the click.
        waitFor(() -> "Question 1".equals(title(a)));
        assertFalse(prev.isEnabled());

        // Four clicks from Question 1 reach Question 5, the last of the five. The title is checked
        // only once, after the final click.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        waitFor(() -> "Question 5".equals(title(a)));
        assertFalse(next.isEnabled());
        assertTrue(prev.isEnabled());

        // The page is the question's web archive with the placeholders filled in.
        String html = shadowOf(page(a, "1-5")).getLastLoadDataWithBaseURL().data;
        // The key "1-5" follows the pattern of "1-1" for the first question of volume 1. The
        // question text must be present, and the purchase script hooks must be injected.
        assertTrue(html.contains("Which drug class is ototoxic"));
        assertTrue(html.contains("window.updatePurchaseStatus") && html.contains("#unpurchased"));
        // No template marker may survive into the loaded HTML.
        assertFalse(html.contains("//JAVASCRIPT") || html.contains("{CSS}") || html.contains("{PRICE}"));
    }

    // Unpurchased until the purchase comes back; then answers are stored and explained.
    @Test
    public void purchaseEnablesAnswersAndPopupShowsRationale() throws Exception {
        // Start position 0 opens the first question, whose page key is "1-1".
        ContentDetailActivity a = openVolume(1, 0);
        SafariWebArchRenderer web = page(a, "1-1");
        // The purchase status is pushed only after the page reports it has loaded. Before any
        // purchase that status is 0.
        finishLoading(web);
        waitFor(() -> "javascript:window.updatePurchaseStatus(0);".equals(shadowOf(web).getLastLoadedUrl()));

        // The purchase is stored as a row for the set's product id with status 4, the same value
        // the page then receives.
        buySet(a, 1);
        assertEquals(1, queryInt("select count(*) from purchases where product_id=? and status=4",
                "com.evnotra.oto.set1"));
        // The page is looked up again after the purchase. It must finish loading again before it
        // reports status 4.
        SafariWebArchRenderer rebuilt = page(a, "1-1");
        finishLoading(rebuilt);
        waitFor(() -> "javascript:window.updatePurchaseStatus(4);".equals(shadowOf(rebuilt).getLastLoadedUrl()));

        // Tapping Answer reveals the choice buttons and turns the button into Hide. A and E are
        // checked as the first and last of the five choices.
        answerButton(a).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.answer_container).getVisibility());
        assertEquals("Hide", answerButton(a).getText().toString());
        for (int id : new int[] {R.id.answer_button_a, R.id.answer_button_e}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }

        // Choosing B opens a result dialog, and its title names the choice and whether it is
        // correct.
        a.findViewById(R.id.answer_button_b).performClick();
        final Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("You chose B, which is correct",
                ((TextView) popup.findViewById(R.id.answer_title)).getText().toString());
        final WebView rationale = (WebView) popup.findViewById(R.id.web_view);
        // Both the rationale HTML and the stored result arrive asynchronously. A correct answer
        // stores status 1 on the content row.
        waitFor(() -> shadowOf(rationale).getLastLoadDataWithBaseURL() != null
                && queryInt("select status from content where id=1") == 1);
        assertTrue(shadowOf(rationale).getLastLoadDataWithBaseURL().data.contains("The malleus, incus and stapes"));
        // The choice buttons are hidden again once an answer has been given.
        assertEquals(View.GONE, a.findViewById(R.id.answer_container).getVisibility());

        // Answer on the answered question shows the popup again.
        popup.dismiss();
        // On an answered question, Answer skips the choices and opens a new dialog with the stored
        // result. assertNotSame proves it is not the dismissed one.
        answerButton(a).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(popup, again);
        assertTrue(again.isShowing());
        assertEquals("You chose B, which is correct",
                ((TextView) again.findViewById(R.id.answer_title)).getText().toString());
    }

    // Error paths: a wrong answer is stored as -1; a question without rationale shows no page.
    @Test
    public void wrongAnswerAndQuestionWithoutRationale() throws Exception {
        // Position 1 is content row id 2. It is bought first so the answer buttons are usable.
        ContentDetailActivity a = openVolume(1, 1);
        buySet(a, 1);
        answerButton(a).performClick();
        // This question has fewer than five choices, so E stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.answer_button_e).getVisibility());
        a.findViewById(R.id.answer_button_a).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("You chose A, which is incorrect",
                ((TextView) popup.findViewById(R.id.answer_title)).getText().toString());
        // A wrong choice is stored as status -1 on the content row.
        waitFor(() -> queryInt("select status from content where id=2") == -1);

        a.findViewById(R.id.next_button).performClick();
        // Waiting for the label to read Answer again ensures the third question's answer state is
        // in place before the next tap.
        waitFor(() -> "Question 3".equals(title(a)) && "Answer".contentEquals(answerButton(a).getText()));
        answerButton(a).performClick();
        // Question 3 has at most three choices, so D is hidden too.
        assertEquals(View.GONE, a.findViewById(R.id.answer_button_d).getVisibility());
        a.findViewById(R.id.answer_button_a).performClick();
        final Dialog noRationale = ShadowDialog.getLatestDialog();
        // The result title still shows when there is no rationale; only the web view is hidden.
        assertSame(View.VISIBLE, noRationale.findViewById(R.id.answer_title).getVisibility());
        waitFor(() -> noRationale.findViewById(R.id.web_view).getVisibility() == View.GONE);
        // Choosing A on question 3 is recorded as correct (status 1), even without a rationale.
        waitFor(() -> queryInt("select status from content where id=3") == 1);
    }

    // An empty query (no favorites yet, or a volume without rows) shows an empty viewer.
    @Test
    public void emptyFavoritesAndMissingVolumeOpenEmpty() throws Exception {
        // Two queries that return no rows: favorites before anything is starred, and volume 99,
        // which has no content.
        Intent[] intents = {
                new Intent().putExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, ContentDetailActivity.CONTENT_TYPE_FAVORITES),
                new Intent().putExtra(ContentDetailActivity.EXTRA_CONTENT_TYPE, ContentDetailActivity.CONTENT_TYPE_ALL)
                        .putExtra(ContentDetailActivity.EXTRA_VOLUME_ID, 99L)};
        for (Intent intent : intents) {
            intent.setClass(RuntimeEnvironment.getApplication(), ContentDetailActivity.class);
            // setup() runs the full create, start and resume sequence, which starts the background
            // load.
            final ContentDetailActivity a = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup().get();
            // The progress indicator goes away once the query has finished, even with zero rows.
            waitFor(() -> a.findViewById(R.id.progress_indicator).getVisibility() == View.GONE);
            assertEquals("0 questions", a.getSupportActionBar().getSubtitle().toString());
        }
    }

    // A question archive with a stylesheet subresource gets the stylesheet written beside its page.
    @Test
    public void stylesheetSubresourceIsWritten() throws Exception {
        // Rewrites the stored question of content row 1 in place before any viewer reads it.
        SQLiteDatabase db = QAPlatformApp.getApp().databaseHelper.getWritableDatabase();
        Cursor c = db.rawQuery("select question from content where id=1", null);
        c.moveToFirst();
        byte[] question = c.getBlob(0);
        c.close();
        // The stored blob carries one byte after the binary property list. It is cut off before
        // parsing, and Arrays.copyOf adds a zero byte back when writing.
        NSDictionary root = (NSDictionary) PropertyListParser.parse(Arrays.copyOf(question, question.length - 1));
        // A stylesheet subresource built from the web archive keys for data, MIME type, encoding
        // and URL.
        NSDictionary css = new NSDictionary();
        css.put("WebResourceData", new NSData("p{color:red}".getBytes()));
        css.put("WebResourceMIMEType", "text/css");
        css.put("WebResourceTextEncodingName", "UTF-8");
        css.put("WebResourceURL", "http://127.0.0.1/otology/quiz.css");
        root.put("WebSubresources", new NSArray(css));
        byte[] archive = BinaryPropertyListWriter.writeToArray(root);
        db.execSQL("update content set question=? where id=1", new Object[]{Arrays.copyOf(archive, archive.length + 1)});

        // Opening the page makes the viewer unpack the archive. The test then searches the whole
        // app data directory for the written file; try-with-resources closes the walk stream.
        page(openVolume(1, 0), "1-1");
        try (Stream<Path> files = Files.walk(Paths.get(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir))) {
            assertTrue(files.anyMatch(f -> f.endsWith("quiz.css")));
        }
    }
}

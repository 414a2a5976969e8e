package com.evnotra.oto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melronex.bendserver.BendStandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=RunApp): starts the backend stand-in on this machine,
 * then the app from its launcher under Robolectric; prints the launcher's visible text and saves a
 * screenshot with the drawer closed to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        BendStandInServer server = new BendStandInServer(8765, "oto-app-key", "oto-app-secret", null);
        server.start();
        try {
            VolumesWithDrawerActivity activity = Robolectric.buildActivity(VolumesWithDrawerActivity.class)
                    .setup().visible().get();
            ListView list = (ListView) activity.findViewById(R.id.list);
            long end = System.currentTimeMillis() + 10000;
            // Polls until every adapter row has a laid-out child view and the list is non-empty.
            // After 10 s the loop just breaks, so the run still prints and draws whatever has
            // loaded instead of failing. The sleep gives background threads time to work, and
            // idling the main looper delivers the results they posted.
            while (list.getChildCount() < list.getCount() || list.getCount() == 0) {
                if (System.currentTimeMillis() > end) break;
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The first launch opens the drawer; close it as a user would, to show the volumes.
            ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
            // Idles so the close is applied before the text is read and the view is drawn.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            System.out.println("---- launcher: visible text ----");
            printText(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // The decor view draws itself onto this ARGB bitmap; the quality of 100 passed below
            // makes no difference to PNG, which is lossless.
            root.draw(new Canvas(bitmap));
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("---- screenshot: " + png.getAbsolutePath() + " ----");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth-first in child order. A view that is not VISIBLE is skipped
     * together with its whole subtree. Every TextView with text is printed on its own line, and
     * buttons count too because they extend TextView.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}

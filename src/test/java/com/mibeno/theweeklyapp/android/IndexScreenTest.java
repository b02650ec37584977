/*
 * Drives the index screen, and a test screen for the information view, under Robolectric. It
 * checks what the grid shows from the served index, the saved index on a later start,
 * pull-to-refresh, and how load failures reach the user. Native graphics mode makes views draw
 * real pixels, which the bitmap comparisons in hasThumb and informationViewTestScreen and the
 * screenshot in start() rely on. Tests wait through idleUntil on grid children, the JobMaster's
 * index job, analytics hits and toasts. pull() builds the refresh gesture from raw touch events,
 * and server.setRefuseAll makes every later request fail.
 */
package com.mibeno.theweeklyapp.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mibeno.theweeklyapp.android.activities.EntryInformationTestActivity;
import com.mibeno.theweeklyapp.android.activities.PDFIndexActivity;
import com.mibeno.theweeklyapp.android.application.FifaApplication;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.views.EntryInformationView;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The index screen. Its start test is also the start command: it writes target/start.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexScreenTest extends AppTestBase {

    @Test
    public void start() throws Exception {
        ActivityController<PDFIndexActivity> launch = Robolectric.buildActivity(PDFIndexActivity.class).setup();
        final GridView grid = grid(launch.get());
        // Cell 0 must show 1422's thumbnail and cell 1 must show 1421's, each compared pixel by
        // pixel with its file in content.
        idleUntil(() -> grid.getChildCount() == 2 && hasThumb(grid.getChildAt(0), "1422")
                && hasThumb(grid.getChildAt(1), "1421"));
        // The app's first request is for the English index.
        assertTrue(server.getRequests().get(0).startsWith("GET /static/en/index.json"));
        // Titles are shown with a trailing " | " separator.
        assertEquals("A summer of books | ", text(grid.getChildAt(0), R.id.issue_title));
        assertEquals("30 May 2014", text(grid.getChildAt(0), R.id.issue_date));
        assertEquals("The harbour wakes up | ", text(grid.getChildAt(1), R.id.issue_title));
        // The screen-view hit for /home carries the language en in its data.
        idleUntil(() -> hasHit(Analytics.STATE, "/home", "en"));
        screenshot(launch.get(), new File("target/start.png"));

        // next start: the saved index is shown although the server refuses to answer
        final FifaApplication app = (FifaApplication) RuntimeEnvironment.getApplication();
        // The index must already be saved in the cache, with its job finished, before the activity
        // is torn down, or the next start has nothing saved to show.
        idleUntil(() -> new File(app.getCacheDir(), "index.json").exists() && JobMaster.getInstance().getIndexJob() == null);
        launch.pause().stop().destroy();
        server.setRefuseAll(true);
        // Calling onCreate again reruns the application's start-up on the same instance, as a new
        // app start would.
        app.onCreate();
        final GridView again = grid(Robolectric.buildActivity(PDFIndexActivity.class).setup().get());
        // Only the saved index can fill these cells, because every request is now refused.
        idleUntil(() -> again.getChildCount() == 2 && hasThumb(again.getChildAt(0), "1422")
                && "The harbour wakes up | ".equals(text(again.getChildAt(1), R.id.issue_title)));
    }

    @Test
    public void refresh() throws Exception {
        PDFIndexActivity activity = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        final GridView grid = grid(activity);
        idleUntil(() -> grid.getChildCount() == 2 && JobMaster.getInstance().getIndexJob() == null);
        File index = new File(content, "en/index.json");
        // replaceFirst takes a regex, so the bracket is escaped. The new entry 1423 is inserted
        // right after the first [ in the file and reuses 1422's thumbnail path.
        FileUtils.writeStringToFile(index, FileUtils.readFileToString(index, "UTF-8").replaceFirst("\\[",
                "[{\"id\": \"1423\", \"title\": \"Autumn\", \"releaseDate\": 1402034400, \"modified\": 1402034400,"
                        + " \"baseURL\": \"http://localhost:8089/static/issues/1423/\", \"issueFile\": \"issue.json\","
                        + " \"thumb\": \"thumbs/1422.png\"},"), "UTF-8");

        pull(activity);
        final PullToRefreshGridView pulled = (PullToRefreshGridView) activity.findViewById(R.id.pdfPreviewContainer);
        // Expects three adapter items, the new issue first, and the refresh indicator stopped.
        idleUntil(() -> grid.getAdapter().getCount() == 3 && "Autumn | ".equals(text(grid.getChildAt(0), R.id.issue_title))
                && !pulled.isRefreshing());
    }

    @Test
    public void errors() throws Exception {
        ActivityController<PDFIndexActivity> launch = Robolectric.buildActivity(PDFIndexActivity.class).setup();
        final PDFIndexActivity activity = launch.get();
        final GridView grid = grid(activity);
        idleUntil(() -> grid.getChildCount() == 2 && JobMaster.getInstance().getIndexJob() == null);
        // Every request fails from here on, both the background update and the user's refresh.
        server.setRefuseAll(true);
        final String failed = activity.getString(R.string.failed_to_load_issues);

        // the update on coming back to the screen fails in the background: a toast
        launch.pause().stop().restart().resume();
        // A background failure shows only a toast and adds no fragment tagged "error".
        idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()) && JobMaster.getInstance().getIndexJob() == null);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("error"));

        // the user's refresh fails: the error dialog
        pull(activity);
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("error") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("error");
        // Unlike the background case, the user's refresh adds a visible dialog fragment holding
        // the same failure text.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(failed, text(dialog.getView(), R.id.error_content));

        // the screen made anew with the dialog open, as the system may do, brings the dialog back
        launch.recreate();
        // The fragment manager restores the tagged dialog in the new activity instance.
        assertNotNull(launch.get().getSupportFragmentManager().findFragmentByTag("error"));
    }

    @Test
    public void informationViewTestScreen() throws Exception {
        Activity activity = Robolectric.buildActivity(EntryInformationTestActivity.class).setup().get();
        EntryInformationView view = (EntryInformationView) activity.findViewById(R.id.issue_preview_info1);
        Bitmap ready = draw(view);

        // One click moves the view to state 1, and its drawing changes with it.
        view.performClick();
        assertEquals(1, view.getState());
        // ready was drawn before the click, so a false sameAs shows that the click changed the
        // pixels.
        assertFalse(ready.sameAs(draw(view)));
    }

    private static GridView grid(Activity activity) {
        return ((PullToRefreshGridView) activity.findViewById(R.id.pdfPreviewContainer)).getRefreshableView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Decodes the thumbnail file from content and compares it pixel by pixel with the cell's
     * bitmap. A drawable that is not a BitmapDrawable counts as no thumbnail.
     */
    private boolean hasThumb(View cell, String id) {
        Drawable d = ((ImageView) cell.findViewById(R.id.issue_preview_image)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap()
                .sameAs(BitmapFactory.decodeFile(new File(content, "thumbs/" + id + ".png").getPath()));
    }

    /**
     * Matches on type, name and the hit data's language. Calling language.equals avoids a
     * NullPointerException when the hit carries no language.
     */
    private static boolean hasHit(String type, String name, String language) {
        for (Analytics.Hit hit : Analytics.getHits()) {
            if (hit.type.equals(type) && hit.name.equals(name) && language.equals(hit.data.get("language"))) {
                return true;
            }
        }
        return false;
    }

    /** Pulls the grid down with the finger, far enough to start a refresh, and lets go. */
    private static void pull(Activity activity) {
        View view = activity.findViewById(R.id.pdfPreviewContainer);
        // Sends five events 10 ms apart: DOWN at y 50, MOVEs at 100, 110 and 700, then UP. The
        // long last move is far enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        float[] ys = {50, 100, 110, 700};
        for (int i = 0; i <= ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Math.min reuses the last y for the UP event, so the finger lifts at y 700, where the
            // last move ended.
            MotionEvent event = MotionEvent.obtain(t, t + 10 * i, action, 100, ys[Math.min(i, ys.length - 1)], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * The view must already be laid out, because createBitmap throws for a zero width or height.
     */
    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        // The stream is closed in finally even when compress throws. Quality 100 has no effect for
        // PNG, which is lossless.
        FileOutputStream out = new FileOutputStream(file);
        try {
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}

/*
 * Checks reading issue 1421 in the viewer, the article detail and the gallery activities under
 * Robolectric, after download() has fetched the whole issue. It covers page navigation, links,
 * favourites, sharing, and fetching files that were deleted again. Most checks read what the views
 * drew or started: shownPage records the page view's drawText calls, markedDot the indicator's
 * circles, imagePath the file a bitmap came from, and the shadows' getNextStartedActivity the
 * intents. The detail and viewer activities are built separately, so the detail's result is handed
 * to the viewer by hand with receiveResult. A missing file is set up by deleting it through
 * JobMaster and rechecking the model's download state before a screen opens.
 */
package com.mibeno.theweeklyapp.android;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ShareActionProvider;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibeno.theweeklyapp.android.activities.PDFDetailActivity;
import com.mibeno.theweeklyapp.android.activities.PDFGalleryActivity;
import com.mibeno.theweeklyapp.android.activities.PDFViewerActivity;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.fragments.PDFViewerFragment;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Media;
import com.mibeno.theweeklyapp.android.radaepdf.PagePDFView;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading an issue: the viewer, the article detail and the image gallery. */
public class ReaderTest extends AppTestBase {

    @Test
    public void readIssue() throws Exception {
        IndexEntry entry = download("1421");
        // Deleting page 4 and rechecking its state makes the viewer treat that page as not
        // downloaded.
        JobMaster.getInstance().deleteFileWithPath(entry.getIssue().getPage(4).getPdfFilePath());
        entry.getIssue().getPage(4).checkDownloadStateIfNecessary(true);
        // The extras open issue 1421 at page 2.
        ActivityController<PDFViewerActivity> launch = Robolectric.buildActivity(PDFViewerActivity.class,
                new Intent().putExtra("issueID", "1421").putExtra("page", 2)).setup();
        final PDFViewerActivity viewer = launch.get();
        // The sections menu item appearing marks the viewer as ready.
        idleUntil(() -> viewer.findViewById(R.id.menu_sections) != null);
        assertEquals("2", shownPage(viewer));
        assertEquals("Issue 21/2014 | ", text(viewer, R.id.issueName));
        assertEquals("23 May 2014", text(viewer, R.id.issueDate));

        // the page strip: thumbnails, the shown page marked, a tap goes to that page
        clickMenu(viewer, R.id.menu_coverflow);
        // The HListView's first child holds one cell per page, four for this issue, so cell index
        // 2 is page 3.
        ViewGroup strip = (ViewGroup) find(viewer.getWindow().getDecorView(), HListView.class).getChildAt(0);
        assertEquals(4, strip.getChildCount());
        ImageView thumb = (ImageView) strip.getChildAt(2).findViewById(R.id.page_preview_image);
        assertTrue(imagePath(thumb).endsWith("issues/1421/pages/3.png"));
        // The marker is on cell 1, which is page 2, the page being shown.
        assertEquals(View.VISIBLE, strip.getChildAt(1).findViewById(R.id.page_indicator).getVisibility());
        thumb.performClick();
        assertEquals("3", shownPage(viewer));
        // Back returns to the page shown before the thumbnail tap.
        back(viewer);
        assertEquals("2", shownPage(viewer));

        // a page not downloaded yet: its number on the loading view until the job has fetched it
        strip.getChildAt(3).findViewById(R.id.page_preview_image).performClick();
        final View loading = viewer.findViewById(R.id.pdf_page_loading_view1);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals("4", text(loading, R.id.pageNumber));
        // The loading view hides once the job has fetched page 4.
        idleUntil(() -> loading.getVisibility() == View.GONE);
        assertEquals("4", shownPage(viewer));
        // also when the user leaves the app while it comes and returns after
        JobMaster.getInstance().deleteFileWithPath(entry.getIssue().getPage(3).getPdfFilePath());
        entry.getIssue().getPage(3).checkDownloadStateIfNecessary(true);
        // The 500 ms delay keeps page 3's fetch running while the activity is paused and stopped.
        server.setDelayMillis(500);
        strip.getChildAt(2).findViewById(R.id.page_preview_image).performClick();
        assertEquals(View.VISIBLE, loading.getVisibility());
        launch.pause().stop();
        idleUntil(() -> JobMaster.getInstance().getIssueJob(entry) == null);
        launch.restart().resume();
        // The job ended while the activity was stopped, so on resume the page shows directly,
        // without the loading view.
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals("3", shownPage(viewer));
        // The delay is reset so that later requests are not slowed.
        server.setDelayMillis(0);

        // link frames on the cover: a page link, back, then an article link
        strip.getChildAt(0).findViewById(R.id.page_preview_image).performClick();
        PDFViewerFragment pdf = (PDFViewerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerTop);
        // This point on the cover holds a link to page 3. The article link sits at (400, 700), the
        // point tapArticleOnCover uses.
        pdf.onPDFClick(100, 650, 0);
        assertEquals("3", shownPage(viewer));
        // Back from page 3 returns to the cover, which tapArticleOnCover asserts.
        back(viewer);
        Intent article = tapArticleOnCover(viewer);
        assertEquals(PDFDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("101", article.getStringExtra("articleID"));

        // links: the quiz contact form, an allowed host in the browser, any other host ignored
        pdf.onURLClicked("app://contact_quiz");
        // The quiz form opens as a dialog fragment, and its title names the issue and its date.
        idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("contact_quiz") != null);
        assertEquals("Your answer to the quiz of Issue 21/2014 (23 May 2014)*", text(((DialogFragment) viewer
                .getSupportFragmentManager().findFragmentByTag("contact_quiz")).getView(), R.id.message_title));
        pdf.onURLClicked("http://www.mibeno.com/news");
        // getNextStartedActivity takes the browser intent off the queue, so the later null shows
        // that the example.org link started nothing.
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.mibeno.com/news", browser.getDataString());
        pdf.onURLClicked("http://example.org/news");
        assertNull(shadowOf(viewer).getNextStartedActivity());

        // the menu: favourite of the article on the shown page (none on the cover), sections, share the issue
        clickMenu(viewer, R.id.menu_favorite);
        // On the cover, the favourite tap leaves the plain icon.
        assertEquals(R.drawable.icon_favorite, favoriteIcon(viewer));
        clickMenu(viewer, R.id.menu_sections);
        // The Society section leads to page 2.
        choosePopupItem("Society");
        assertEquals("2", shownPage(viewer));
        clickMenu(viewer, R.id.menu_favorite);
        // Article 101 is on page 2, so the second favourite tap marks it and switches the icon to
        // the full one.
        assertTrue(entry.getIssue().getArticle("101").isFavorite());
        assertEquals(R.drawable.icon_favorite_full, favoriteIcon(viewer));
        // The share text joins the issue name and date with a space.
        assertEquals("Issue 21/2014 23 May 2014", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void articleDetail() throws Exception {
        download("1421");
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class,
                new Intent().putExtra("issueID", "1421")).setup().get();
        Intent open = tapArticleOnCover(viewer);
        PDFDetailActivity detail = openDetail(open);
        WebView web = (WebView) detail.findViewById(R.id.detailWebView);
        // The article is loaded with the issue folder's file URI plus a trailing slash as its base
        // URL, so relative paths in the article resolve inside that folder.
        assertEquals(Uri.fromFile(JobMaster.getInstance().getExistingFile("issues/1421")) + "/",
                shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("A harbour town wakes up"));

        // a swipe from right to left shows the next article, the other way the previous one
        swipe(web, 300, 20);
        // 300 to 20 moves right to left and loads the next article.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Books for everyone"));
        swipe(web, 20, 300);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("A harbour town wakes up"));

        // favourite, saved in the index; share
        clickMenu(detail, R.id.menu_favorite);
        // The favourite state is polled until saved, and after the second tap until cleared.
        idleUntil(() -> savedFavorite("1421", "101"));
        clickMenu(detail, R.id.menu_favorite);
        idleUntil(() -> !savedFavorite("1421", "101"));
        assertEquals("A harbour town wakes up", sharedIntent().getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with the article title followed by the share link for issue 1421, article
        // 101.
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).endsWith(" A harbour town wakes up http://localhost:8089/share/1421/101"));

        // the page's script: the gallery, then back to the viewer at a page
        Object js = shadowOf(web).getJavascriptInterface("AndroidApi");
        // showImageGallery(1) starts the gallery on article 101 at image index 1.
        call(js, "showImageGallery", 1);
        Intent gallery = shadowOf(detail).getNextStartedActivity();
        assertEquals(PDFGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("101", gallery.getStringExtra("articleID"));
        assertEquals(1, gallery.getIntExtra("imageIndex", 0));
        call(js, "goToPage", 4);
        // goToPage finishes the detail screen. Its result code and intent are then delivered to
        // the viewer, which moves to page 4.
        assertTrue(detail.isFinishing());
        shadowOf(viewer).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("4", shownPage(viewer));

        // the sections popup goes back to the viewer at the section's page
        back(viewer);
        open = tapArticleOnCover(viewer);
        detail = openDetail(open);
        clickMenu(detail, R.id.menu_sections);
        // The Culture section finishes the detail screen, and its result takes the viewer to page
        // 3.
        choosePopupItem("Culture");
        assertTrue(detail.isFinishing());
        shadowOf(viewer).receiveResult(open, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals("3", shownPage(viewer));
    }

    @Test
    public void gallery() throws Exception {
        download("1421");
        final PDFGalleryActivity gallery = Robolectric.buildActivity(PDFGalleryActivity.class, new Intent()
                .putExtra("issueID", "1421").putExtra("articleID", "101").putExtra("imageIndex", 0)).setup().get();
        // A nonzero indicator width means layout has run before markedDot draws the indicator.
        idleUntil(() -> gallery.findViewById(R.id.gallery_page_indicator).getWidth() > 0);
        ImageView image = (ImageView) gallery.findViewById(R.id.gallery_image);
        assertTrue(imagePath(image).endsWith("issues/1421/media/a101-1.png"));
        assertEquals("The harbour at dawn", text(gallery, R.id.gallery_caption));
        // The first image marks dot 0.
        assertEquals(0, markedDot(gallery.findViewById(R.id.gallery_page_indicator)));

        // A right-to-left swipe moves to the second image and marks dot 1.
        swipe(image, 300, 20);
        assertTrue(imagePath(image).endsWith("issues/1421/media/a101-2.png"));
        assertEquals("Boats leaving the bay", text(gallery, R.id.gallery_caption));
        assertEquals(1, markedDot(gallery.findViewById(R.id.gallery_page_indicator)));

        // share: the image is stored in the media store and its address sent
        Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        shadowOf(gallery.getContentResolver()).registerOutputStream(stored, sent);
        gallery.findViewById(R.id.gallery_share).performClick();
        Intent share = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        assertEquals(stored, share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Bytes in the stream show that the image itself was written, not just a URI sent.
        assertTrue(sent.size() > 0);
    }

    @Test
    public void galleryAndArticleWhileTheirImageIsMissing() throws Exception {
        final IndexEntry entry = download("1421");
        final JobMaster jobs = JobMaster.getInstance();
        Intent article = new Intent().putExtra("issueID", "1421").putExtra("articleID", "101").putExtra("imageIndex", 0);
        // With the image missing and every request refused, the gallery's fetch fails.
        removeImage(entry);
        server.setRefuseAll(true);
        ActivityController<PDFGalleryActivity> gallery = Robolectric.buildActivity(PDFGalleryActivity.class, article).setup();
        // Waits for the failed fetch job to end before checking the share button.
        idleUntil(() -> jobs.getIssueJob(entry) == null);
        // nothing to share without the image
        gallery.get().findViewById(R.id.gallery_share).performClick();
        assertNull(shadowOf(gallery.get()).getNextStartedActivity());
        // turned, the gallery fetches the image again and shows it
        server.setRefuseAll(false);
        // recreate builds a new activity instance, as on rotation. The new gallery starts another
        // fetch, which now succeeds.
        gallery.recreate();
        final ImageView image = (ImageView) gallery.get().findViewById(R.id.gallery_image);
        idleUntil(() -> image.getDrawable() != null && jobs.getIssueJob(entry) == null);
        assertTrue(imagePath(image).endsWith("issues/1421/media/a101-1.png"));

        // screens closed before the image comes leave it alone
        removeImage(entry);
        server.setRefuseAll(true);
        ActivityController<PDFDetailActivity> closedArticle = Robolectric.buildActivity(PDFDetailActivity.class, article).setup();
        ActivityController<PDFGalleryActivity> closedGallery = Robolectric.buildActivity(PDFGalleryActivity.class, article).setup();
        idleUntil(() -> jobs.getIssueJob(entry) == null);
        WebView web = (WebView) closedArticle.get().findViewById(R.id.detailWebView);
        // Keeps the exact object last loaded, so assertSame below can show that nothing was loaded
        // after destroy.
        Object body = shadowOf(web).getLastLoadDataWithBaseURL();
        ImageView closedImage = (ImageView) closedGallery.get().findViewById(R.id.gallery_image);
        closedArticle.pause().stop().destroy();
        closedGallery.pause().stop().destroy();
        server.setRefuseAll(false);
        // The fetch runs only after both screens are destroyed.
        jobs.startIssueDownloadIfNecessary(entry);
        idleUntil(() -> entry.isFullyDownloaded() && jobs.getIssueJob(entry) == null);
        // The same object means the destroyed article never reloaded, and the null drawable means
        // the destroyed gallery never set the image.
        assertSame(body, shadowOf(web).getLastLoadDataWithBaseURL());
        assertNull(closedImage.getDrawable());
    }

    /** Deletes the first image of article 101, as if it had not been downloaded yet. */
    private static void removeImage(IndexEntry entry) {
        // The first media of article 101 is image a101-1, the one the gallery shows at index 0.
        Media media = entry.getIssue().getArticle("101").getMedias().get(0);
        JobMaster.getInstance().deleteFileWithPath(media.getFilePath());
        media.checkDownloadStateIfNecessary(true);
    }

    /** Loads the index and downloads the whole issue from the stand-in server. */
    private static IndexEntry download(final String id) throws Exception {
        // Waits for the job to be unregistered as well as for the entry to be complete, so no job
        // is still running when a test opens a screen.
        final JobMaster jobs = JobMaster.getInstance();
        jobs.loadAndStartIndexUpdate(false);
        idleUntil(() -> jobs.getIndex().getEntry(id) != null);
        final IndexEntry entry = jobs.getIndex().getEntry(id);
        jobs.startIssueDownloadIfNecessary(entry);
        idleUntil(() -> entry.isFullyDownloaded() && jobs.getIssueJob(entry) == null);
        return entry;
    }

    private static int favoriteIcon(Activity activity) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which compares
        // directly with R.drawable ids.
        return shadowOf(((ActionMenuItemView) activity.findViewById(R.id.menu_favorite)).getItemData().getIcon())
                .getCreatedFromResId();
    }

    /** Taps the article link frame on the cover; returns the intent that opens the article. */
    private static Intent tapArticleOnCover(PDFViewerActivity viewer) {
        // The cover must be shown, because the tap point is the cover's article frame.
        assertEquals("1", shownPage(viewer));
        ((PDFViewerFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.fragmentContainerTop))
                .onPDFClick(400, 700, 0);
        // Takes the started intent off the queue, or returns null when the tap started nothing.
        return shadowOf(viewer).getNextStartedActivity();
    }

    private static PDFDetailActivity openDetail(Intent intent) throws Exception {
        final PDFDetailActivity detail = Robolectric.buildActivity(PDFDetailActivity.class, intent).setup().get();
        // The sections menu item appearing marks the detail screen as ready.
        idleUntil(() -> detail.findViewById(R.id.menu_sections) != null);
        return detail;
    }

    /** The text the page view draws (the stand-in renderer draws the page number). */
    private static String shownPage(PDFViewerActivity viewer) {
        // Draws the page view into a canvas that records each drawText call and joins the strings.
        // The 10x10 bitmap only gives the canvas a target, and nothing else that is drawn is kept.
        final StringBuilder text = new StringBuilder();
        find(viewer.getWindow().getDecorView(), PagePDFView.class).draw(new Canvas(Bitmap.createBitmap(10, 10,
                Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
            }
        });
        return text.toString();
    }

    /** The index of the dot the page indicator marks (drawn white). */
    private static int markedDot(View indicator) {
        // Records the paint colour of each drawCircle call in drawing order. With two dots, white
        // second returns 1, and no white dot returns -1.
        final List<Integer> colors = new ArrayList<Integer>();
        indicator.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        assertEquals(2, colors.size());
        return colors.indexOf(Color.WHITE);
    }

    private static String imagePath(ImageView image) {
        // Throws a ClassCastException when the drawable is not a BitmapDrawable, and a
        // NullPointerException when there is none.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromPath();
    }

    /** The intent the share button of the action bar sends (kept by the support library's chooser model). */
    private static Intent sharedIntent() throws Exception {
        // Looks up the support chooser model's static get(Context, String) by reflection for the
        // default share history file, then calls getIntent on the model it returns. setAccessible
        // lifts the access checks on both calls.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class,
                String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, RuntimeEnvironment.getApplication(), ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(model);
    }

    /** Calls a method of the page's script bridge, as the page's script does. */
    private static void call(Object bridge, String method, int argument) throws Exception {
        // getMethod finds only public methods, here ones taking a single int.
        Method m = bridge.getClass().getMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(bridge, argument);
    }

    /** Picks the item with that title in the popup menu just shown. */
    private static void choosePopupItem(String title) {
        // Finds the first ListView in the latest popup window's content and clicks the item whose
        // title matches. If no item matches, it fails with an AssertionError that names the title.
        ListView list = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /** A quick horizontal fling over the view. */
    private static void swipe(View view, float fromX, float toX) {
        // Sends three events 20 ms apart, all at y 100: down at fromX, a move halfway, and up at
        // toX. For 300 to 20, the move is at x 160.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    /**
     * Reads a TextView's text by id, searching the activity's window.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView's text by id, searching under parent.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the menu item in the action bar. */
    private static void clickMenu(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so this fails for an item that
        // has no handler.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Presses and releases the back key. */
    private static void back(Activity activity) {
        // Sends both halves of the key press, since only the pair makes a complete back press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Searches depth first, each parent before its children, and returns the first view of that
     * type in child order, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

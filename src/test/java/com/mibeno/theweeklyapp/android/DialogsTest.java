/*
 * Exercises each menu dialog of PDFIndexActivity against the server that AppTestBase starts. open
 * clicks a menu item, runs pending fragment transactions and returns the fragment tagged menu.
 * download waits for the index job to end, starts the issue download and waits for that job too.
 * Asynchronous results are awaited with idleUntil, and analytics hits are matched by type, name
 * and one data entry through hit. The contact tests cover field checks, reset, a sent form, a
 * refused form and a dialog closed while it is sending.
 */
package com.mibeno.theweeklyapp.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mibeno.theweeklyapp.android.activities.PDFDetailActivity;
import com.mibeno.theweeklyapp.android.activities.PDFIndexActivity;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.IndexEntry;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dialogs of the index screen's menu: settings, contact, favourites, about and how-to. */
public class DialogsTest extends AppTestBase {

    @Test
    public void settings() throws Exception {
        // issue 1422 is recent, 1421 is older than the limit; both are downloaded
        String now = "" + System.currentTimeMillis() / 1000;
        // The index timestamp 1401429600 is replaced by the current time in seconds in both the
        // English and the German index, so both languages list the same dates.
        for (String lang : new String[] {"en", "de"}) {
            File index = new File(content, lang + "/index.json");
            FileUtils.writeStringToFile(index, FileUtils.readFileToString(index, "UTF-8").replace("1401429600", now), "UTF-8");
        }
        ActivityController<PDFIndexActivity> launch = Robolectric.buildActivity(PDFIndexActivity.class).setup();
        final PDFIndexActivity activity = launch.get();
        download("1421");
        download("1422");

        DialogFragment dialog = open(activity, R.id.menu_settings);
        // Language buttons are found by their view tag, so each tag must equal its language code.
        dialog.getView().findViewWithTag("de").performClick();
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_locale", null));
        assertEquals("de", Locale.getDefault().getLanguage());
        assertTrue(hit(Analytics.ACTION, "switchLanguage", "languageTo", "de"));
        // Waits for the dialog to close and for the second cell to show the German title, which
        // appears only after the German index has been fetched.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("menu") == null
                && "Der Hafen erwacht | ".equals(title(activity, 1)));
        assertTrue(server.getRequests().stream().anyMatch(r -> r.startsWith("GET /static/de/index.json")));
        assertEquals("Ein Sommer der Bücher | ", title(activity, 0));
        // the app's own texts follow the language
        assertEquals("Einstellungen", shadowOf(activity).getOptionsMenu().findItem(R.id.menu_settings).getTitle()
                .toString());

        // the box is stored; the next start of the index screen deletes the old issue and keeps the recent one
        dialog = open(activity, R.id.menu_settings);
        // The dialog already uses the German resources.
        assertEquals("Einstellungen", text(dialog.getView(), R.id.dialog_title));
        dialog.getView().findViewById(R.id.delete_issues).performClick();
        dialog.getView().findViewById(R.id.dialog_close).performClick();
        // On close, the checkbox is stored under deleteIssues in the Main preferences.
        assertTrue(activity.getSharedPreferences("Main", Context.MODE_PRIVATE).getBoolean("deleteIssues", false));
        launch.pause().stop().destroy();
        // A new activity instance reads that preference when it starts; its menu stays German
        // because the locale persists.
        PDFIndexActivity restarted = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        assertEquals("Favoriten", shadowOf(restarted).getOptionsMenu().findItem(R.id.menu_favorites).getTitle()
                .toString());
        final JobMaster jobMaster = JobMaster.getInstance();
        // Waits until the old issue's files are gone and the reloaded index contains entry 1421
        // again.
        idleUntil(() -> jobMaster.getExistingFile("issues/1421") == null && jobMaster.getIndex().getEntry("1421") != null);
        // The entry stays in the index while its issue is null.
        assertNull(jobMaster.getIndex().getEntry("1421").getIssue());
        assertNotNull(jobMaster.getExistingFile("issues/1422"));
        assertTrue(jobMaster.getIndex().getEntry("1422").isFullyDownloaded());
    }

    @Test
    public void contact() throws Exception {
        PDFIndexActivity activity = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        final DialogFragment dialog = open(activity, R.id.menu_contact);
        View v = dialog.getView();

        // each field checks itself when it is left: empty name, malformed email, second email differing
        leave(v, R.id.contact_firstname, "", R.id.contact_lastname);
        // leave focuses a field, sets its text and moves focus on, which triggers that field's
        // check. The last name passes, the first email is rejected, and the second email, though
        // well formed, differs from the first.
        leave(v, R.id.contact_lastname, "Muster", R.id.contact_email1);
        leave(v, R.id.contact_email1, "anna@example", R.id.contact_email2);
        leave(v, R.id.contact_email2, "anna@example.com", R.id.contact_message);
        assertEquals(View.VISIBLE, v.findViewById(R.id.contact_warning_firstname).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.contact_warning_lastname).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.contact_warning_email1).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.contact_warning_email2).getVisibility());
        // With warnings present, submitting shows the general warning; the count of one feedback
        // below confirms nothing was sent here.
        v.findViewById(R.id.dialog_submit).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.contact_warning).getVisibility());

        // Reset empties all five fields, which is checked by joining them into one string.
        v.findViewById(R.id.dialog_reset).performClick();
        assertEquals("", text(v, R.id.contact_firstname) + text(v, R.id.contact_lastname) + text(v, R.id.contact_email1)
                + text(v, R.id.contact_email2) + text(v, R.id.contact_message));

        fill(v);
        v.findViewById(R.id.dialog_submit).performClick();
        // Waits until the server holds the post and the dialog fragment has been removed after
        // success.
        idleUntil(() -> !server.getFeedbacks().isEmpty() && !dialog.isAdded());
        // only the valid form was sent; the server keeps a post only when its secret matches the fields
        assertEquals(1, server.getFeedbacks().size());
        JsonObject feedback = server.getFeedbacks().get(0);
        assertEquals("Anna", feedback.get("firstname").getAsString());
        assertEquals("Muster", feedback.get("lastname").getAsString());
        assertEquals("anna@example.com", feedback.get("email").getAsString());
        assertEquals("Hello\nthere", feedback.get("message").getAsString());
        // Kept so it can be compared after the second send.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.contact_form_thanks), shadowOf(alert).getMessage().toString());

        // closed while the form is being sent: the answer finds no dialog and shows nothing
        DialogFragment closed = open(activity, R.id.menu_contact);
        fill(closed.getView());
        closed.getView().findViewById(R.id.dialog_submit).performClick();
        // Closing right after submitting removes the dialog before the reply arrives.
        closed.getView().findViewById(R.id.dialog_close).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        idleUntil(() -> server.getFeedbacks().size() == 2);
        // Lets the send task finish and post its result, so an unchanged latest alert shows that
        // the reply was dropped.
        idleUntilTasksEnd();
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void contactRefused() throws Exception {
        final PDFIndexActivity activity = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        DialogFragment dialog = open(activity, R.id.menu_contact);
        // Set after the dialog opens and before submitting; from here the server refuses every
        // post.
        server.setRefuseAll(true);
        fill(dialog.getView());
        dialog.getView().findViewById(R.id.dialog_submit).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.contact_form_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After a refusal, the dialog stays open and keeps its inputs.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("anna@example.com", text(dialog.getView(), R.id.contact_email2));
        assertTrue(server.getFeedbacks().isEmpty());
    }

    @Test
    public void favourites() throws Exception {
        final PDFIndexActivity activity = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        DialogFragment dialog = open(activity, R.id.menu_favorites);
        final View empty = dialog.getView().findViewById(R.id.noFavoritesMessage);
        // With no favourites, the empty message appears once the list has been read in the
        // background.
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        dialog.getView().findViewById(R.id.dialog_close).performClick();

        // the second download's save holds the first favourite, the one the trash button removes below
        download("1422").getIssue().getArticle("201").setFavorite(true);
        download("1421").getIssue().getArticle("102").setFavorite(true);
        // closed before its list has been read: the late list is dropped
        open(activity, R.id.menu_favorites).getView().findViewById(R.id.dialog_close).performClick();
        // Runs the removal now and lets the list loader finish, so its late result finds no
        // dialog.
        activity.getSupportFragmentManager().executePendingTransactions();
        idleUntilTasksEnd();
        dialog = open(activity, R.id.menu_favorites);
        final ListView list = (ListView) dialog.getView().findViewById(R.id.favorite_list);
        // Rows come in order 1422 then 1421, and each row names the article and its issue.
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("A harbour town wakes up", text(list.getChildAt(0), R.id.favorites_article_name));
        assertEquals("Issue 22/2014", text(list.getChildAt(0), R.id.favorites_issue_name));
        assertEquals("Books for everyone", text(list.getChildAt(1), R.id.favorites_article_name));
        assertEquals("Issue 21/2014", text(list.getChildAt(1), R.id.favorites_issue_name));
        idleUntil(() -> hit(Analytics.STATE, "/menu/favorites", "language", "en"));

        // the trash button removes the favourite and saves the index
        idleUntil(() -> savedFavorite("1422", "201"));
        list.getChildAt(0).findViewById(R.id.btn_trash).performClick();
        idleUntil(() -> list.getChildCount() == 1 && !savedFavorite("1422", "201"));
        // The other favourite stays saved and becomes the only row.
        assertTrue(savedFavorite("1421", "102"));
        assertEquals("Issue 21/2014", text(list.getChildAt(0), R.id.favorites_issue_name));

        // Clicking the row opens the detail screen for that article and issue and dismisses the
        // dialog.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PDFDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("102", started.getStringExtra(PDFDetailActivity.EXTRA_ARTICLE_ID));
        assertEquals("1421", started.getStringExtra(PDFDetailActivity.EXTRA_ISSUE_ID));
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    @Test
    public void about() throws Exception {
        PDFIndexActivity activity = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        DialogFragment dialog = open(activity, R.id.menu_about);
        WebView web = (WebView) dialog.getView().findViewById(R.id.about_content);
        assertEquals("file:///android_asset/about_en.html", shadowOf(web).getLastLoadedUrl());
        // Opening the asset checks that the file the web view loads actually exists.
        activity.getAssets().open("about_en.html").close();
    }

    @Test
    public void howto() throws Exception {
        final PDFIndexActivity activity = Robolectric.buildActivity(PDFIndexActivity.class).setup().get();
        DialogFragment dialog = open(activity, R.id.menu_howto);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(activity.getString(R.string.how_to_title), text(dialog.getView(), R.id.dialog_title));
        dialog.getView().findViewById(R.id.dialog_close).performClick();
        // Closing removes the fragment tagged menu, which may need a looper pass.
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("menu") == null);
    }

    /** Chooses the menu item and returns the dialog it opened. */
    private static DialogFragment open(PDFIndexActivity activity, int menuItem) throws Exception {
        shadowOf(activity).clickMenuItem(menuItem);
        // The menu click only schedules the dialog's transaction; executing pending transactions
        // lets findFragmentByTag see it.
        activity.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    /** Downloads the issue of the entry completely, once the index has loaded. */
    private static IndexEntry download(final String id) throws Exception {
        final JobMaster jobMaster = JobMaster.getInstance();
        // Waits for the entry to exist and the index job to be gone, so the download starts from a
        // loaded index.
        idleUntil(() -> jobMaster.getIndex().getEntry(id) != null && jobMaster.getIndexJob() == null);
        final IndexEntry entry = jobMaster.getIndex().getEntry(id);
        jobMaster.startIssueDownloadIfNecessary(entry);
        // The issue job must also have ended, or its last writes could overlap the caller's next
        // step.
        idleUntil(() -> entry.isFullyDownloaded() && jobMaster.getIssueJob(entry) == null);
        return entry;
    }

    private static void leave(View dialog, int field, String value, int next) {
        EditText edit = (EditText) dialog.findViewById(field);
        edit.requestFocus();
        edit.setText(value);
        // Moving focus to next is what makes the field just left run its check.
        dialog.findViewById(next).requestFocus();
    }

    private static void fill(View dialog) {
        ((EditText) dialog.findViewById(R.id.contact_firstname)).setText("Anna");
        ((EditText) dialog.findViewById(R.id.contact_lastname)).setText("Muster");
        ((EditText) dialog.findViewById(R.id.contact_email1)).setText("anna@example.com");
        ((EditText) dialog.findViewById(R.id.contact_email2)).setText("anna@example.com");
        ((EditText) dialog.findViewById(R.id.contact_message)).setText("Hello\nthere");
    }

    private static String title(Activity activity, int cell) {
        GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.pdfPreviewContainer)).getRefreshableView();
        // Returns null when the grid has no more than cell children, as before the index has
        // loaded, so an idleUntil condition keeps polling.
        return grid.getChildCount() > cell ? text(grid.getChildAt(cell), R.id.issue_title) : null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static boolean hit(String type, String name, String key, String value) {
        for (Analytics.Hit hit : Analytics.getHits()) {
            // Calling equals on the expected value means a hit without the key gives false instead
            // of throwing.
            if (hit.type.equals(type) && hit.name.equals(name) && value.equals(hit.data.get(key))) {
                return true;
            }
        }
        return false;
    }
}

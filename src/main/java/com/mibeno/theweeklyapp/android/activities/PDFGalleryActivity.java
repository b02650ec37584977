/*
 * Shows a full-screen gallery of one article's images, starting at an image index given in the
 * intent, with the action bar hidden. The article is resolved from the intent's issue and article
 * ids against JobMaster's index and passed to the gallery fragment with the start index. While
 * issue resources or article media are missing, the activity listens to the article and its entry
 * and refreshes on each model change. A new intent replaces the article in place.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.fragments.PDFGalleryFragment;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.ModelObject;

public class PDFGalleryActivity extends ActionBarActivity implements ModelObject.ChangeListener {

    public static final String EXTRA_ISSUE_ID = "issueID";
    public static final String EXTRA_ARTICLE_ID = "articleID";
    public static final String EXTRA_IMAGE_INDEX = "imageIndex";

    private PDFGalleryFragment detailFragment;
    private Article article;
    /**
     * True while media or resources are missing; onModelChange refreshes only while it is set.
     */
    private boolean pendingDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_with_fragment);
        if (savedInstanceState == null) {
            // The fragment gets its data before the transaction adds it to the container.
            detailFragment = new PDFGalleryFragment();
            article = getIntentArticle();

            Bundle bundle = getIntent().getExtras();

            // getInt yields 0 when the extra is absent, so the gallery then starts at the first
            // image.
            int imageIndex = bundle.getInt(EXTRA_IMAGE_INDEX);

            updateWithNewArticle(imageIndex);

            getSupportFragmentManager().beginTransaction().add(
                    R.id.fragmentContainer, detailFragment).commit();
        } else {
            // made anew (e.g. turned): the fragment is back, the article and the listeners are not
            detailFragment = (PDFGalleryFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            article = getIntentArticle();
            updateWithNewArticle(getIntent().getExtras().getInt(EXTRA_IMAGE_INDEX));
        }
        getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in updateWithNewArticle; the entry may be missing from the
        // index.
        article.removeChangeListener(this);
        IndexEntry entry = getEntry();
        if (entry != null) {
            entry.removeChangeListener(this);
        }
    }

    private Article getIntentArticle() {
        Issue issue = getIssue();
        // A new empty Article stands in when the issue is not found.
        return issue != null ? issue.getArticle(getArticleID()) : new Article();
    }

    private Issue getIssue() {
        String issueId = getIssueID();
        if (issueId != null) {
            return JobMaster.getInstance().getIndex().getIssue(issueId);
        }
        return null;
    }

    private void updateWithNewArticle(int startIndex) {
        Issue issue = getIssue();

        Log.d("Detail", "Article: " + article.isDownloaded() + " issue: " + (issue != null ? "" + issue.isResourcesDownloaded() : "NULL"));

        boolean needsResourcesDownloaded = (issue == null || !issue.isResourcesDownloaded());
        boolean needsArticleMedia = !article.isDownloaded();
        if (needsResourcesDownloaded || needsArticleMedia) {
            pendingDownload = true;
            Log.i("Detail", "Missing resources or article media");

            article.addChangeListener(this);

            IndexEntry entry = getEntry();
            if (entry != null) {
                entry.addChangeListener(this);

                JobMaster.getInstance().startArticleDownloadIfNecessary(entry, article);
            } else {
                Log.e("Detail", "Entry missing for article");
            }

            // The spinner is shown for either missing part, yet the fragment is still filled so
            // available images can appear.
            detailFragment.showLoadingSpinner();
            updateFragmentWithArticle(startIndex);

        } else {
            pendingDownload = false;
            detailFragment.hideLoadingSpinner();
            updateFragmentWithArticle(startIndex);
        }
    }

    private String getIssueID() {
        Bundle bundle = getIntent().getExtras();
        // No null check here: the intent must carry extras.
        return bundle.getString(EXTRA_ISSUE_ID);
    }

    private String getArticleID() {
        Bundle bundle = getIntent().getExtras();
        return bundle.getString(EXTRA_ARTICLE_ID);
    }

    private IndexEntry getEntry() {
        String issueId = getIssueID();
        IndexEntry entry = null;
        if (issueId != null) {
            entry = JobMaster.getInstance().getIndex().getEntry(issueId);
        }
        return entry;
    }

    @Override
    public void onModelChange(ModelObject object) {
        Log.d("Detail", "Model Change " + object.getClass().getCanonicalName() + " pending:" + pendingDownload);

        if (pendingDownload) {

            Bundle bundle = getIntent().getExtras();
            // The start index is reread from the intent, so each refresh keeps the same starting
            // image.
            int imageIndex = bundle.getInt(EXTRA_IMAGE_INDEX);
            updateWithNewArticle(imageIndex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // The old article stops being observed before being replaced, so its changes no longer
        // trigger refreshes.
        article.removeChangeListener(this);
        article = getIntentArticle();

        Bundle bundle = getIntent().getExtras();

        int imageIndex = bundle.getInt(EXTRA_IMAGE_INDEX);

        updateWithNewArticle(imageIndex);
    }

    private void updateFragmentWithArticle(int startIndex) {

        detailFragment.setArticle(getEntry(), article, startIndex);
    }

    /**
     * Starts the gallery from a fragment; the issue id is taken from the article.
     */
    public static void startActivity(Fragment fragment, Article article, int imageIndex) {
        Intent intent = new Intent(fragment.getActivity(), PDFGalleryActivity.class);
        intent.putExtra(EXTRA_ARTICLE_ID, article.getId());
        intent.putExtra(EXTRA_ISSUE_ID, article.getIssueId());
        intent.putExtra(EXTRA_IMAGE_INDEX, imageIndex);
        fragment.startActivity(intent);
    }
}

/*
 * Shows one article of an issue in a detail fragment, and starts the article's download when the
 * issue's resources or the article's media are still missing. The article is found by the issue
 * and article ids in the launching intent, looked up in JobMaster's shared index. While a download
 * is pending, the activity listens to the article and its index entry and redraws on each model
 * change. Between onStart and onStop it also listens to JobMaster to drive the issue job's
 * progress bar. Moving between articles swaps the article in place, while jumping to a page or
 * section finishes with a "pdfPageTo" result for the caller.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.IssueJob;
import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.fragments.Actions;
import com.mibeno.theweeklyapp.android.fragments.PDFDetailFragment;
import com.mibeno.theweeklyapp.android.fragments.PDFViewerFragment;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.mibeno.theweeklyapp.android.model.Page;
import com.mibeno.theweeklyapp.android.model.Section;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class PDFDetailActivity extends IssueBaseActivity implements JobBase.JobListener, MenuItem.OnMenuItemClickListener, PDFDetailFragment.Delegate, ModelObject.ChangeListener {
    public static final String EXTRA_ISSUE_ID = "issueID";
    public static final String EXTRA_ARTICLE_ID = "articleID";
    /**
     * Holds the issue's section list as Gson JSON, written by startActivityForResult and decoded
     * in getSections.
     */
    public static final String EXTRA_ARTICLE_LIST = "allArticles";
    public static final String EXTRA_ISSUE_NAME = "issueName";
    public static final String EXTRA_ISSUE_RELEASE_DATE = "releaseDate";
    public static final String EXTRA_FROM_PDF = "fromPDF";

    private PDFDetailFragment detailFragment;
    private Article article;
    /**
     * True while the shown article still lacks issue resources or media; onModelChange redraws
     * only while it is set.
     */
    private boolean pendingDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The article is read from the intent only on a fresh start.
        if (savedInstanceState == null) {
            setNewArticle(getIntentArticle());
        }
        setIssueNameInActionBar(getIssuePrettyReleaseDate(), getIssueName());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A job for this issue's entry decides whether the progress bar is shown; when one exists,
        // the activity subscribes and seeds the bar with the job's current counts instead of
        // waiting for the next progress event.
        IssueJob job = JobMaster.getInstance().getIssueJob(getEntry());
        if(job != null) {
            showProgressContainer();
        } else {
            hideProgressContainer();
        }

        if(job != null) {
            JobMaster.getInstance().addListener(this);
            updateDownloadProgress(job.getDownloadProgress(), job.getDownloadTotal());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with addListener in onStart, so progress callbacks stop once the activity is no
        // longer visible.
        JobMaster.getInstance().removeListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners that updateWithNewArticle adds; the entry may be missing from the
        // index, hence the null check.
        article.removeChangeListener(this);
        IndexEntry entry = getEntry();
        if (entry != null) {
            entry.removeChangeListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIssueID and getArticleID read the new extras.
        setIntent(intent);
        setNewArticle(getIntentArticle());
    }

    @Override
    protected int getBarBackground(){
        return R.drawable.actionbar_background_no_line;
    }

    /**
     * On a switch, the new article's page is stored as the activity result and the old article
     * stops being observed before the field is replaced; the first call, with article still null,
     * sets no result.
     */
    private void setNewArticle(Article newArticle) {
        if(article != null) {
            onArticleChanged(newArticle);
            article.removeChangeListener(this);
        }

        this.article = newArticle;
        updateWithNewArticle();
    }

    /**
     * The parameter is the incoming article, not the field, so the result carries the page being
     * switched to.
     */
    private void onArticleChanged(Article article) {
        setPageNumberInActivityResult(article.getPage());
    }

    private void updateWithNewArticle() {
        Issue issue = getIssue();

        Log.d("Detail", "Article: " + article.isDownloaded() + " issue: " + (issue != null ? "" + issue.isResourcesDownloaded():"NULL"));

        // Example: if the issue is found with resources downloaded but the article is not
        // downloaded, only needsArticleMedia is true, so the else branch below fills the fragment
        // best-effort and hides the spinner.
        boolean needsResourcesDownloaded = (issue == null || !issue.isResourcesDownloaded());
        boolean needsArticleMedia = !article.isDownloaded();
        if(needsResourcesDownloaded || needsArticleMedia) {
            pendingDownload = true;
            Log.i("Detail", "Missing resources or article media");

            // Both article and entry are observed, so a change on either reruns this method
            // through onModelChange.
            article.addChangeListener(this);

            IndexEntry entry = getEntry();
            if(entry != null) {
                entry.addChangeListener(this);

                JobMaster.getInstance().startArticleDownloadIfNecessary(entry, article);
            } else {
                Log.e("Detail", "Entry missing for article");
            }

            if(needsResourcesDownloaded) {
                // Without the issue's resources nothing is filled in; the spinner stays until a
                // model change reruns this method.
                detailFragment.showLoadingSpinner();
            } else {
                // In this case, we want to do a best-effort fill anyway
                updateFragmentWithArticle();
                updateShareIntent();
                detailFragment.hideLoadingSpinner();
            }

        } else {
            pendingDownload = false;
            detailFragment.hideLoadingSpinner();
            updateFragmentWithArticle();
            updateShareIntent();
        }

        // The favorite icon is refreshed in every branch, since a new article may differ in
        // favorite state.
        updateFavoriteMenuItem();
    }

    private void updateFragmentWithArticle() {
        // The pages fragment gets the entry and page before the detail fragment receives the
        // article and its body.
        setIndexEntryOnPagesFragment(getEntry());
        setPageOnPageFragment(article.getPage());
        detailFragment.setIssueAndArticle(getEntry(), article, article.getBody());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_pdfdetail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void updateShareIntent(){
        String articleTitle = article.getShareTitle();
        String articleShareURL = article.getShareUrl();

        // The share provider can still be null, for example before the menu exists; then no share
        // intent is set here.
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(createIssueIntent(articleTitle, articleShareURL));
        }
    }

    private Intent createIssueIntent(String shareTitle, String shareURL){
        Intent sharedIntent = new Intent(Intent.ACTION_SEND);
        sharedIntent.setType("text/plain");
        sharedIntent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        // For title "T" and URL "U" the text is "#fifaweekly T U"; the title also goes in as the
        // subject.
        String shareText = "#fifaweekly " + shareTitle + " " + shareURL;
        sharedIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return sharedIntent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The base class gets the first chance; only items it leaves unhandled reach the switch.
        boolean handled = super.onMenuItemClick(item);
        if(!handled) {
            switch (item.getItemId()) {
                case R.id.menu_sections:
                    // The anchor is looked up by the menu item's id, so the popup opens under that
                    // item's view.
                    View menuItemView = findViewById(item.getItemId());
                    showArticlesPopupMenu(menuItemView);
                    handled = true;
                    break;
                case R.id.menu_favorite:
                    // Flips the favorite flag, saves the index in the background and updates the
                    // icon to match.
                    article.setFavorite(!article.isFavorite());
                    JobMaster.getInstance().saveIndexInBackground();
                    updateFavoriteMenuItem();
                    break;
                default:
                    handled = false;
                    break;
            }
        }

        return handled;
    }

    /**
     * Builds a popup with one entry per section whose page exists in the issue; picking one calls
     * openPDF with that page number.
     */
    private void showArticlesPopupMenu(View anchor) {
        List<Section> sections = getSections();
        PopupMenu popupMenu = new PopupMenu(this, anchor);

        Menu menu = popupMenu.getMenu();
        Issue issue = getIssue();
        for(final Section section : sections){
            // Sections whose page is not found, or any section when the issue is missing, get no
            // menu entry.
            final Page page = issue != null ? issue.getPage(section.getPage()) : null;
            if(page != null){
                String shortTitle = shortLabelForPopupMenu(section.getLabel());
                MenuItem item = menu.add(shortTitle);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        openPDF(page.getNumber());
                        return true;
                    }
                });
            }
        }

        // An empty menu is never shown.
        if(menu.size() > 0) {
            popupMenu.show();
        }
    }

    @Override
    protected void updateFavoriteMenuItem() {
        if (favoriteMenuItem != null) {
            favoriteMenuItem.setIcon(article.isFavorite() ? R.drawable.icon_favorite_full : R.drawable.icon_favorite);
        }
    }

    private String getIssueID() {
        Bundle bundle = getIntent().getExtras();
        // Returns null when the intent carries no extras.
        return bundle != null ? bundle.getString(EXTRA_ISSUE_ID) : null;
    }

    private String getArticleID() {
        Bundle bundle = getIntent().getExtras();
        return bundle != null ? bundle.getString(EXTRA_ARTICLE_ID) : null;
    }

    private List<Section> getSections(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String json = bundle.getString(EXTRA_ARTICLE_LIST);
            Gson gson = new Gson();
            // A TypeToken is needed so Gson decodes a List of Section rather than raw maps.
            Type collectionType = new TypeToken<List<Section>>(){}.getType();
            List<Section> sections = gson.fromJson(json, collectionType);
            return sections;
        }
        return null;
    }

    private Article getIntentArticle() {
        Issue issue = getIssue();
        String articleId = getArticleID();
        // Falls back to a new empty Article when the issue or article id is missing, so later
        // calls on the field have an object.
        return issue != null && articleId != null ? issue.getArticle(articleId) : new Article();
    }

    private String getIssueName(){
        // Unlike getIssueID, this reads the extras without a null check, so the intent must carry
        // them.
        return getIntent().getExtras().getString(EXTRA_ISSUE_NAME);
    }

    private String getIssuePrettyReleaseDate(){
        return getIntent().getExtras().getString(EXTRA_ISSUE_RELEASE_DATE);
    }

    private Issue getIssue() {
        String issueId = getIssueID();
        if (issueId != null) {
            // Looked up in JobMaster's index on each call rather than cached.
            return JobMaster.getInstance().getIndex().getIssue(issueId);
        }
        return null;
    }

    private IndexEntry getEntry() {
        String issueId = getIssueID();
        IndexEntry entry = null;
        if (issueId != null) {
            entry = JobMaster.getInstance().getIndex().getEntry(issueId);
        }
        return entry;
    }

    /**
     * Launches the detail view from a fragment with request code PDF_DETAIL_CLOSED; fromPDF
     * records whether that fragment is the PDF viewer, which openPDF checks later.
     */
    public static void startActivityForResult(Fragment fragment, IndexEntry entry, Article article) {
        boolean fromPDF;
        if (fragment instanceof PDFViewerFragment) {
            fromPDF = true;
        } else {
            fromPDF = false;
        }
        Intent intent = new Intent(fragment.getActivity(), PDFDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Gson gson = new Gson();
        // Requires the entry to have an issue; its sections are serialized for the section popup.
        String articlesIndexGsonString = gson.toJson(entry.getIssue().getSections());
        intent.putExtra(EXTRA_ARTICLE_LIST, articlesIndexGsonString);
        intent.putExtra(EXTRA_ARTICLE_ID, article.getId());
        // The issue id comes from the article, not from the entry.
        intent.putExtra(EXTRA_ISSUE_ID, article.getIssueId());
        intent.putExtra(EXTRA_ISSUE_NAME, entry.getName());
        intent.putExtra(EXTRA_ISSUE_RELEASE_DATE, entry.getPrettyReleaseDate(fragment.getActivity()));
        intent.putExtra(EXTRA_FROM_PDF, fromPDF);
        fragment.startActivityForResult(intent, Actions.PDF_DETAIL_CLOSED);
    }

    @Override
    public void openArticle(String articleID) {

        Issue issue = getIssue();
        if (issue != null) {
            setNewArticle(issue.getArticleForId(articleID));
        } else {
            Log.e("Detail", "No issue in openArticle");
        }
    }

    /**
     * Unless launched from the PDF viewer, first opens PDFViewerActivity at the page; either way
     * it returns the page as "pdfPageTo" with result code PDF_DETAIL_CLOSED and finishes without
     * an animation. Nothing happens when the issue is not found.
     */
    private void openPDF(int pageNumber) {

        Issue issue = getIssue();

        if (issue != null) {
            if (!getIntent().getBooleanExtra(EXTRA_FROM_PDF, false)) {
                Intent leaveIntent = new Intent();
                leaveIntent.setClass(this, PDFViewerActivity.class);
                leaveIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                leaveIntent.putExtra(EXTRA_ISSUE_ID, issue.getId());
                leaveIntent.putExtra("page", pageNumber);
                startActivity(leaveIntent);
            }
            Intent returnIntent = new Intent();
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            returnIntent.putExtra("pdfPageTo", pageNumber);
            setResult(Actions.PDF_DETAIL_CLOSED, returnIntent);
            finish();
            // Called after finish to suppress the exit animation.
            overridePendingTransition(0,0);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onModelChange(ModelObject object) {
        Log.d("Detail", "Model Change " + object.getClass().getCanonicalName() + " pending:" + pendingDownload);

        if(pendingDownload) {
            updateWithNewArticle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(0,0);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public boolean gotoNextArticle() {
        Issue issue = getIssue();
        if(issue != null) {
            // Returns false when the issue is missing or no next article exists, leaving the
            // current article shown.
            Article nextArticle = issue.getNextArticleAfter(article.getId());
            if(nextArticle != null) {
                setNewArticle(nextArticle);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean gotoPreviousArticle() {
        Issue issue = getIssue();
        if(issue != null) {
            // Mirrors gotoNextArticle in the other direction, with the same false cases.
            Article previousArticle = issue.getPreviousArticleBefore(article.getId());
            if(previousArticle != null) {
                setNewArticle(previousArticle);
                return true;
            }
        }

        return false;
    }

    @Override
    public void gotoPage(Page page) {
        int pageNumber = page.getNumber();
        // Stores the page as a RESULT_OK result before finishing, so the caller can jump there.
        setPageNumberInActivityResult(pageNumber);
        finish();
    }

    private void setPageNumberInActivityResult(int pageNumber) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("pdfPageTo", pageNumber);
        // Shared by onArticleChanged and gotoPage; a later call replaces the earlier result.
        setResult(Activity.RESULT_OK, returnIntent);
    }

    @Override
    protected Fragment getTopFragment() {
        return detailFragment;
    }

    @Override
    protected void createTopFragment() {
        detailFragment = new PDFDetailFragment();
        // The fragment calls back into this activity for openArticle, gotoNextArticle,
        // gotoPreviousArticle and gotoPage.
        detailFragment.setDelegate(this);
    }

    private boolean isEntryJob(JobBase job){
        if(job instanceof IssueJob) {
            IssueJob issueJob = (IssueJob)job;
            // Compares by reference with the entry from JobMaster's index, so only the job for
            // this same entry object counts.
            return issueJob.getEntry() == getEntry();
        }

        return false;
    }

    @Override
    public void onJobSuccess(final JobBase job) {

    }

    @Override
    public void onJobFailed(final JobBase job) {

    }

    @Override
    public void onJobError(final JobBase job, final Exception e) {

    }

    @Override
    public void onJobProgress(final JobBase job, final long progress, final long max) {
        if(isEntryJob(job)){
            // Progress from jobs for other issues is ignored.
            updateDownloadProgress(progress, max);
        }
    }

    @Override
    public void onJobCancelled(final JobBase job) {

    }

    @Override
    public void onJobComplete(final JobBase job) {
        if(isEntryJob(job)) {
            // Hides the bar when this issue's job completes.
            hideProgressContainer();
        }
    }
}

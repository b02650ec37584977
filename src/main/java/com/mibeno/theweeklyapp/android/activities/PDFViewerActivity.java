/*
 * Full-screen viewer for one issue. It looks up the index entry from the intent's issue id, gives
 * the entry and the starting page to the viewer fragment, and keeps the page fragment, favourite
 * icon and share intent matched to the shown page. While started, it listens to JobMaster and
 * shows download progress only for the issue job of its own entry. The viewer fragment is made in
 * createTopFragment and reports page changes back through onViewerPageChanged.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.data.job.IssueJob;
import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.fragments.PDFViewerFragment;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.mibeno.theweeklyapp.android.model.Page;
import com.mibeno.theweeklyapp.android.model.Section;

public class PDFViewerActivity extends IssueBaseActivity implements PDFViewerFragment.Listener, JobBase.JobListener {
    public static final String EXTRA_ISSUE_ID = "issueID";
    public static final String EXTRA_PAGE = "page";

    private PDFViewerFragment viewerFragment;
    private IndexEntry entry;
    private int pageNumber;
    private boolean entryShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // The intent must carry EXTRA_ISSUE_ID, and getEntry returns null for an id that is not in
        // the index.
        entry = JobMaster.getInstance().getIndex().getEntry(extras.getString(EXTRA_ISSUE_ID));
        // Pages count from 1, and page 1 is the default when no page is given.
        pageNumber = extras.getInt(EXTRA_PAGE, 1);
        setIssueNameInActionBar(entry);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The viewer needs its view, which exists only once the activity has started.
        if (!entryShown) {
            // entryShown is not saved, so this block runs once per activity instance; a restart
            // from the background keeps the page the user reached.
            entryShown = true;
            setIndexEntryOnPagesFragment(entry);
            viewerFragment.setIndexEntry(entry, pageNumber);
        }

        JobMaster.getInstance().addListener(this);
        IssueJob job = JobMaster.getInstance().getIssueJob(entry);
        // With no issue job for this entry there is no download running, so the progress bar is
        // hidden.
        if (job != null) {
            showProgressContainer();
            updateDownloadProgress(job.getDownloadProgress(), job.getDownloadTotal());
        } else {
            hideProgressContainer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        JobMaster.getInstance().removeListener(this);
    }

    @Override
    protected Fragment getTopFragment() {
        // This is set only by createTopFragment.
        return viewerFragment;
    }

    @Override
    protected void createTopFragment() {
        viewerFragment = new PDFViewerFragment();
        // Page changes in the viewer come back here through onViewerPageChanged.
        viewerFragment.setListener(this);
    }

    @Override
    public void onViewerPageChanged(Page page) {
        // Tracks the shown page, which getArticleOnPage uses for the favourite toggle and its
        // icon.
        pageNumber = page.getNumber();
        setPageOnPageFragment(page);
        updateFavoriteMenuItem();
    }

    @Override
    public void gotoPage(Page page) {
        viewerFragment.gotoPage(page);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdfdetail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The base class sees the item first, and only items it leaves unhandled are matched here.
        boolean handled = super.onMenuItemClick(item);
        if (!handled) {
            switch (item.getItemId()) {
                case R.id.menu_sections:
                    showSectionsPopupMenu();
                    handled = true;
                    break;
                case R.id.menu_favorite:
                    Article article = getArticleOnPage();
                    if (article != null) {
                        // Toggles the flag on the shared model object, then saves the whole index
                        // off the UI thread. If the page has no article, the tap is still
                        // consumed.
                        article.setFavorite(!article.isFavorite());
                        JobMaster.getInstance().saveIndexInBackground();
                        updateFavoriteMenuItem();
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Passing 0, 0 turns off the closing animation.
            overridePendingTransition(0, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSectionsPopupMenu() {
        Issue issue = entry.getIssue();
        PopupMenu popupMenu = new PopupMenu(this, findViewById(R.id.menu_sections));

        Menu menu = popupMenu.getMenu();
        for (Section section : issue.getSections()) {
            // Sections whose page is not in the issue get no item. page is final so that each
            // click listener keeps its own target.
            final Page page = issue.getPage(section.getPage());
            if (page != null) {
                MenuItem item = menu.add(shortLabelForPopupMenu(section.getLabel()));
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        viewerFragment.gotoPage(page);
                        return true;
                    }
                });
            }
        }

        // An issue with no usable sections shows nothing rather than an empty popup.
        if (menu.size() > 0) {
            popupMenu.show();
        }
    }

    /**
     * The article shown on the current page, or null if the page has none.
     */
    private Article getArticleOnPage() {
        for (Article article : entry.getIssue().getArticles()) {
            // The first article on the page wins, so on a page with several articles only that one
            // is toggled.
            if (article.getPage() == pageNumber) {
                return article;
            }
        }
        return null;
    }

    @Override
    protected void updateFavoriteMenuItem() {
        // The menu item may not exist yet, and then nothing is updated.
        if (favoriteMenuItem != null) {
            Article article = getArticleOnPage();
            favoriteMenuItem.setIcon(article != null && article.isFavorite() ? R.drawable.icon_favorite_full
                    : R.drawable.icon_favorite);
        }
    }

    @Override
    protected void updateShareIntent() {
        if (shareActionProvider != null) {
            Intent sharedIntent = new Intent(Intent.ACTION_SEND);
            sharedIntent.setType("text/plain");
            sharedIntent.putExtra(Intent.EXTRA_SUBJECT, entry.getName());
            // The body text is the entry name followed by the release date in the current locale's
            // long date format.
            sharedIntent.putExtra(Intent.EXTRA_TEXT, entry.getName() + " " + entry.getPrettyReleaseDate(this));
            shareActionProvider.setShareIntent(sharedIntent);
        }
    }

    private boolean isEntryJob(JobBase job) {
        // Compares by reference, so only a job for this exact entry object counts.
        return job instanceof IssueJob && ((IssueJob) job).getEntry() == entry;
    }

    @Override
    public void onJobProgress(JobBase job, long progress, long max) {
        if (isEntryJob(job)) {
            showProgressContainer();
            updateDownloadProgress(progress, max);
        }
    }

    @Override
    public void onJobComplete(JobBase job) {
        if (isEntryJob(job)) {
            hideProgressContainer();
        }
    }

    /**
     * Only progress and completion matter here; success, failure, error and cancel are ignored,
     * and onJobComplete alone hides the bar.
     */
    @Override
    public void onJobSuccess(JobBase job) {
    }

    @Override
    public void onJobFailed(JobBase job) {
    }

    @Override
    public void onJobError(JobBase job, Exception e) {
    }

    @Override
    public void onJobCancelled(JobBase job) {
    }
}

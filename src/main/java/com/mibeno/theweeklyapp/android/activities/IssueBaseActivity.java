/*
 * Abstract base for issue viewer screens: a subclass-supplied top fragment above a
 * PDFPagesFragment, an action bar showing the issue name and download progress, and share,
 * favorite, coverflow and sections menu items. The coverflow item toggles the bottom container,
 * animated on Honeycomb and newer, and every resume hides it again without animation. Subclasses
 * supply the top fragment, the share intent and the favorite item's look. They also receive
 * PDFPagesFragment delegate calls, since the activity registers itself as delegate.
 */
package com.mibeno.theweeklyapp.android.activities;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.fragments.PDFPagesFragment;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Page;

public abstract class IssueBaseActivity extends CustomActionBarActivity implements PDFPagesFragment.Delegate,
        MenuItem.OnMenuItemClickListener
{
    /**
     * Popup labels are cut to this many characters, counting the three-dot ellipsis.
     */
    private static final int MAX_SECTION_MENU_LENGTH = 36;

    private PDFPagesFragment pdfPages;
    protected ShareActionProvider shareActionProvider;
    protected MenuItem favoriteMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // super.onCreate has already set up the action bar with ab_pdf_view, whose view later
        // supplies the issue name and progress widgets.
        setContentView(R.layout.activity_pdf_viewer);

        // After recreation the fragment manager restores the fragments it already holds, so they
        // are created and added only on a fresh start.
        if (savedInstanceState == null)
        {
            initFragments();
        }
    }

    @Override
    protected int getActionBarLayout()
    {
        return R.layout.ab_pdf_view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu must already hold menu_share, menu_favorite, menu_coverflow and menu_sections,
        // since initMenuItems looks them up without null checks.
        super.onCreateOptionsMenu(menu);

        initMenuItems(menu);

        return true;
    }

    protected void initMenuItems(Menu menu)
    {
        // The sharing is done inside this wonderfull component
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        // Built with the bar's themed context so the provider matches the action bar theme; the
        // share intent is set before the provider is attached to the item.
        shareActionProvider = new ShareActionProvider(getSupportActionBar().getThemedContext());
        updateShareIntent();
        MenuItemCompat.setActionProvider(shareItem, shareActionProvider);

        // The favorite menu item reflects the favorite state
        favoriteMenuItem = menu.findItem(R.id.menu_favorite);

        menu.findItem(R.id.menu_coverflow).setOnMenuItemClickListener(this);

        // Sections and favorite clicks reach onMenuItemClick, which returns false for them here.
        // An override must handle them, or they fall through to normal options-item handling.
        menu.findItem(R.id.menu_sections).setOnMenuItemClickListener(this);

        favoriteMenuItem.setOnMenuItemClickListener(this);
        updateFavoriteMenuItem();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.menu_coverflow:
                setBottomVisibility(!isBottomVisible(), true);
                break;

            default:
                handled = false;
        }

        return handled;
    }

    protected abstract void updateFavoriteMenuItem();

    protected abstract void updateShareIntent();

    protected void setIssueNameInActionBar(IndexEntry indexEntry)
    {
        setIssueNameInActionBar(indexEntry.getPrettyReleaseDate(this), indexEntry.getName());
    }

    protected void setIssueNameInActionBar(String issueDate, String issueName)
    {
        // get the custom action bar view
        View view = getActionBarView();
        TextView txtIssueDate = (TextView) view.findViewById(R.id.issueDate);
        TextView txtIssueName = (TextView) view.findViewById(R.id.issueName);

        txtIssueName.setText(issueName + " | ");
        txtIssueDate.setText(issueDate);
    }

    protected String shortLabelForPopupMenu(String label)
    {
        String result = label;
        if (label.length() > MAX_SECTION_MENU_LENGTH)
        {
            // A 40-character label becomes its first 33 characters plus the ellipsis, exactly 36;
            // a label of 36 or fewer characters is kept as is.
            result = label.substring(0, MAX_SECTION_MENU_LENGTH - 3) + "...";
        }

        return result;
    }

    protected void updateDownloadProgress(long progress, long total)
    {
        /*
         * Make sure the view is available.
         */
        ProgressBar progressBar = getDownloadProgressBar();
        TextView progressText = getDownloadProgressText();
        // Both views come from the custom action bar; if its layout lacks the progress container,
        // the update is only logged.
        if (progressBar != null && progressText != null)
        {
            // ProgressBar takes int values, so the long counts are narrowed before use.
            progressBar.setMax((int) total);
            progressBar.setProgress((int) progress);

            // Divides by 1024 * 1024, so 5242880 of 20971520 gives 5.0 and 20.0, each formatted
            // with the filesize pattern and joined by a slash.
            float totalMb = (float) total / (1024 * 1024);
            float progressMb = (float) progress / (1024 * 1024);
            String formatMB = getString(R.string.filesize);
            progressText.setText(String.format(formatMB + " / " + formatMB, progressMb, totalMb));
        }
        else
        {
            Log.e("PDFViewer", "Invalid state: no progressbar for download progress");
        }
    }

    protected void hideProgressContainer()
    {
        View view = getDownloadProgressView();
        if (view != null)
        {
            view.setVisibility(View.GONE);
        }
    }

    private View getDownloadProgressView()
    {
        // Returns null when the action bar layout has no progress container, and the two getters
        // below pass that null on.
        return getActionBarView().findViewById(R.id.downloadProgressView);
    }

    private ProgressBar getDownloadProgressBar()
    {
        View view = getDownloadProgressView();

        return view == null ? null : (ProgressBar) view.findViewById(R.id.download_progress_bar);
    }

    private TextView getDownloadProgressText()
    {
        View view = getDownloadProgressView();

        return view == null ? null : (TextView) view.findViewById(R.id.download_progress_text);
    }

    protected void showProgressContainer()
    {
        View view = getDownloadProgressView();
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
        }
    }

    protected void configureLayoutTransitions(boolean activated)
    {
        // LayoutTransition exists only from API 11, so older devices change visibility without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            configureTransitionHoneyComb(activated);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void configureTransitionHoneyComb(boolean activated)
    {
        ((ViewGroup) findViewById(R.id.fragmentContainer)).setLayoutTransition(activated ? new LayoutTransition()
                : null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Every resume starts with the bottom container hidden, without animation.
        setBottomVisibility(false, false);
    }

    protected boolean isBottomVisible()
    {
        return findViewById(R.id.fragmentContainerBottom).getVisibility() == View.VISIBLE;
    }

    protected void setBottomVisibility(boolean visible, boolean animated)
    {
        // The transition is set or cleared before the visibility change, so only animated calls
        // animate it.
        configureLayoutTransitions(animated);

        View bottom = findViewById(R.id.fragmentContainerBottom);
        bottom.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void initFragments()
    {
        createTopFragment();

        createBottomFragment();

        // Both fragments go in one transaction, so getTopFragment must return the instance
        // createTopFragment just made.
        getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerTop, getTopFragment())
                .add(R.id.fragmentContainerBottom, getBottomFragment()).commit();
    }

    protected abstract void createTopFragment();

    protected void setIndexEntryOnPagesFragment(IndexEntry entry)
    {
        pdfPages.setIndexEntry(entry);
    }

    protected abstract Fragment getTopFragment();

    protected PDFPagesFragment getBottomFragment()
    {
        return pdfPages;
    }

    protected void createBottomFragment()
    {
        pdfPages = new PDFPagesFragment();
        initPagesFragmentDelegates();
    }

    protected void initPagesFragmentDelegates()
    {
        pdfPages.addDelegate(this);
    }

    protected void setPageOnPageFragment(Page page)
    {
        setPageOnPageFragment(page.getNumber());
    }

    protected void setPageOnPageFragment(int page)
    {
        pdfPages.setCurrentPageNumber(page);
    }
}

/*
 * Shows the user's favorite articles in a list dialog. onCreate takes the shared index from
 * JobMaster. Each onStart scans it on a background thread, then on the main thread
 * updateArticleList turns the favorites into row maps and updateListView binds them. A tapped row
 * opens that article's detail view and closes the dialog. A row's trash button clears the favorite
 * flag, saves the index in the background and rebuilds the rows. articleList must be built before
 * updateListView or onItemClick read it.
 */
package com.mibeno.theweeklyapp.android.dialog;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.R;
import com.mibeno.theweeklyapp.android.activities.PDFDetailActivity;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.Index;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoriteListDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    private static final String ISSUE_NAME = "issue";
    private static final String ARTICLE_NAME = "article_name";
    private static final String INDEX_ENTRY = "issue_index";
    private static final String ARTICLE = "article";
    private static final String POSITION = "position";

    /**
     * Set once in onCreate, then read both by the background scan and by updateArticleList on the
     * main thread.
     */
    private Index index;
    /**
     * Favorites from the last scan; the trash handler removes from this list so a rebuild reflects
     * the change without rescanning.
     */
    private List<Article> articles;

    private ListView listView;
    private SimpleAdapter adapter;
    /**
     * One map per article whose issue entry resolves, so its indexes match the ListView positions
     * passed to onItemClick.
     */
    private List<? extends Map<String, ?>> articleList;
    private View noFavoritesMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = JobMaster.getInstance().getIndex();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FifaAnalytics.trackFavorites();

        View root = super.onCreateView(inflater, container, savedInstanceState);

        listView = (ListView) root.findViewById(R.id.favorite_list);
        listView.setOnItemClickListener(this);

        noFavoritesMessage = root.findViewById(R.id.noFavoritesMessage);

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A fresh scan runs every time the dialog starts, so favorites changed while it was hidden
        // show up again.
        new AsyncTask<Void, Void, List<Article>>() {
            @Override
            protected List<Article> doInBackground(Void... voids) {
                ArrayList<Article> favorites = new ArrayList<Article>();
                List<IndexEntry> entries = index.getEntries();
                for (IndexEntry entry : entries) {
                    Issue issue = entry.getIssue();
                    // Entries without a loaded issue have no articles to read and are skipped.
                    if (issue == null) {
                        continue;
                    }
                    for (Article article : issue.getArticles()) {
                        if (article.isFavorite()) {
                            favorites.add(article);
                        }
                    }
                }
                return favorites;
            }

            @Override
            protected void onPostExecute(List<Article> articles) {
                if (!isAdded()) {
                    return; // the dialog was closed meanwhile
                }
                // Must be assigned before updateArticleList, which iterates this list.
                FavoriteListDialog.this.articles = articles;
                updateArticleList();
                updateListView();
            }
        }.execute();
    }

    protected void showNoFavoritesMessage() {
        noFavoritesMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        // The position is used directly as an index into articleList, which holds exactly the rows
        // the adapter shows.
        Map<String, ?> value = articleList.get(position);

        IndexEntry issue = (IndexEntry) value.get(INDEX_ENTRY);
        Article article = (Article) value.get(ARTICLE);
        PDFDetailActivity.startActivityForResult(this, issue, article);
        dismiss();
    }

    private void updateListView() {
        // With no rows the list is hidden and the message shown; the old adapter is left attached
        // but invisible.
        if (articleList.isEmpty()) {
            showNoFavoritesMessage();
            listView.setVisibility(View.GONE);
            return;
        }

        listView.setVisibility(View.VISIBLE);
        noFavoritesMessage.setVisibility(View.GONE);

        // The three keys map in order onto the three view ids; binding POSITION to the trash
        // button makes the binder receive that row's index as data.
        adapter = new SimpleAdapter(getActivity(), articleList, R.layout.dialog_favorites_cell,
                new String[]{ARTICLE_NAME, ISSUE_NAME, POSITION},
                new int[]{R.id.favorites_article_name, R.id.favorites_issue_name, R.id.btn_trash});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, final Object data, String textRepresentation) {
                // The binder runs for each bound view, and only the trash button finds itself
                // here; returning false for the two text views lets SimpleAdapter set their text
                // normally.
                View btnTrash = view.findViewById(R.id.btn_trash);
                if (btnTrash != null) {
                    btnTrash.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // data is the counter stored under POSITION, e.g. 2 for the third row.
                            int position = (Integer) data;
                            Article article = (Article)articleList.get(position).get(ARTICLE);
                            article.setFavorite(false);
                            articles.remove(article);
                            // After the flag is cleared and the index saved, the rows are rebuilt
                            // and a new adapter set so the remaining rows are renumbered from 0.
                            JobMaster.getInstance().saveIndexInBackground();
                            updateArticleList();
                            updateListView();
                        }
                    });
                    return true;
                }

                return false;
            }
        });
        listView.setAdapter(adapter);
        listView.invalidate();
    }

    public void updateArticleList() {
        // counter rises only for kept rows, so POSITION always equals the row's index: for
        // articles A (resolved), B (no entry), C (resolved) the rows get 0 and 1.
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(articles.size());
        int counter = 0;
        for (Article article : articles) {
            HashMap<String, Object> object = new HashMap<String, Object>();
            IndexEntry indexEntry = index.getEntry(article.getIssueId());
            if (indexEntry != null) {
                object.put(ARTICLE_NAME, article.getTitle());
                object.put(ISSUE_NAME, indexEntry.getName());
                object.put(INDEX_ENTRY, indexEntry);
                object.put(ARTICLE, article);
                object.put(POSITION, counter);
                list.add(object);
                counter++;
            } else {
                // An article whose issue id has no index entry gets no row and is only logged.
                Log.e("FavoriteList", "Dangling article, no issue found: " + article.getIssueId());
            }
        }
        articleList = list;
    }

    protected int getTitleID() {
        return R.string.fav_title;
    }

    protected int getLayoutID() {
        return R.layout.dialog_favorites;
    }
}

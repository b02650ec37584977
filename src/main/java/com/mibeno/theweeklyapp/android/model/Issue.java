/*
 * Holds one parsed issue and answers lookups over its pages and articles, plus the download state
 * of the files they name. setParent must run first: it gives the issue and its pages the entry id
 * and base folder, and every file path built here or in a page starts with that folder.
 * checkDownloadState refreshes the flags on pages and media. isComplete and
 * getPartialContentProgress read those flags, and the progress sum stays cached until
 * invalidatePartialContentProgress clears it.
 */
package com.mibeno.theweeklyapp.android.model;

import android.content.Context;

import com.mibeno.theweeklyapp.android.data.job.JobBase;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An issue as parsed from its JSON: pages, articles, sections and issue-wide resources.
 */
public class Issue {

	private String id;
	private String name;
	private long releaseDate;
	private long modified;
	private List<String> resources = new ArrayList<String>();
	private List<Page> pages = new ArrayList<Page>();
	private List<Article> articles = new ArrayList<Article>();
	private List<Section> sections = new ArrayList<Section>();

	/**
	 * transient, so it is not read from the JSON; it stays null until setParent sets it.
	 */
	private transient String issueBasePath;
	/**
	 * Cached result of getPartialContentProgress, where -1 means not yet computed; volatile so a
	 * value written on one thread is seen by readers on another.
	 */
	private transient volatile long partialContentProgress = -1;

	/**
	 * Sets the ids from the owning entry on the issue and its children.
	 */
	void setParent(String entryId, String basePath) {
		id = entryId;
		issueBasePath = basePath;
		// Pages only get the base path; articles get both the id and the path through their own
		// setParent.
		for (Page page : pages) {
			page.setIssueBasePath(basePath);
		}
		for (Article article : articles) {
			article.setParent(entryId, basePath);
		}
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPrettyReleaseDate(Context context) {
		return IndexEntry.formatDate(releaseDate);
	}

	long getModified() {
		return modified;
	}

	public List<Page> getPages() {
		return pages;
	}

	/**
	 * @return the page with the 1-based number, or null
	 */
	public Page getPage(int number) {
		// Linear search by each page's own number, not its list position; with duplicate numbers
		// the first one wins.
		for (Page page : pages) {
			if (page.getNumber() == number) {
				return page;
			}
		}
		return null;
	}

	public int getLastPageNumber() {
		// Gives the highest number, not the count: pages numbered 1, 2 and 5 give 5, and no pages
		// give 0.
		int last = 0;
		for (Page page : pages) {
			last = Math.max(last, page.getNumber());
		}
		return last;
	}

	public List<Article> getArticles() {
		return articles;
	}

	public Article getArticle(String articleId) {
		int i = indexOfArticle(articleId);
		return i < 0 ? null : articles.get(i);
	}

	public Article getArticleForId(String articleId) {
		return getArticle(articleId);
	}

	public Article getNextArticleAfter(String articleId) {
		int i = indexOfArticle(articleId);
		// An unknown id gives -1 and so null, as does the last article, which has no successor.
		return i >= 0 && i + 1 < articles.size() ? articles.get(i + 1) : null;
	}

	public Article getPreviousArticleBefore(String articleId) {
		int i = indexOfArticle(articleId);
		// i > 0 rules out both the first article and an unknown id (-1).
		return i > 0 ? articles.get(i - 1) : null;
	}

	private int indexOfArticle(String articleId) {
		for (int i = 0; i < articles.size(); i++) {
			// If ids repeat, the first match wins.
			if (articles.get(i).getId().equals(articleId)) {
				return i;
			}
		}
		return -1;
	}

	public List<Section> getSections() {
		return sections;
	}

	public List<String> getResources() {
		return resources;
	}

	public String getIssueBasePath() {
		return issueBasePath;
	}

	public String getFilePathForResource(String resource) {
		// Plain concatenation: base path B and resource r.css give B/r.css.
		return issueBasePath + "/" + resource;
	}

	public File getFileForResource(String resource) {
		// Null when the file is not on disk, which isResourcesDownloaded relies on.
		return JobMaster.getInstance().getExistingFile(getFilePathForResource(resource));
	}

	public boolean isResourcesDownloaded() {
		// Asks the disk for each resource on every call; an empty list counts as downloaded.
		for (String resource : resources) {
			if (getFileForResource(resource) == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks which page and media files exist (background thread).
	 */
	void checkDownloadState(boolean force) {
		// Without force, only items not yet checked since loading touch the disk; with force, all
		// of them are re-checked.
		for (Page page : pages) {
			page.checkDownloadStateIfNecessary(force);
		}
		for (Article article : articles) {
			for (Media media : article.getMedias()) {
				media.checkDownloadStateIfNecessary(force);
			}
		}
		// The flags may just have changed, so the cached progress sum is cleared and recomputed on
		// the next read.
		invalidatePartialContentProgress();
	}

	/**
	 * All page PDFs and thumbnails, article media and resources are present. Only the resources are checked on disk.
	 */
	boolean isComplete() {
		for (Page page : pages) {
			if (!page.isPdfDownloaded() || !page.isThumbDownloaded()) {
				return false;
			}
		}
		for (Article article : articles) {
			for (Media media : article.getMedias()) {
				if (!media.isDownloaded()) {
					return false;
				}
			}
		}
		return isResourcesDownloaded();
	}

	public void invalidatePartialContentProgress() {
		partialContentProgress = -1;
	}

	/**
	 * The content on disk in the download job's units: PDF and media sizes, an indicative size per page thumbnail.
	 */
	long getPartialContentProgress() {
		long progress = partialContentProgress;
		// Recomputed only after an invalidation, and from the saved flags rather than the disk.
		if (progress < 0) {
			progress = 0;
			for (Page page : pages) {
				if (page.isPdfDownloaded()) {
					progress += page.getFileSize();
				}
				if (page.isThumbDownloaded()) {
					// Each thumbnail adds a fixed size, not its real one. Example: two pages with
					// downloaded PDFs of 1000 and 2000 and one downloaded thumbnail give 3000 plus
					// INDICATIVE_SIZE_THUMB, plus the sizes of any downloaded media.
					progress += JobBase.INDICATIVE_SIZE_THUMB;
				}
			}
			for (Article article : articles) {
				for (Media media : article.getMedias()) {
					if (media.isDownloaded()) {
						progress += media.getFileSize();
					}
				}
			}
			partialContentProgress = progress;
		}
		return progress;
	}
}

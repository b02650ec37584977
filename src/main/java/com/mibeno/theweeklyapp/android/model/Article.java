/*
 * An issue's article as read from JSON, plus two fields filled locally: the owning issue's id and
 * the favourite flag. setParent, which is package-private, stores the issue id and gives each
 * media the issue's base path. isDownloaded walks the media, asking each one to check its file
 * without forcing, and stops at the first one that is not downloaded.
 */
package com.mibeno.theweeklyapp.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An article of an issue, shown as HTML with its gallery media.
 */
public class Article extends ModelObject {

	private String id;
	private int page;
	private String title;
	private String body;
	private String shareTitle;
	private String shareUrl;
	private List<Media> medias = new ArrayList<Media>();

	// local state, saved with the index
	private String issueId;
	private boolean favorite;

	void setParent(String issueId, String issueBasePath) {
		this.issueId = issueId;
		for (Media media : medias) {
			media.setIssueBasePath(issueBasePath);
		}
	}

	public String getId() {
		return id;
	}

	public String getIssueId() {
		return issueId;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public int getPage() {
		return page;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public List<Media> getMedias() {
		return medias;
	}

	/**
	 * @return whether all media files are present
	 */
	public boolean isDownloaded() {
		for (Media media : medias) {
			media.checkDownloadStateIfNecessary(false);
			if (!media.isDownloaded()) {
				return false;
			}
		}
		// An article with no media counts as downloaded.
		return true;
	}
}

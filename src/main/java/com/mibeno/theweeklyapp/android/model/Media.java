package com.mibeno.theweeklyapp.android.model;

import com.mibeno.theweeklyapp.android.data.job.JobMaster;

/**
 * An image of an article's gallery.
 */
public class Media {

	private String path;
	private String caption;
	private long fileSize;

	// local state, saved with the index
	private boolean downloaded;

	private transient boolean checked;
	private transient String issueBasePath;

	void setIssueBasePath(String issueBasePath) {
		this.issueBasePath = issueBasePath;
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the local path, or null for an empty placeholder
	 */
	public String getFilePath() {
		return path == null ? null : issueBasePath + "/" + path;
	}

	public String getCaption() {
		return caption;
	}

	public long getFileSize() {
		return fileSize;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded() {
		downloaded = true;
	}

	public void checkDownloadStateIfNecessary(boolean force) {
		if (force || !checked) {
			downloaded = JobMaster.getInstance().getExistingFile(getFilePath()) != null;
			checked = true;
		}
	}
}

/*
 * One issue page: the paths of its PDF and thumbnail under the issue's folder, and flags telling
 * whether each is on disk. The flags are saved with the index. They are re-checked against the
 * disk once per load, or again on demand with force. resetThumbOnError clears the thumbnail so the
 * next download job fetches it again.
 */
package com.mibeno.theweeklyapp.android.model;

import android.content.Context;

import com.mibeno.theweeklyapp.android.data.job.JobMaster;

import java.io.File;
import java.util.List;

/**
 * A page of an issue: its PDF, its thumbnail and its link frames.
 */
public class Page extends ModelObject {

	private int number;
	private String url;
	private String thumb;
	private long fileSize;
	private List<Frame> frames;

	// local state, saved with the index
	private boolean pdfDownloaded;
	private boolean thumbDownloaded;

	/**
	 * transient, so it is false after each load and the first non-forced check reads the disk.
	 */
	private transient boolean checked;
	private transient String issueBasePath;

	public Page() {
	}

	public Page(int number) {
		this.number = number;
	}

	void setIssueBasePath(String issueBasePath) {
		this.issueBasePath = issueBasePath;
	}

	public int getNumber() {
		return number;
	}

	public List<Frame> getFrames() {
		return frames;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getUrlPath() {
		return url;
	}

	public String getThumbUrlPath() {
		return thumb;
	}

	public String getPdfFilePath() {
		// Joins the base path from setIssueBasePath with the relative url.
		return issueBasePath + "/" + url;
	}

	public String getThumbFilePath() {
		return issueBasePath + "/" + thumb;
	}

	public File getPdfFile() {
		return JobMaster.getInstance().getExistingFile(getPdfFilePath());
	}

	public File getThumbFile() {
		return JobMaster.getInstance().getExistingFile(getThumbFilePath());
	}

	public boolean isPdfDownloaded() {
		return pdfDownloaded;
	}

	public void setPdfDownloaded() {
		pdfDownloaded = true;
	}

	public boolean isThumbDownloaded() {
		return thumbDownloaded;
	}

	public void setThumbDownloaded() {
		thumbDownloaded = true;
	}

	public void checkDownloadStateIfNecessary(boolean force) {
		if (force || !checked) {
			pdfDownloaded = getPdfFile() != null;
			thumbDownloaded = getThumbFile() != null;
			// Once checked, later non-forced calls keep these flags.
			checked = true;
		}
	}

	/**
	 * The thumbnail does not decode: delete it so the next download job fetches it again.
	 */
	public void resetThumbOnError(Context context) {
		thumbDownloaded = false;
		// checked stays true so a non-forced check does not probe the disk again; the flag stays
		// false until setThumbDownloaded.
		checked = true;
		JobMaster.getInstance().deleteFileWithPath(getThumbFilePath());
	}
}

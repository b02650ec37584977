package com.mibeno.theweeklyapp.android.model;

import android.content.Context;
import android.os.AsyncTask;

import com.mibeno.theweeklyapp.analytics.DownloadStateKey;
import com.mibeno.theweeklyapp.android.data.URLService;
import com.mibeno.theweeklyapp.android.data.job.IssueJob;
import com.mibeno.theweeklyapp.android.data.job.JobMaster;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * An entry of the index: the server's data about an issue, plus the downloaded issue and local state.
 */
public class IndexEntry extends ModelObject {

	public interface DeleteCompleteListener {
		void onComplete();
	}

	private String id;
	private String name;
	private String title;
	private long releaseDate;
	private long modified;
	private long fileSize;
	private String baseURL;
	private String issueFile;
	private String thumb;

	// local state, saved with the index
	private Issue issue;
	private String language;
	private boolean updateAvailable;
	private boolean thumbDownloaded;

	private transient boolean thumbChecked;
	private transient boolean stateChecked;

	static String formatDate(long seconds) {
		DateFormat format = DateFormat.getDateInstance(DateFormat.LONG, JobMaster.getInstance().getCurrentLocale());
		return format.format(new Date(1000L * seconds));
	}

	public String getId() {
		return id;
	}

	public long getItemId() {
		return id.hashCode();
	}

	public boolean isValid() {
		return id != null && baseURL != null && issueFile != null;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public long getReleaseDate() {
		return releaseDate;
	}

	public String getPrettyReleaseDate(Context context) {
		return formatDate(releaseDate);
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public String getIssueFile() {
		return issueFile;
	}

	public Issue getIssue() {
		return issue;
	}

	/**
	 * Sets the downloaded issue, passes the ids down to its children and clears a pending update.
	 */
	public void setIssue(Issue issue) {
		this.issue = issue;
		updateAvailable = false;
		populateChildrenIds();
	}

	void populateChildrenIds() {
		if (issue != null) {
			issue.setParent(id, getIssueBasePath());
		}
	}

	/**
	 * The directory of the issue's files under a cache root, e.g. "issues/7".
	 */
	private String getIssueBasePath() {
		String path = URLService.getURLPathForStaticFile(JobMaster.getInstance().getContext(), baseURL);
		return path.startsWith("/") ? path.substring(1) : path;
	}

	/**
	 * Takes the texts and language of the server's entry (the index of another language has the same ids), and marks an
	 * update when it has newer content than the downloaded issue.
	 */
	void updateFromServer(IndexEntry serverEntry) {
		name = serverEntry.name;
		title = serverEntry.title;
		language = serverEntry.language;
		if (issue != null && serverEntry.modified > issue.getModified()) {
			updateAvailable = true;
		}
	}

	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	public boolean isFullyDownloaded() {
		Issue i = issue;
		return i != null && !updateAvailable && i.isComplete();
	}

	public boolean isPreviewReady() {
		Issue i = issue;
		return i != null && (i.getPartialContentProgress() >= IssueJob.INDICATIVE_SIZE_PRELOAD || isFullyDownloaded());
	}

	public long getPartialContentProgress() {
		Issue i = issue;
		return i == null ? 0 : i.getPartialContentProgress();
	}

	/**
	 * Checks off the UI thread which files exist, once unless forced, then notifies on the UI thread.
	 */
	public void startBackgroundDownloadStateCheckIfNecessary(final boolean force) {
		if (stateChecked && !force) {
			return;
		}
		stateChecked = true;
		JobMaster.getInstance().execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				checkThumbStateIfNecessary(true);
				Issue i = issue;
				if (i != null) {
					i.checkDownloadState(force);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				notifyChange();
			}
		});
	}

	public void checkThumbStateIfNecessary(boolean force) {
		if (force || !thumbChecked) {
			thumbDownloaded = getThumbFile() != null;
			thumbChecked = true;
		}
	}

	public boolean isThumbDownloaded() {
		return thumbDownloaded;
	}

	public void setThumbDownloaded() {
		thumbDownloaded = true;
	}

	public String getThumbPath() {
		return thumb;
	}

	public String getThumbURL() {
		return URLService.getURLForPDFPreviewImage(JobMaster.getInstance().getContext(), thumb);
	}

	public File getThumbFile() {
		return JobMaster.getInstance().getExistingFile(thumb);
	}

	/**
	 * The thumbnail does not decode: delete it so the next index update fetches it again.
	 */
	public void resetThumbOnError() {
		thumbDownloaded = false;
		thumbChecked = true;
		JobMaster.getInstance().deleteFileWithPath(thumb);
	}

	public void startBackgroundDeletion() {
		startBackgroundDeletion(null);
	}

	/**
	 * Stops a running download, deletes the issue's files in the background, then forgets the issue, saves the index and
	 * notifies this entry and the index on the UI thread, and finally the listener, if any.
	 */
	public void startBackgroundDeletion(final DeleteCompleteListener listener) {
		final JobMaster jobMaster = JobMaster.getInstance();
		if (jobMaster.getIssueJob(this) != null) {
			jobMaster.stopIssueDownload(this, DownloadStateKey.ABORTED);
		}
		final String path = getIssueBasePath();
		jobMaster.execute(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				jobMaster.deleteFileWithPath(path);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				issue = null;
				updateAvailable = false;
				jobMaster.saveIndexInBackground();
				notifyChange();
				jobMaster.getIndex().notifyChange();
				if (listener != null) {
					listener.onComplete();
				}
			}
		});
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IndexEntry && id.equals(((IndexEntry) o).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}

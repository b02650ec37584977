/*
 * Keeps the shared download index and the per-issue download jobs, and passes job events on to
 * registered listeners. The index is loaded in the background from the internal cache and then
 * from the external cache, and the index job starts only after both loads finish. Issue jobs are
 * kept in a map keyed by index entry, so each entry has at most one running job. When an issue or
 * index job completes, the map is updated and the index is saved again. Storage callbacks reload
 * the index, check download state or copy cached files to external storage. All files go through
 * the internal and external cache helpers here.
 */
package com.mibeno.theweeklyapp.android.data.job;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import ch.ixvano.data.RequestContext;

import com.mibeno.theweeklyapp.analytics.DownloadStateKey;
import com.mibeno.theweeklyapp.analytics.FifaAnalytics;
import com.mibeno.theweeklyapp.android.application.LanguageProvider;
import com.mibeno.theweeklyapp.android.model.Article;
import com.mibeno.theweeklyapp.android.model.Contact;
import com.mibeno.theweeklyapp.android.model.Index;
import com.mibeno.theweeklyapp.android.model.IndexEntry;
import com.mibeno.theweeklyapp.android.model.Issue;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Download jobs master. Has following tasks:
 * <ul>
 * <li>loads index and start its update
 * <li>Finds current downloads of each issues, if necessary starts download or provides download state
 * <li>clients notification about various download events
 * </ul>
 * 
 */
public class JobMaster implements JobBase.JobListener, ExternalStorageManager.Listener {
	/**
	 * Number of seconds subtracted from the current epoch seconds in deleteOldIssues; entries
	 * released before the result are deleted.
	 */
	private static final int MAX_ISSUE_DATE_IN_SECONDS = 15778458;

	/**
	 * Loads an index from baseDir on a background thread and puts its entries into the shared
	 * index on the UI thread. An optional single parameter is the current index, whose entries are
	 * passed to addUnknownEntriesAndSort on the loaded one.
	 */
	private final class IndexUpdater extends AsyncTask<Index, Void, Index> {
		File baseDir;
		Runnable postRunnable;

		public IndexUpdater(File baseDir, Runnable postRunnable) {
			this.baseDir = baseDir;
			this.postRunnable = postRunnable;
		}

		@Override
		protected Index doInBackground(Index... params) {
			Index newIndex = new Index();
			try {
				newIndex.load(baseDir);
				if (params.length == 1) {
					newIndex.addUnknownEntriesAndSort(params[0].getEntries(), true);
				}
			} catch (IOException e) {
				Log.e("Job", "index load error");
				newIndex = null;
			} catch (JsonSyntaxException e) {
				Log.e("Job", "index parse error, deleting", e);
				new File(baseDir, "index.json").delete();
				newIndex = null;
			}
			return newIndex;
		}

		@Override
		protected void onPostExecute(Index result) {
			if (result != null) {
				index.setEntries(result.getEntries());
				index.notifyChange();
			}
			if (postRunnable != null) {
				postRunnable.run();
			}
		}
	}

	/**
	 * Set only by createInstance, so getInstance returns null until that has been called.
	 */
	private static JobMaster instance;

	public static void createInstance(RequestContext rc) {
		instance = new JobMaster(rc);
	}

	public static JobMaster getInstance() {
		return instance;
	}

	private RequestContext requestContext;
	private IndexJob indexJob;
	/**
	 * At most one job per entry, since startIssueDownload reuses a mapped job. Entries are removed
	 * when a job is stopped, or when it completes while still mapped.
	 */
	private HashMap<IndexEntry, IssueJob> issueJobs;
	private final Index index;
	/**
	 * Weak references let a listener be garbage collected without calling removeListener; cleared
	 * references are skipped when events are passed on.
	 */
	private transient ArrayList<WeakReference<JobBase.JobListener>> jobListeners;

	/**
	 * Kept so a pending save can be cancelled when a newer save starts.
	 */
	private AsyncTask<Void, Void, Void> indexSaveTask;
	private LanguageProvider languageProvider;

	private JobMaster(RequestContext rc) {
		requestContext = rc;
		jobListeners = new ArrayList<WeakReference<JobBase.JobListener>>();
		index = new Index();
		issueJobs = new HashMap<IndexEntry, IssueJob>();
	}

	public IndexJob getIndexJob() {
		return indexJob;
	}

	/**
	 * setLanguageProvider must have been called first, because a new IndexJob takes its locale
	 * from the provider. If an index job is already running, no second one is started, and only
	 * its userInitiated flag is updated.
	 */
	public void loadAndStartIndexUpdate(final boolean userInitiated) {
		loadIndexInBackgroundIfNecessary(new Runnable() {
			@Override
			public void run() {
				Log.v("Job", "Index loaded " + index.toDebugStatusString());
				if (indexJob == null) {
					indexJob = new IndexJob(requestContext, index, JobMaster.this, languageProvider.getIndexLocale());
					execute(indexJob);
				}
				indexJob.setUserInitiated(userInitiated);
			}
		});
	}

	public IssueJob startArticleDownloadIfNecessary(IndexEntry entry,Article article) {
		return startIssueDownloadIfNecessary(entry, 0, 0,article);
	}

	/**
	 * Returns null when the entry is already fully downloaded. Otherwise it returns the entry's
	 * running job, or a new one. A basePdf or baseThumb of 0 means no page or thumbnail is
	 * requested: (entry, 3, 0, null) asks the job for page 3 and leaves its thumbnail request
	 * unchanged.
	 */
	public IssueJob startIssueDownloadIfNecessary(IndexEntry entry, int basePdf, int baseThumb,Article articleToDownload) {
		IssueJob issueJob = issueJobs.get(entry);
		if (!entry.isFullyDownloaded()) {
			return startIssueDownload(entry, basePdf, baseThumb,articleToDownload, issueJob);
		}
		return null;
	}

	private IssueJob startIssueDownload(IndexEntry entry, int basePdf, int baseThumb,Article articleToDownload, IssueJob issueJob) {
		// A new job is tracked for analytics, marked user-initiated and put into the map before it
		// starts, so a second call for the same entry finds and reuses it.
		if (issueJob == null) {
			FifaAnalytics.trackDownloadStart(entry);
			issueJob = new IssueJob(requestContext, entry, this);
			issueJob.setUserInitiated(true);
			issueJobs.put(entry, issueJob);
			execute(issueJob);
		}
		if (basePdf != 0) {
			issueJob.setUserRequestedPage(basePdf);
		}
		
		if (baseThumb != 0) {
			issueJob.setUserRequestedThumb(baseThumb);
		}
		
		if(null != articleToDownload){
			issueJob.setUserRequestedArticle(articleToDownload);
		}
		return issueJob;
	}

	@SuppressLint("NewApi")
	public <X, Y, Z> void execute(AsyncTask<X, Y, Z> task, boolean useThreadPoolIfPossible, X... params) {
		if (useThreadPoolIfPossible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// use thread pool on HC+
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	public <X, Y, Z> void execute(AsyncTask<X, Y, Z> task, X... params) {
		execute(task, true, params);
	}

	public void startIssueDownloadIfNecessary(IndexEntry entry) {
		startIssueDownloadIfNecessary(entry, 0, 0,null);
	}

	public Index getIndex() {
		return index;
	}

	@Override
	public void onJobError(JobBase job, Exception exception) {
		// UnknownHostException is logged by its message only; other exceptions are logged with
		// their stack trace.
		logException(exception);

		for (WeakReference<JobBase.JobListener> w : jobListeners) {
			JobBase.JobListener l = w.get();
			if (l != null) {
				l.onJobError(job, exception);
			}
		}
	}

	@Override
	public void onJobCancelled(JobBase jobBase) {
		for (WeakReference<JobBase.JobListener> w : jobListeners) {
			JobBase.JobListener l = w.get();
			if (l != null) {
				l.onJobCancelled(jobBase);
			}
		}
	}

	@Override
	public void onJobSuccess(JobBase jobBase) {
		for (WeakReference<JobBase.JobListener> w : jobListeners) {
			JobBase.JobListener l = w.get();
			if (l != null) {
				l.onJobSuccess(jobBase);
			}
		}
	}

	@Override
	public void onJobFailed(JobBase jobBase) {
		for (WeakReference<JobBase.JobListener> w : jobListeners) {
			JobBase.JobListener l = w.get();
			if (l != null) {
				l.onJobFailed(jobBase);
			}
		}
	}

	private void logException(Exception exception) {
		if (exception instanceof UnknownHostException) {
			Log.e("JOB", "UnknownHostException " + exception.getMessage());
		} else {
			Log.e("JOB", "Download exception", exception);
		}
	}

	@Override
	public void onJobProgress(JobBase job, long progress, long total) {
		// Iterates over a copy, so a listener may add or remove listeners from inside its
		// callback.
		List<WeakReference<JobBase.JobListener>> listeners = new ArrayList<WeakReference<JobBase.JobListener>>(jobListeners);
		for (WeakReference<JobBase.JobListener> w : listeners) {
			JobBase.JobListener l = w.get();
			if (l != null) {
				l.onJobProgress(job, progress, total);
			}
		}
	}

	@Override
	public void onJobComplete(JobBase job) {
		// Clearing indexJob lets the next loadAndStartIndexUpdate create a new index job.
		if (indexJob == job) {
			indexJob = null;
			saveIndexInBackground();

		} else if (job instanceof IssueJob) {
			// a stopped job ends late: stopping already unmapped it (its entry may have a newer job) and tracked its end
			if (getIssueJob(((IssueJob) job).getEntry()) == job) {
				removeJob(job);
				FifaAnalytics.trackDownloadEnd(DownloadStateKey.COMPLETED);
			}
			saveIndexInBackground();

		} else if (!(job instanceof ContactJob)) {
			Log.e("Job", "Unexpected completed download " + job);
		}

		List<WeakReference<JobBase.JobListener>> listeners = new ArrayList<WeakReference<JobBase.JobListener>>(jobListeners);
		for (WeakReference<JobBase.JobListener> w : listeners) {
			JobBase.JobListener l = w.get();
			if (l != null) {
				l.onJobComplete(job);
			}
		}
	}

	private void removeJob(JobBase job) {
		issueJobs.remove(((IssueJob) job).getEntry());
	}

	public void addListener(JobBase.JobListener listener) {
		if (!containsListener(listener)) {
			jobListeners.add(new WeakReference<JobBase.JobListener>(listener));
		}
	}

	/**
	 * Compares by identity, so the same listener object is registered only once.
	 */
	private boolean containsListener(JobBase.JobListener listener) {
		for (WeakReference<JobBase.JobListener> l : jobListeners) {
			if (l.get() == listener) {
				return true;
			}
		}
		return false;
	}

	public void removeListener(JobBase.JobListener listener) {
		for (WeakReference<JobBase.JobListener> w : jobListeners) {
			if (w.get() == listener) {
				jobListeners.remove(w);
				// Stops iterating right after the removal, so the changed list is not walked any
				// further.
				break;
			}
		}
	}

	public IssueJob getIssueJob(IndexEntry entry) {
		return issueJobs.get(entry);
	}

	public void submitContact(Contact contact, JobBase.JobListener delegate) {
		ContactJob job = new ContactJob(requestContext, contact, delegate);
		execute(job);
	}

	public boolean stopIssueDownload(Issue issue) {
		IndexEntry entry = index.getEntryForIssue(issue);
		if (entry != null) {
			return stopIssueDownload(entry, DownloadStateKey.ABORTED);
		}
		return false;
	}

	/**
	 * The end is tracked for analytics with the given state even when no job exists. Listeners are
	 * notified before the job is cancelled with interruption. The job is then unmapped, so a late
	 * onJobComplete for it no longer changes the map. Returns false when no job was mapped.
	 */
	public boolean stopIssueDownload(IndexEntry item, DownloadStateKey state) {
		boolean stopped = true;

		FifaAnalytics.trackDownloadEnd(state);

		IssueJob issueJob = getIssueJob(item);
		if (issueJob != null) {
			Log.i("Job", "Issue " + item.getId() + " download cancelled");
			issueJob.notifyProgressChange();
			issueJob.notifyChange();
			issueJob.cancel(true);
			removeJob(issueJob);
		} else {
			stopped = false;
		}
		return stopped;
	}

	/**
	 * stops all issue jobs except for the following ones
	 */
	public boolean stopAllIssueDownloadExceptFor(IndexEntry... exceptions) {
		boolean stopped = false;

		List<IndexEntry> exceptionList = Arrays.asList(exceptions);

		// Iterates over a copy of the keys, because stopIssueDownload removes entries from the
		// map. Returns true if at least one job was stopped.
		for (IndexEntry entry : new ArrayList<IndexEntry>(issueJobs.keySet())) {
			if (!exceptionList.contains(entry)) {
				stopped |= stopIssueDownload(entry, DownloadStateKey.PAUSED);
			}
		}

		return stopped;
	}

	public Context getContext() {
		return requestContext.getContext();
	}

	public File getInternalCacheDir() {
		return getContext().getCacheDir();
	}

	/**
	 * Returns null unless external storage is mounted, so callers can fall back to the internal
	 * cache.
	 */
	public File getExternalCacheDirForWriting() {
		// returns the external cache dir only when the storage is mounted
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			return getContext().getExternalCacheDir();
		}
		return null;
	}

	public File getExternalCacheDirForReading() {
		// Does not check the mount state.
		return getContext().getExternalCacheDir();
	}

	public File getWriteableCacheDir() {
		File externalCacheDir = getExternalCacheDirForWriting();
		if (externalCacheDir == null) {
			externalCacheDir = getInternalCacheDir();
		}

		return externalCacheDir;
	}

	public File getExistingInternalFile(String path) {
		File internalFile = new File(getInternalCacheDir(), path);
		if (!internalFile.exists()) {
			internalFile = null;
		}
		return internalFile;
	}

	public File getExistingExternalFile(String path) {
		File externalCacheDir = getExternalCacheDirForReading();
		if (externalCacheDir != null) {
			File externalFile = new File(externalCacheDir, path);
			if (externalFile.exists()) {
				return externalFile;
			}
		}

		return null;
	}

	/**
	 * The internal cache takes precedence: a path found in both caches resolves to the internal
	 * file. Returns null for a null path or when the file is in neither cache.
	 */
	public File getExistingFile(String path) {
		File existingFile = null;

		if (path == null) {
			return null;
		}

		File internalFile = getExistingInternalFile(path);
		if (internalFile == null) {
			existingFile = getExistingExternalFile(path);

		} else {
			existingFile = getExistingInternalFile(path);
		}
		return existingFile;
	}

	/**
	 * Returns the target only when it does not exist yet or overwrite is set; otherwise null, so
	 * existing external copies are kept.
	 */
	private File getWriteableExternalFile(String path, boolean overwrite) {
		File externalCacheDir = getExternalCacheDirForReading();
		if (externalCacheDir != null) {
			File externalFile = new File(externalCacheDir, path);
			if (!externalFile.exists() || overwrite) {
				return externalFile;
			}
		}
		return null;
	}

	/**
	 * Duplicates a single file from the internal to the external cache.
	 * 
	 * @return success
	 */
	public boolean duplicateToExternal(final String path, boolean overwrite) {
		// Copies only when the internal file exists and the external target may be written;
		// otherwise nothing is copied and false is returned.
		final File externalFile = getWriteableExternalFile(path, overwrite);
		final File internalFile = getExistingInternalFile(path);
		if (internalFile != null && externalFile != null) {
			return copyFiles(internalFile, externalFile);
		} else {
			return false;
		}
	}

	/**
	 * Simply copies files.
	 * 
	 * @return success
	 */
	private boolean copyFiles(File input, File output) {
		// Declared outside the try, so the input stream can still be closed when opening the
		// output throws FileNotFoundException.
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(input);
			FileOutputStream outputStream = new FileOutputStream(output);
			try {
				IOUtils.copy(inputStream, outputStream);
				return true;
			} catch (IOException e) {
				return false;
			} finally {
				IOUtils.closeQuietly(inputStream);
				IOUtils.closeQuietly(outputStream);
			}
		} catch (FileNotFoundException e) {
			IOUtils.closeQuietly(inputStream);
			return false;
		}
	}

	@Override
	public void onStorageBecomesUnavailable() {
		checkAllIndexEntriesInBackground(true);
	}

	@Override
	public void onStorageBecomesAvailable() {
		// reload the index from the external storage
		IndexUpdater task = new IndexUpdater(getExternalCacheDirForReading(), new Runnable() {

			@Override
			public void run() {
				checkAllIndexEntriesInBackground(false);
			}
		});
		execute(task, index);
	}

	/**
	 * Duplicates all internal to external without changing download progress
	 */
	private void duplicateInternalToExternal() {
		// File.list returns null when the cache directory cannot be listed. index.json is skipped
		// here because saveIndexInBackground copies it with overwrite, while other files are
		// copied only when no external copy exists yet.
		String[] names = getInternalCacheDir().list();
		if (names != null) {
			int count = 0;
			for (int i = 0; i < names.length; i++) {
				if (!names[i].equals("index.json")) {
					boolean success = duplicateToExternal(names[i], false);
					if (success) {
						count++;
					}
				}
			}
			Log.i("Job", "duplicated " + count + " to external");
		}
	}

	@Override
	public void onStorageBecomesWriteable() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				duplicateInternalToExternal();
				return null;
			}
		};
		execute(task);
	}

	public void loadIndexInBackgroundIfNecessary(Runnable runnable) {
		// An empty index means it has not been loaded yet, so it is loaded in the background.
		// Otherwise the runnable runs right away on the caller's thread.
		if (index.isEmpty()) {
			loadIndexInBackground(runnable);
		} else {
			runnable.run();
		}
	}

	private void loadIndexInBackground(final Runnable runnable) {
		// Loads the internal index first. Then it loads the external one with the current index as
		// parameter, and only after both does the runnable run.
		IndexUpdater task = new IndexUpdater(getInternalCacheDir(), new Runnable() {
			@Override
			public void run() {
				// load external index to override some entries from internal
				new IndexUpdater(getExternalCacheDirForReading(), runnable).execute(index);
			}
		});
		execute(task, index);
	}

	/**
	 * delete a file from the disk(both cache as from the external dir
	 * 
	 * @param path
	 *            the path to the folder
	 */
	public void deleteFileWithPath(String path) {
		// The external copy is deleted only while storage is mounted; the internal copy is always
		// attempted.
		if (path != null) {
			File externalCacheDir = getExternalCacheDirForWriting();
			if (externalCacheDir != null) {
				File externalCacheFile = new File(externalCacheDir, path);
				deleteRecursive(externalCacheFile);
			}

			File file = new File(getInternalCacheDir(), path);
			deleteRecursive(file);
		}
	}

	/**
	 * Children are deleted first, so a directory is empty by the time it is deleted itself. Each
	 * entry is renamed to its path followed by the current milliseconds, and that renamed path is
	 * then deleted.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		// delete recursively
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		Log.d("JobMaster", "deleting " + fileOrDirectory.getAbsolutePath());

		// rename the file and delete the renamed temp file
		File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
		fileOrDirectory.renameTo(to);
		to.delete();
	}

	/**
	 * Start a background task that saves the index to the internal storage and duplicates it to the external storage. If there's a
	 * task pending, we will cancel it first so we don't save an old version of our index.
	 */
	public void saveIndexInBackground() {
		// cancel(false) does not interrupt a save already running; it only keeps a pending one
		// from starting.
		if (indexSaveTask != null) {
			indexSaveTask.cancel(false);
		}
		// Saves to the internal cache first, then copies index.json to external storage,
		// overwriting any older copy there.
		indexSaveTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					index.save(getInternalCacheDir());
					Log.v("Job", "Index saved " + index.toDebugStatusString());

					duplicateToExternal("index.json", true);
				} catch (IOException e) {
					Log.e("Viewer", "Index save", e);
				}
				return null;
			}
		};
		execute(indexSaveTask);
	}

	private void checkAllIndexEntriesInBackground(boolean forceCheck) {
		List<IndexEntry> entries = index.getEntries();
		for (IndexEntry entry : entries) {
			entry.startBackgroundDownloadStateCheckIfNecessary(forceCheck);
		}
	}

	/**
	 * Throws IllegalArgumentException when the issue has no index entry.
	 */
	public void startIssueDownloadIfNecessary(Issue issue, int basePdf, int baseThumb) {
		IndexEntry entry = index.getEntryForIssue(issue);
		if (entry == null) {
			throw new IllegalArgumentException("Issue without entry " + issue.getId());
		}
		startIssueDownloadIfNecessary(entry, basePdf, baseThumb,null);
	}

	public void setLanguageProvider(LanguageProvider languageProvider) {
		this.languageProvider = languageProvider;
	}

	public void deleteOldIssues() {
		// Entries older than the cutoff start their background deletion and are removed from the
		// index list through the iterator. Listeners are notified once after the loop.
		int oldest = (int) (System.currentTimeMillis() / 1000) - MAX_ISSUE_DATE_IN_SECONDS;
		Iterator<IndexEntry> iterator = index.getEntries().iterator();
		while (iterator.hasNext()) {
			IndexEntry entry = iterator.next();
			if (entry.getReleaseDate() < oldest) {
				entry.startBackgroundDeletion();
				iterator.remove();
			}
		}
		index.notifyChange();
	}

	/**
	 * en, fr and de map to fixed country locales. Any other code returns the first available
	 * locale with that language, e.g. "it" gives the first available Italian locale; if none
	 * matches, UK is returned.
	 */
	public Locale getCurrentLocale() {
		String indexLocale = languageProvider.getIndexLocale();

		if ("en".equals(indexLocale)) {
			return Locale.UK;
		} else if ("fr".equals(indexLocale)) {
			return Locale.FRANCE;
		} else if ("de".equals(indexLocale)) {
			return Locale.GERMANY;
		} else {

			Locale[] availableLocales = Locale.getAvailableLocales();
			for (int i = 0; i < availableLocales.length; i++) {
				if (availableLocales[i].getLanguage().equals(indexLocale)) {
					return availableLocales[i];
				}
			}

			return Locale.UK;
		}
	}
}

package ch.ixvano.data;

import ch.ixvano.data.resultHandler.ResultHandler;
import ch.ixvano.data.tasks.FileRequestTask;
import ch.ixvano.data.tools.LinkedBlockingDeque;
import ch.ixvano.data.tools.PreloadableFile;

import java.io.File;

/**
 * Uses {@link PreloadableFile} instances to load files from the
 * Internet into the cache. Works and can be used similar to a
 * {@link ThreadPoolExecutor}, but loads only one file at a time.
 * 
 * 
 * @see PreloadableFile
 */
public class FilePreloader {
	private LinkedBlockingDeque<PreloadableFile> queue;
	private RequestFactory factory;
	private FilePreloaderListener listener;
	private boolean running;
	private FileRequestTask currentTask;
	private int filesToLoad;

	public FilePreloader(RequestFactory factory) {
		this.queue = new LinkedBlockingDeque<PreloadableFile>();
		this.factory = factory;
	}

	public void setListener(FilePreloaderListener listener) {
		this.listener = listener;
	}

	public void addFile(PreloadableFile fileToPreload) {
		this.queue.offerLast(fileToPreload);

		// This makes sure the progress in onProgress has values between 0 and
		// 100 because "filesToLoad" will be the maximum value possible for
		// "filesLoadedSoFar" in processQueue()
		this.filesToLoad = this.queue.size();
	}

	public void start() {
		this.running = true;
		this.processQueue();
	}

	public void stop() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
		}
		this.running = false;
	}

	private void processQueue() {
		if (this.running) {
			if (this.listener != null) {
				int filesLoadedSoFar = this.filesToLoad - this.queue.size();
				int progress = Math
						.round((((float) filesLoadedSoFar / this.filesToLoad)) * 100);
				this.listener.onProgress(progress);
			}

			PreloadableFile file = this.queue.poll();
			if (file != null) {
				this.loadOneFile(file);
			} else {
				if(this.listener != null) {
					this.listener.onComplete();
				}
				this.running = false;
			}
		}
	}

	private void loadOneFile(final PreloadableFile file) {
		this.currentTask = this.factory.getFileRequestTask(file.getUrl(),
				file.getCacheFilePath());

		this.currentTask.setForceReload(file.isForceReload());
		this.currentTask.setForceReloadIfCacheIsOlderThan(file
				.getMaxCacheTime());
		this.currentTask.setServerModifiedTime(file.getServerModifiedTime());

		this.currentTask.setResultHandler(new ResultHandler<File>() {

			@Override
			public void onResult(File result) {
				// nothing to do
			}

			@Override
			public void onError(Error error) {
				if (file.getMaxAttempts() > file.addAttempt()) {
					FilePreloader.this.queue.offerFirst(file);
				}
			}

			@Override
			public void onComplete() {
				FilePreloader.this.processQueue();
			}

			@Override
			public void onCancelled() {
				FilePreloader.this.queue.offerFirst(file);
			}

		});
		this.currentTask.execute();
	}
}

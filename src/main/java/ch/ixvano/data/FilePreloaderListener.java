package ch.ixvano.data;

/**
 * Used to get information about the progress of a
 * {@link FilePreloader#addFile(PreloadableFile) FilePreloader}.
 * 
 * 
 */
public interface FilePreloaderListener {
	/**
	 * Called before each file is loaded and once all files are loaded.
	 * 
	 * @param progress
	 *            a number between 0 and 100
	 */
	public void onProgress(int progress);

	/**
	 * Called if all files of a {@link FilePreloader} instance have been loaded.
	 */
	public void onComplete();
}

/*
 * Declares factory methods that each build one kind of request task from a URL, with overloads
 * that add a cache folder, a cache file path, a file name or a caching key. Callers then configure
 * and run the returned task themselves. FilePreloader, for example, gets each of its tasks from
 * getFileRequestTask with a URL and a cache path, then sets reload options and a result handler
 * before executing it.
 */
package ch.ixvano.data;

import android.widget.ImageView;

import ch.ixvano.data.resultHandler.GsonResult;
import ch.ixvano.data.resultHandler.ResultHandler;
import ch.ixvano.data.tasks.FileRequestTask;
import ch.ixvano.data.tasks.GsonRequestTask;
import ch.ixvano.data.tasks.ImageInViewLoaderTask;
import ch.ixvano.data.tasks.ImageRequestTask;
import ch.ixvano.data.tasks.ImageRequestTaskWithMemCache;
import ch.ixvano.data.tasks.JsonRequestTask;
import ch.ixvano.data.tasks.JsonRequestTaskWithCaching;
import ch.ixvano.data.tasks.StringRequestTask;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Predefines the arguments for specialized request tasks such as
 * {@link FileRequestTask} with a cache folder.
 * 
 * Makes it compfortable to use request tasks because most times only
 * the URL needs to be specified to avoid boilerplate code when using this
 * library.
 * 
 */
public interface RequestFactory {
	
	public JsonRequestTask getJsonRequestTask(String url);

	/**
	 * Without a cache location, where the cache lives is up to the implementation.
	 */
	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url);

	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url,
			File cacheDir);

	/**
	 * Unlike the cacheDir overload, cacheFilePath names the cache file itself rather than its
	 * folder.
	 */
	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url,
			String cacheFilePath);

	/**
	 * Adds a caching key to the folder variant.
	 */
	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url,
			File cacheDir, String cachingKey);
	
	public <T> GsonRequestTask<T> getGsonRequestTask(Type type, String url);
	
	/**
	 * The handler's result type is GsonResult of T, matching the task's type parameter, so type
	 * must describe that same T.
	 */
	public <T> GsonRequestTask<T> getGsonRequestTask(Type type, String url,
			ResultHandler<GsonResult<T>> resultHandler);

	public ImageRequestTask getImageRequestTask(String url);

	/**
	 * Here the cache folder is given as a String path, unlike the File used by the JSON overloads.
	 */
	public ImageRequestTask getImageRequestTask(String url, String cacheDir);

	public ImageRequestTaskWithMemCache getImageRequestTaskWithMemCache(
			String url);

	public ImageRequestTaskWithMemCache getImageRequestTaskWithMemCache(
			String url, String cacheDir);

	public FileRequestTask getFileRequestTask(String url);

	/**
	 * fullFile is the complete target file, while the next overload takes only a folder.
	 */
	public FileRequestTask getFileRequestTask(String url, File fullFile);

	public FileRequestTask getFileRequestTask(String url, String cacheDir);

	/**
	 * Splits the target into a file name and the folder that holds it.
	 */
	public FileRequestTask getFileRequestTask(String url, String fileName,
			File cacheDir);
	
	public ImageInViewLoaderTask getImageInViewLoaderTask(String url, ImageView imageView);

	public StringRequestTask getStringRequestTask(String url);

}

/*
 * Builds the library's background request tasks (plain strings, JSON, Gson, files and images),
 * each with a fresh request context built from the Android context given to the constructor. Every
 * get method only constructs a task and passes it through manageTask, which registers it with the
 * optional TaskManager. The caller still has to execute the task, either directly or through
 * executeTask. loadImageInView is the one path that also starts its task. A TaskManager must be
 * set before tasks are created for them to be tracked and later cancelled together.
 */
package ch.ixvano.data.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import ch.ixvano.data.DefaultRequestContext;
import ch.ixvano.data.RequestContext;
import ch.ixvano.data.RequestFactory;
import ch.ixvano.data.resultHandler.GsonResult;
import ch.ixvano.data.resultHandler.ResultHandler;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class DefaultRequestTaskFactory implements RequestFactory {
	/**
	 * Android context handed to each DefaultRequestContext that createRequestContext builds.
	 */
	protected Context context;

	/**
	 * Optional; until setTaskManager is called it stays null and manageTask tracks nothing.
	 */
	protected TaskManager taskManager;
	protected ArrayList<BasicNameValuePair> defaultGetParams;

	public DefaultRequestTaskFactory(Context context) {
		this.context = context;
	}

	public void setTaskManager(TaskManager taskManager) {
		this.taskManager = taskManager;
	}

	/**
	 * Registers the task when a manager is set and hands back the same instance with its concrete
	 * type, so each factory method can return it in one line. Tasks created before setTaskManager
	 * are never registered, so cancelTasks will not reach them.
	 */
	protected <T extends AsyncTask<?, ?, ?>> T manageTask(T task) {
		if (taskManager != null) {
			taskManager.manageTask(task);
		}
		return task;
	}
	
	public StringRequestTask getStringRequestTask(String url) {
		StringRequestTask task = new StringRequestTask(createRequestContext(), url);
		return manageTask(task);
	};

	public JSONObjectRequestTask getJSONObjectRequestTask(String url) {
		JSONObjectRequestTask task = new JSONObjectRequestTask(createRequestContext(), url);
		return manageTask(task);
	};

	public JSONArrayRequestTask getJSONArrayRequestTask(String url) {
		JSONArrayRequestTask task = new JSONArrayRequestTask(createRequestContext(), url);
		return manageTask(task);
	};

	public JsonRequestTask getJsonRequestTask(String url) {
		JsonRequestTask task = new JsonRequestTask(createRequestContext(), url);
		return manageTask(task);
	};

	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url) {
		JsonRequestTaskWithCaching task = new JsonRequestTaskWithCaching(createRequestContext(), url);
		return manageTask(task);
	};
	
	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url, File cacheDir) {
		JsonRequestTaskWithCaching task = new JsonRequestTaskWithCaching(createRequestContext(), url, cacheDir);
		return manageTask(task);
	};
	
	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url, String cacheFilePath) {
		JsonRequestTaskWithCaching task = new JsonRequestTaskWithCaching(createRequestContext(), url, cacheFilePath);
		return manageTask(task);
	};
	
	public JsonRequestTaskWithCaching getJsonRequestTaskWithCaching(String url, File cacheDir, String cacheFilePath) {
		// The factory takes the directory before the path, but the task constructor takes the path
		// first, so the two arguments are swapped here.
		JsonRequestTaskWithCaching task = new JsonRequestTaskWithCaching(createRequestContext(), url, cacheFilePath, cacheDir);
		return manageTask(task);
	};
	
	public FileRequestTask getFileRequestTask(String url) {
		FileRequestTask task = new FileRequestTask(createRequestContext(), url);
		return manageTask(task);
	};

	public FileRequestTask getFileRequestTask(String url, File cacheDir) {
		FileRequestTask task = new FileRequestTask(createRequestContext(), url, cacheDir);
		return manageTask(task);
	};

	public FileRequestTask getFileRequestTask(String url, String cacheFilePath) {
		FileRequestTask task = new FileRequestTask(createRequestContext(), url, cacheFilePath);
		return manageTask(task);
	};
	
	public FileRequestTask getFileRequestTask(String url, String cacheFilePath, File cacheDir) {
		FileRequestTask task = new FileRequestTask(createRequestContext(), url, cacheFilePath, cacheDir);
		return manageTask(task);
	};
	
	public ImageInViewLoaderTask getImageInViewLoaderTask(String url, ImageView imageView) {
		ImageInViewLoaderTask task = new ImageInViewLoaderTask(createRequestContext(), imageView, url);
		return manageTask(task);
	}

	/**
	 * Loads the image from the given url in a background thread within the given imageView. It adjusts the imageViews height
	 * so the ratio between width and height of the image is preserved.
	 * 
	 * @param url
	 * @param imageView
	 * @param useThreadPoolIfPossible
	 * @return the AsyncTask used for loading the image
	 */
	@SuppressLint("NewApi")
	public ImageInViewLoaderTask loadImageInView(String url, ImageView imageView, boolean useThreadPoolIfPossible) {
		// Created through the factory method so the task is registered with the TaskManager before
		// it starts; the view tag and the height adjustment happen inside the task.
		ImageInViewLoaderTask task = getImageInViewLoaderTask(url, imageView);
		executeTask(task, useThreadPoolIfPossible);
		return task;
	}

	/**
	 * Executes an AsyncTask using the thread pool executors if possible. Makes it possible to execute several
	 * AsyncTasks in parallel.
	 * 
	 * @param task
	 * @param useThreadPoolIfPossible
	 */
	@SuppressLint("NewApi")
	public <X, Y, Z> void executeTask(AsyncTask<X, Y, Z> task, boolean useThreadPoolIfPossible, X... params) {
		// executeOnExecutor only exists from Honeycomb on, which is why the version check guards
		// it and the NewApi lint warning is suppressed. From that version execute runs tasks one
		// after another on a shared serial executor, so the thread pool is what lets several loads
		// proceed in parallel.
		if (useThreadPoolIfPossible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}

	/**
	 * Wrapper for {@link #loadImageInView(String, ImageView, boolean)} using a thread pool if possible.
	 * 
	 * @param url
	 * @param imageView
	 */
	public ImageInViewLoaderTask loadImageInView(String url, ImageView imageView) {
		// Defaults to the thread pool, so several views in a list can load at the same time.
		return loadImageInView(url, imageView, true);
	}
	
	public ImageRequestTask getImageRequestTask(String url) {
		ImageRequestTask task = new ImageRequestTask(createRequestContext(), url);
		return manageTask(task);
	}
	
	public ImageRequestTask getImageRequestTask(String url, String cacheFilePath) {
		ImageRequestTask task = new ImageRequestTask(createRequestContext(), url, cacheFilePath);
		return manageTask(task);
	}
	
	public ImageRequestTaskWithMemCache getImageRequestTaskWithMemCache(String url) {
		ImageRequestTaskWithMemCache task = new ImageRequestTaskWithMemCache(createRequestContext(), url);
		return manageTask(task);
	}

	public ImageRequestTaskWithMemCache getImageRequestTaskWithMemCache(String url, String cacheFilePath) {
		ImageRequestTaskWithMemCache task = new ImageRequestTaskWithMemCache(createRequestContext(), url, cacheFilePath);
		return manageTask(task);
	}

	/**
	 * Simple Gson request for the given type; the type can be built with Gson's TypeToken.
	 */
	public <T> GsonRequestTask<T> getGsonRequestTask(Type type, String url) {
		GsonRequestTask<T> task = new GsonRequestTask<T>(type, createRequestContext(), url);
		return manageTask(task);
	}

	/**
	 * Each task gets its own new context object; subclasses can override this to supply a
	 * different RequestContext.
	 */
	protected RequestContext createRequestContext() {
		return new DefaultRequestContext(context);
	}

	public <T> GsonRequestTask<T> getGsonRequestTask(Type type, String url, ResultHandler<GsonResult<T>> resultHandler) {
		GsonRequestTask<T> task = new GsonRequestTask<T>(type, createRequestContext(), url);
		// The handler is attached before the task is registered or returned, so it is in place
		// before the caller can start the task.
		task.setResultHandler(resultHandler);
		return manageTask(task);
	}
	
}

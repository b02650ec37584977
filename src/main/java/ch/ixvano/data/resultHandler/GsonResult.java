package ch.ixvano.data.resultHandler;

import java.io.File;

/**
 * The server's JSON answer read by Gson: status (0 = success), statusText and the data as T.
 */
public class GsonResult<T> {
	private int status;
	private String statusText;
	private T data;
	private transient File cacheFile;

	public int getStatus() {
		return this.status;
	}

	public String getStatusText() {
		return this.statusText;
	}

	public T getData() {
		return this.data;
	}

	public File getCacheFile() {
		return this.cacheFile;
	}

	public void setCacheFile(File cacheFile) {
		this.cacheFile = cacheFile;
	}

}

/*
 * Adds a file cache to DataRequestTask: getBytesFromCacheOrURL serves the body from a cache file
 * or downloads it and saves a copy. shouldReload decides which way to go from a force flag, the
 * server's modified time and a maximum age, and a failed reload falls back to an existing cache
 * file. The file sits under the cache directory and an optional subfolder, named by the given path
 * or by Tools.md5 of the raw URL. Cancelling deletes a file this task started writing, and any
 * error deletes the cache file.
 */
package ch.ixvano.data.tasks;

import ch.ixvano.data.RequestContext;
import ch.ixvano.tools.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;

abstract class DataRequestTaskWithCaching<T> extends DataRequestTask<T> {
    /**
     * Milliseconds; a negative value means the cache never expires by age and zero means it is
     * always reloaded.
     */
    private long maxCacheAge = -1;
    /**
     * Seconds, as compared against lastModified / 1000; zero or less switches the check off.
     */
    private int serverModifiedTime = 0;
    private boolean forceReload = false;
    private boolean cacheFileWritten;
    private final File cacheDir;
    private String cacheFilePath;

    /**
     * @param url
     *            raw URL
     */
    DataRequestTaskWithCaching(RequestContext requestContext, String url) {
	super(requestContext, url);
	cacheDir = context.getCacheDir();
    }

    DataRequestTaskWithCaching(RequestContext requestContext, String url, File cacheDir) {
	super(requestContext, url);
	this.cacheDir = cacheDir;
    }

    DataRequestTaskWithCaching(RequestContext requestContext, String url, String cacheFilePath) {
	super(requestContext, url);
	this.cacheFilePath = cacheFilePath;
	cacheDir = context.getCacheDir();
    }
    
    DataRequestTaskWithCaching(RequestContext context, String url, String cacheFilePath, File cacheDir) {
	super(context, url);
	this.cacheFilePath = cacheFilePath;
	this.cacheDir = cacheDir;
    }

    public void setForceReloadIfCacheIsOlderThan(long maxAllowedCacheAge) {
	this.maxCacheAge = maxAllowedCacheAge;
    }

    public void setForceReload(boolean forceReload) {
	this.forceReload = forceReload;
    }

    public void setServerModifiedTime(int modifiedTime) {
	this.serverModifiedTime = modifiedTime;
    }

    protected byte[] getBytesFromCacheOrURL() throws Exception {
	byte[] result;
	// With a usable cache, an unreadable or missing file falls back to the network. On a reload, a
	// network failure falls back to an existing cache file and is rethrown only when none exists.
	if (!shouldReload()) {
	    try {
		result = getBytesFromCache();
	    } catch (FileNotFoundException e) {
		result = getBytesFromURLAndSaveInCache();
	    } catch (IOException e) {
		result = getBytesFromURLAndSaveInCache();
	    }
	} else {
	    try {
		result = getBytesFromURLAndSaveInCache();
	    } catch (Exception e) {
		e.printStackTrace();
		if (!getCacheFile().exists()) {
		    throw e;
		} else {
		    result = getBytesFromCache();
		}
	    }
	}
	return result;
    }

    protected boolean shouldReload() {
        boolean reload = true;
	File cacheFile = getCacheFile();
	if (forceReload || !cacheFile.exists()) {
	    reload = true;
	} else {
	    long now = new Date().getTime();
	    long lastModified = cacheFile.lastModified();
	    // Example with maxCacheAge 60000: lastModified 1000000 ms and now 1070000 ms give 1060000
	    // < 1070000, so the cache is too old and is reloaded.
	    if (serverModifiedTime > 0 && lastModified / 1000 < serverModifiedTime) { // cache is older than the server's version
		reload = true;
	    } else if (maxCacheAge < 0) {
		reload = false;
	    } else if (maxCacheAge == 0) {
		reload = true;
	    } else if (maxCacheAge + lastModified < now) {
		reload = true;
	    } else {
		reload = false;
	    }
	}
	return reload;
    }

    private byte[] getBytesFromURLAndSaveInCache() throws ClientProtocolException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        readFromURLInStreams(bos);
        // the cache file is opened, and so emptied, only once the download has succeeded
        OutputStream fileOutput = getCacheFileOutputStreamForWriting();
        try {
            bos.writeTo(fileOutput);
            fileOutput.flush();
        } finally {
            fileOutput.close();
        }
        if (serverModifiedTime > 0) {
            // Stamping the file with the server's time makes the next shouldReload comparison
            // against serverModifiedTime succeed until the server reports a newer version; the
            // long literal keeps the multiplication from overflowing int.
            getCacheFile().setLastModified(serverModifiedTime * 1000l);
        }
        byte[] bytes = bos.toByteArray();
        bos.flush();
        bos.close();
        return bytes;
    }

    protected FileOutputStream getCacheFileOutputStreamForWriting()
	    throws FileNotFoundException {
	// The flag tells onCancelled that a file written by this task may be partial and has to be
	// removed.
	cacheFileWritten = true;
	return new FileOutputStream(getCacheFile());
    }

    protected byte[] getBytesFromCache() throws IOException {
	InputStream input = new FileInputStream(getCacheFile());
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	copyInputToOutput(input, bos);
	input.close();
	byte[] result = bos.toByteArray();
	bos.flush();
	bos.close();
	return result;
    }

    public void setCacheFile(String path) {
	cacheFilePath = path;
    }
    
    /**
     * Creates the cache directory and subfolder, and any folders before the last separator in the
     * given path, so the file can be opened for writing. Example: "img/a/b.png" creates "img/a"
     * and returns the file "b.png" inside it.
     */
    protected File getCacheFile(String subPathWithFile) {
	File cacheDirFile = new File(cacheDir, getSubFolder());

	cacheDirFile.mkdirs();
	
	int positionOfSeparator = subPathWithFile.lastIndexOf(File.separator);
	if (positionOfSeparator > 0) {
	    String subPath = subPathWithFile.substring(0, positionOfSeparator);
	    new File(cacheDirFile, subPath).mkdirs();
	}
	
	File cacheFile = new File(cacheDirFile, "" + subPathWithFile);
	return cacheFile;
    }

    public File getCacheFile() {
        // The default name is derived from rawURL alone, without GET parameters, so tasks with the
        // same raw URL share one cache file.
        return (cacheFilePath != null)?getCacheFile(cacheFilePath):getCacheFile(Tools.md5(rawURL));
    }

    /**
     * Returns an empty name, which places files directly in the cache directory; subclasses can
     * override it to use a subfolder.
     */
    public String getSubFolder() {
	return "";
    }

    @Override
    protected void onCancelled() {
	if (cacheFileWritten) {
	    getCacheFile().delete();
	}
	super.onCancelled();
    }

    @Override
    protected void onError(Error error) {
	// Deleted on any error, so the next request for this URL has to download again.
	getCacheFile().delete();
	super.onError(error);
    }
}

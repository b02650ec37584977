package ch.ixvano.data;

import java.io.File;
import java.util.Date;

/**
 * This program cleans up given cache folder. It is possible to exclude files
 * from deletion by setting two different things: - a period of time: files will
 * not be deleted if last change was within that time - given names: a list of
 * file names should be preserved
 * 
 * A good example is an application cache that contains application data but
 * this data should be preserved over a certain time. For Example: an
 * application cache can contain a folder for images with a given name "Images".
 * This folder's content should be preserved a given time, but other folders
 * will be deleted immediately
 * 
 */
public class CacheCleaner {
	private long maxCacheTime = 1000 * 60 * 60 * 24;
	private File cacheDir;
	private String[] namesToPreserve;

	public CacheCleaner(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public void setMaxCacheTime(long timeInMilliSeconds) {
		this.maxCacheTime = timeInMilliSeconds;
	}

	public void execute() {
		cleanDirectory(cacheDir);
	}

	public void setFileNamesToPreserve(String[] fileNames) {
		this.namesToPreserve = fileNames;
	}

	private boolean cleanDirectory(File dir) {
		boolean ok = false;
		if (!this.shouldPreserveByName(dir)) {
			if (dir != null && dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; children != null && i < children.length; i++) {
					cleanDirectory(new File(dir, children[i]));
				}
			}

			// The directory is now empty so delete it if it wasn't modified now
			// and it isn't the cache root itself
			if (dir != cacheDir && !this.shouldPreserveByDate(dir)) {
				ok = dir.delete();
			}
		}
		return ok;
	}

	private boolean shouldPreserveByName(File dir) {
		boolean should = false;
		if (this.namesToPreserve != null) {
			for (String aName : this.namesToPreserve) {
				if (aName.equals(dir.getName())) {
					should = true;
					break;
				}
			}
		}
		return should;
	}

	private boolean shouldPreserveByDate(File dir) {
		long now = new Date().getTime();
		long dirChanged = dir.lastModified();
		long delta = now - dirChanged;
		return (delta < this.maxCacheTime);
	}

}

/*
 * Holds the settings and retry count for one file that is fetched from a URL and kept at a cache
 * path. The settings are a maximum attempt count, a maximum cache time, a forced-reload flag and a
 * server modification time. Apart from the attempt counter, the class only stores values through
 * setters and returns them through getters.
 */
package ch.ixvano.data.tools;

public class PreloadableFile {
    private String url;
    private String cacheFilePath;
    /**
     * Defaults to one attempt, and nothing in this class compares it with attempts.
     */
    private int maxAttempts = 1;
    /**
     * Starts at zero and changes only through addAttempt, which has no reset.
     */
    private int attempts = 0;
    /**
     * Is -1 until setMaxCacheTime is called.
     */
    private long maxCacheTime = -1;
    private boolean forceReload = false;
    private int serverModifiedTime = 0;

    public PreloadableFile(String url) {
        this.url = url;
    }

    public void setCacheFilePath(String cacheFilePath) {
        this.cacheFilePath = cacheFilePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCacheFilePath() {
        return this.cacheFilePath;
    }

    public void setMaxCacheTime(long maxCacheTime) {
        this.maxCacheTime = maxCacheTime;
    }

    public void setForceReload(boolean forceReload) {
        this.forceReload = forceReload;
    }

    public void setServerModifiedTime(int serverModifiedTime) {
        this.serverModifiedTime = serverModifiedTime;
    }

    public int getServerModifiedTime() {
        return serverModifiedTime;
    }

    public boolean isForceReload() {
        return forceReload;
    }

    public long getMaxCacheTime() {
        return maxCacheTime;
    }

    public String getUrl() {
        return url;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * Increments first and then returns the new count, so the first call returns 1.
     */
    public int addAttempt() {
        attempts++;
        return attempts;
    }
}

/*
 * Runs a background job on an AsyncTask and relays its outcome to a weakly held listener on the UI
 * thread. Subclasses implement run() on the worker thread and report through the notify methods,
 * which call publishProgress with JobProgress items. onProgressUpdate then turns each item into a
 * model change notice, a progress callback or an error callback. Progress is an estimate in bytes:
 * notifyWillDownload grows the total and notifyDownloaded grows the done count. When run() ends,
 * onPostExecute notifies the target model, then sends success or failed, then complete;
 * cancellation sends cancelled, then complete. HTTP requests of one job share one lazily built
 * client.
 */
package com.mibeno.theweeklyapp.android.data.job;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.http.HttpClientFactory;
import ch.ixvano.data.tools.UserAgent;

import com.mibeno.theweeklyapp.android.model.ModelObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class JobBase extends AsyncTask<Void, JobProgress, JobResult> implements DownloadProgressInformation {

    
    /**
     * Estimated byte sizes for when real sizes are unknown; each thumbnail counts as 10000 in the
     * thumb variants of the notify methods.
     */
    public static final long INDICATIVE_SIZE_JSON= 512; 
    public static final long INDICATIVE_SIZE_THUMB =10000;
    
    /**
     * Running counters, changed from the worker thread by the notify methods and reported as a
     * progress/total pair.
     */
    private long progress = 0;
    private long total = 0;
    
    private boolean userInitiated = false;
    
    public static interface JobListener {
        public void onJobComplete(JobBase job);
        public void onJobSuccess(JobBase job);
        public void onJobFailed(JobBase job);
        public void onJobError(JobBase job, Exception e);
        public void onJobCancelled(JobBase job);
        public void onJobProgress(JobBase job, long progress, long total);
    }
    
    /**
     * Held weakly so the job does not keep the listener alive; once it is collected, every
     * callback is silently skipped.
     */
    private WeakReference<JobListener> delegate;
    
    public JobBase(RequestContext requestContext, JobListener delegate) {
        this.requestContext = requestContext;
        this.delegate = new WeakReference<JobListener>(delegate);
    }
    
    public void notifyError(Exception e) {
        publishProgress(JobProgress.createError(e));
    }
    
    public long getDownloadProgress() { 
        return progress;
    }
    
    public long getDownloadTotal() {
        return total;
    }
    
    /**
     * Example: notifyWillDownloadThumbs(3) makes the total 30000, then notifyDownloadedThumbs(1)
     * makes progress 10000, and the listener receives 10000 of 30000.
     */
    protected void notifyDownloaded(long x) {
        progress += x;
        notifyProgressChange();
    }
    
    /**
     * The int count times the long constant is computed as a long.
     */
    protected void notifyDownloadedThumbs(int x) {
        notifyDownloaded(x * INDICATIVE_SIZE_THUMB);
    }
    
    protected void notifyWillDownload(long x) {
        total += x;
        notifyProgressChange();
    }
    
    protected void notifyWillDownloadThumbs(int x) {
        notifyWillDownload(x * INDICATIVE_SIZE_THUMB);
    }
    
    public void notifyProgressChange() {
        publishProgress(JobProgress.createProgress(progress, total));
    }
    
    /**
     * Publishes a change for the subclass's target object; its notifyChange() runs later on the UI
     * thread.
     */
    protected void notifyChange() {
        publishProgress(JobProgress.createChange(getTargetObject()));
    }
    
    protected void notifyChange(ModelObject o) {
        publishProgress(JobProgress.createChange(o));
    }
    
    protected abstract ModelObject getTargetObject();
    

    @Override
    protected JobResult doInBackground(Void... p) {
        return run();
    }
    
    @Override
    protected void onProgressUpdate(JobProgress... progress) {
        // Runs on the UI thread and handles items in the order they were published; types other
        // than these three are ignored.
        for (int i = 0; i < progress.length; i++) {
            JobProgress p = progress[i];

            switch (p.getType()) {
                case JobProgress.CHANGE:
                    p.getTargetObject().notifyChange();
                    break;
                case JobProgress.PROGRESS:
                    notifyDelegateOnJobProgress(p);
                    break;
                case JobProgress.ERROR:
                    notifyDelegateOnJobError(p);
                    break;
            }
        }
    }

    

    private void notifyDelegateOnJobError(JobProgress p) {
        JobListener obj = delegate.get();
        if (obj != null) {
            obj.onJobError(this, p.getException());
        }
    }
    
    private void notifyDelegateOnJobProgress(JobProgress p) {
        JobListener obj = delegate.get();
        if (obj != null) {
            obj.onJobProgress(this, p.getProgress(), p.getTotal());
        }
    }
    
    public abstract JobResult run();


    /**
     * Zeroes both counters and publishes 0 of 0, so listeners see the reset before new estimates
     * are added.
     */
    protected void resetProgress() {
        total = 0;
        progress = 0;

        notifyProgressChange();
    }

    @Override
    protected void onPostExecute(JobResult result) {
        // The target model is notified before any listener callback, so listeners run after the
        // model has announced its change.
        ModelObject o = getTargetObject();
        if (o != null) o.notifyChange();
        
        // Results other than SUCCESS and FAILED get no specific callback, only the completion
        // callback that follows.
        switch (result) {
        case SUCCESS:
            notifyDelegateOnJobSuccess();
            break;
        case FAILED:
            notifyDelegateOnJobFailed();
            break;
        }
        
        notifyDelegateOnJobCompleted();

    }

    private void notifyDelegateOnJobCompleted() {
        JobListener obj = delegate.get();
        if (obj != null) {
            obj.onJobComplete(this);
        }
    }

    private void notifyDelegateOnJobSuccess() {
        JobListener obj = delegate.get();
        if (obj != null) {
            obj.onJobSuccess(this);
        }  
    }
    
    private void notifyDelegateOnJobFailed() {
        JobListener obj = delegate.get();
        if (obj != null) {
            obj.onJobFailed(this);
        }  
    }

    private void notifyDelegateOnJobCancelled() {
        JobListener obj = delegate.get();
        if (obj != null) {
            obj.onJobCancelled(this);
        }          
    }
    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the completion callback
     * is sent from here as well.
     */
    @Override
    protected void onCancelled() {
        notifyDelegateOnJobCancelled();
        notifyDelegateOnJobCompleted();
    }

    /**
     * Builds a new client on each call; the user agent is set only when both the context and its
     * agent string are non-null, and the timeouts come from the request context.
     */
    public static HttpClient makeHttpClient(RequestContext req) {

        HttpClient httpClient = HttpClientFactory.getInstance().getNewHttpClient();

        Context context = req.getContext();
        if (context != null) {
            String userAgentString = UserAgent.get(context);

            if (userAgentString != null) {
                HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgentString);
            }
        }

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 
                req.getDefaultConnectionTimeout());
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 
                req.getDefaultSocketTimeout());

        return httpClient;
    }

    protected RequestContext requestContext;
    protected HttpClient httpClient;

    /**
     * Created once per job and reused by every createRequest call that follows.
     */
    protected HttpClient instantiateHttpClientIfNecessary() {
        if (this.httpClient == null) {
            this.httpClient = makeHttpClient(this.requestContext);
        }

        return this.httpClient;
    }

    protected Request createRequest(String path) {
        instantiateHttpClientIfNecessary();

        return new Request(path, this.httpClient, this.requestContext);
    }

    /**
     * Logs only JsonSyntaxException cases, showing the length and at most the first 1024 bytes
     * decoded as UTF-8.
     */
    protected void debugPrintBytesOnParseException(byte[] b, JsonParseException e)
    {
        if (e instanceof JsonSyntaxException)
        {
            try
            {
                int length = b.length;
                Log.e("Index", "Invalid json, length=" + length + " content: " + new String(b, 0, Math.min(1024, length), "UTF-8"), e);
            }
            catch (UnsupportedEncodingException suppressed) {}
        }
    }

    /**
     * Checks for cancellation before any network work; a null filePath downloads nothing. The file
     * goes under the writable or internal cache directory from JobMaster, with filePath taken as
     * relative to it.
     */
    protected void downloadFile(String filePath, String path, boolean useExternal)
            throws ClientProtocolException, IOException, JobCanceledException {
        if (isCancelled()) {
            throw new JobCanceledException();
        }

        if (filePath != null) {
            Request req =  createRequest(path);
            JobMaster mgr = JobMaster.getInstance();
            File dir = (useExternal) 
                    ? mgr.getWriteableCacheDir()
                    : mgr.getInternalCacheDir();
            File f = new File(dir, filePath);
            req.downloadToFile(f, true);
        }
    }
    
    /**
     * A non-static inner class, so each instance belongs to a job instance.
     */
    public class JobCanceledException extends Exception {
        private static final long serialVersionUID = 1256050542612939510L;
    }

    /**
     * Only stored here; this class never reads the flag itself.
     */
    public void setUserInitiated(boolean userInitiated) {
        this.userInitiated = userInitiated;
    }
    
    public boolean isUserInitiated() {
        return userInitiated;
    }
}

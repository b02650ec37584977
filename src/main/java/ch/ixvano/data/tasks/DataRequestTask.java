/*
 * Base for asynchronous HTTP tasks: callers collect GET parameters, POST strings and file parts,
 * then a subclass's background work calls getBytesFromURL or readFromURLInStreams to send one
 * request and copy the response into output streams. The request is a GET when nothing was posted,
 * a URL-encoded POST for strings only, and a multipart POST once any file part exists. Both
 * transfer directions report percentages through publishProgress, which onProgressUpdate routes to
 * the ProgressListener, and check isCancelled to abort the request. On the UI thread,
 * onPostExecute hands an error set with setErrorOccured, or otherwise the result, to the
 * ResultHandler, then calls onComplete.
 */
package ch.ixvano.data.tasks;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import ch.ixvano.data.ProgressListener;
import ch.ixvano.data.RequestContext;
import ch.ixvano.data.TransferListener;
import ch.ixvano.data.http.CustomMultiPartEntity;
import ch.ixvano.data.http.HttpClientFactory;
import ch.ixvano.data.resultHandler.ResultHandler;
import ch.ixvano.data.tools.DebugTimeMessureMode;
import ch.ixvano.data.tools.UserAgent;
import ch.ixvano.tools.GBMApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class DataRequestTask<T> extends AsyncTask<Void, Integer, T> {
    private static final String TAG = DataRequestTask.class.getCanonicalName();

    /**
     * Size in bytes of the chunk read per loop in copyInputToOutput, and so how often the
     * TransferListener fires.
     */
    private static final int BUFFER_SIZE = 4048;

    /**
     * Boxed Integers, because AsyncTask progress values arrive as Integer and onProgressUpdate
     * compares them with equals.
     */
    protected final static Integer PROGRESS_DIRECTION_UP = 0;
    protected final static Integer PROGRESS_DIRECTION_DOWN = 1;

    private int connectionTimeout;
    private int socketTimeout;
    private ProgressListener progressListener;
    private ResultHandler<T> resultHandler;
    /**
     * Set from the background work through setErrorOccured; when non-null, onPostExecute reports
     * it in place of the result.
     */
    private Error errorOccured;
    private String userAgentString;
    private long startTime;

    /**
     * Total multipart body length, stored before the request runs so the upload listener can turn
     * bytes sent into a percentage.
     */
    private long multipartSize;
    protected RequestContext requestContext;
    protected String rawURL;
    protected List<NameValuePair> getParams = new LinkedList<NameValuePair>();
    protected List<NameValuePair> postStringParams = new LinkedList<NameValuePair>();
    protected Map<String, ContentBody> postFiles = new HashMap<String, ContentBody>();
    protected Context context;

    /**
     * @param url
     *            raw URL
     */
    DataRequestTask(RequestContext requestContext, String url) {
        // Timeouts start at the request context's defaults; the setters below can override them
        // until makeHttpClient reads them for the request.
        this.requestContext = requestContext;
        setConnectionTimeout(requestContext.getDefaultConnectionTimeout());
        setSocketTimeout(requestContext.getDefaultSocketTimeout());
        this.context = requestContext.getContext();
        // Without a context no User-Agent string is kept, and makeHttpClient leaves the client's
        // own value in place.
        if (context != null) {
            this.userAgentString = UserAgent.get(context);
        }

        rawURL = url;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setResultHandler(ResultHandler<T> resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setErrorOccured(String message, Exception e) {
        this.errorOccured = new Error(message, e);
    }

    public Error getErrorOccured() {
	return this.errorOccured;
    }

    public void addGetParam(String key, String value) {
        addGetParam(new BasicNameValuePair(key, value));
    }

    public void addGetParam(String key, int value) {
	addGetParam(new BasicNameValuePair(key, Integer.toString(value)));
    }

    public void addGetParam(BasicNameValuePair param) {
        getParams.add(param);
    }

    public void addGetParams(List<BasicNameValuePair> params) {
        getParams.addAll(params);
    }

    public void addPostStringParam(String name, String value) {
        postStringParams.add(new BasicNameValuePair(name, value));
    }

    public void addPostFile(String name, ContentBody contentBody) {
        postFiles.put(name, contentBody);
    }

    /**
     * Any POST string or file part makes this a POST; prepareHttpRequest uses this to pick between
     * HttpGet and HttpPost.
     */
    public boolean isPostRequest() {
        return postStringParams.size() > 0 || isMultipartPostRequest();
    }

    public boolean isMultipartPostRequest() {
        return postFiles.size() > 0;
    }

    /**
     * Buffers the whole response in memory; use readFromURLInStreams directly to send it to other
     * streams.
     */
    protected byte[] getBytesFromURL() throws ClientProtocolException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        readFromURLInStreams(bos);
        byte[] bytes = bos.toByteArray();
        return bytes;
    }

    /**
     * Runs on the background thread: builds a fresh client, adds GET parameters to the URL,
     * executes the request, and copies the body to every given output at the same time. The caller
     * owns the outputs; only the response stream is closed here.
     */
    protected void readFromURLInStreams(OutputStream... outputs) throws ClientProtocolException, IOException {
        final HttpClient httpClient = makeHttpClient();
        String url = getFullURL();
        final HttpUriRequest httpRequest = prepareHttpRequest(url);
        if (requestContext.isDebug()) {
            Log.d(TAG, "doing request: " + url);
        }
        HttpResponse httpResponse = httpClient.execute(httpRequest);
        final HttpEntity entity = httpResponse.getEntity();
        // Reading the entity into a BufferedHttpEntity fixes its content length, which the
        // listener below uses as the denominator.
        HttpEntity bufferedEntity = new BufferedHttpEntity(entity);
        InputStream input = bufferedEntity.getContent();
        
        TransferListener transferListener = new TransferListener() {
            @Override
            public void transferred(long loadedSofar) {
                if (isCancelled()) {
                    httpRequest.abort();
                } else {
                    // Example: 2024 bytes copied of 8096 gives (2024 / 8096) * 100 = 25, sent as a
                    // DOWN progress value.
                    long total = bufferedEntity.getContentLength();
                    publishProgress(
                            PROGRESS_DIRECTION_DOWN, 
                            (int) ((float) loadedSofar / total*100)
                    );
                }
            }
        };

        copyInputToOutput(transferListener, input, outputs);
        input.close();
    }

    /**
     * GET is chosen only when no POST string or file part was added.
     */
    private HttpUriRequest prepareHttpRequest(String url) throws UnsupportedEncodingException {
        HttpUriRequest httpRequest;
        if (!isPostRequest()) {
            httpRequest = new HttpGet(url);
        } else {
            httpRequest = prepareHttpPostRequest(url);
        }
        return httpRequest;
    }

    private HttpUriRequest prepareHttpPostRequest(String url) throws UnsupportedEncodingException {
	final HttpUriRequest httpRequest = new HttpPost(url);

	if (isMultipartPostRequest()) {
	    TransferListener transferListener = new TransferListener() {
		@Override
		public void transferred(long loadedSofar) {
		    if (isCancelled()) {
			httpRequest.abort();
		    } else {
			publishProgress(
				PROGRESS_DIRECTION_UP,
				(int) ((float) loadedSofar
					/ multipartSize * 100));
		    }
		}
	    };

	    // Building the multipart entity removes every entry from postFiles, so afterwards
	    // isMultipartPostRequest returns false for this task.
	    MultipartEntity formEntity = createMultipartFormDataEntity(transferListener);
	    ((HttpPost) httpRequest).setEntity(formEntity);
	    // Set before the request is executed, because the body, and with it the upload listener,
	    // is only written during httpClient.execute.
	    multipartSize = formEntity.getContentLength();
	} else {
	    // String-only posts are sent URL-encoded as UTF-8.
	    HttpEntity formEntity = new UrlEncodedFormEntity(
		    postStringParams, getCharsetAsString());
	    ((HttpPost) httpRequest).setEntity(formEntity);
	}
	return httpRequest;
    }

    /**
     * Each request gets a new client from the factory, configured with this task's User-Agent and
     * both timeouts.
     */
    private HttpClient makeHttpClient() {
        HttpClientFactory clientFactory = HttpClientFactory.getInstance();
        final HttpClient httpClient = clientFactory.getNewHttpClient();
        if (userAgentString != null) {
            HttpProtocolParams.setUserAgent(httpClient.getParams(), userAgentString);
        }
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeout);
        return httpClient;
    }

    private String getFullURL() {
        return addGetParamsToURL(rawURL);
    }

    /**
     * Packs direction and percent into the two-element array that onProgressUpdate expects as
     * index 0 and 1.
     */
    private void publishProgress(int progressDirection, int percent) {
        publishProgress(new Integer[]{progressDirection, percent});
    }

    /**
     * Adds each POST string as a UTF-8 text part before the file parts; the TransferListener
     * receives the number of bytes written so far while the entity is sent.
     */
    protected MultipartEntity createMultipartFormDataEntity(TransferListener transferListener) throws UnsupportedEncodingException {
        CustomMultiPartEntity formEntity = new CustomMultiPartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE, transferListener);

        for (NameValuePair param : postStringParams) {
            formEntity.addPart(param.getName(), new StringBody(param.getValue(), getCharset()));
        }

        Iterator<Map.Entry<String, ContentBody>> it = postFiles.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ContentBody> pair = it.next();
            formEntity.addPart(
                    pair.getKey(),
                    pair.getValue()
            );
            // Removing through the iterator drains postFiles while it is being walked without a
            // concurrent-modification error.
            it.remove();
        }
        return formEntity;
    }

    private Charset getCharset() {
        return Charset.forName(getCharsetAsString());
    }

    private String getCharsetAsString(){
        return "UTF-8";
    }

    /**
     * Runs on the UI thread after the background work. A stored error wins over the result; a null
     * result with no stored error is reported as an Error carrying the full URL. onComplete
     * follows in every case, then the optional timing display.
     */
    @Override
    protected void onPostExecute(T result) {
        Error error = getErrorOccured();
        if (error != null) {
            onError(error);
        } else {
            if (result != null) {
                onResult(result);
            } else {
                onError(new Error(getFullURL()));
            }
        }

        onComplete();

        if (requestContext.getDebugTimeMessureMode() != DebugTimeMessureMode.NONE) {
            showDebugTimeMessure();
        }
    }

    /**
     * Measures from the startTime set in onPreExecute to now, so it covers the whole task,
     * including waiting and parsing.
     */
    protected void showDebugTimeMessure() {
        long endTime = System.currentTimeMillis();
        long difference = endTime - startTime;
        String message = "Request duration " + difference + " ms\n\n"
                + getFullURL();
        // Any mode other than TOAST or NOTIFICATION shows nothing.
        switch (requestContext.getDebugTimeMessureMode()) {
            case TOAST:
                showDebugTimeMessureToast(message);
                break;
            case NOTIFICATION:
                showDebugTimeMessureNotification(message);
                break;
        }
    }

    private void showDebugTimeMessureToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP,0,100);
        toast.show();
    }

    private void showDebugTimeMessureNotification(String message) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each new timing notification replace the previous one in place, not add
        // another.
        int mId = 0;
        NotificationCompat.Builder mBuilder = GBMApplication.createDefaultDebugNotificationBuilder(context);
        mBuilder.setContentText(message);
        mNotificationManager.notify(mId, mBuilder.build());
    }

    @Override
    protected void onPreExecute() {
        this.startTime = System.currentTimeMillis();
        super.onPreExecute();
    }

    /**
     * AsyncTask calls this in place of onPostExecute after cancellation, so the handler gets
     * neither a result nor onComplete.
     */
    @Override
    protected void onCancelled() {
        if (resultHandler != null) {
            resultHandler.onCancelled();
        }
        super.onCancelled();
    }

    protected void onResult(T result) {
        if (resultHandler != null) {
            resultHandler.onResult(result);
        }
    }

    protected void onError(Error error) {
        if (resultHandler != null) {
            resultHandler.onError(error);
        }
    }

    protected void onComplete() {
        if (resultHandler != null) {
            resultHandler.onComplete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progresses) {
        if (progressListener != null) {
            int progress = progresses[1];
            if (PROGRESS_DIRECTION_UP.equals(progresses[0])) {
                progressListener.onProgressUp(progress);
            } else {
                progressListener.onProgressDown(progress);
            }
        }
        super.onProgressUpdate(progresses);
    }

    private String addGetParamsToURL(String url) {
        String defaultGetParamsString = "";
        String getParamString = "";

        if (requestContext.getDefaultGetParams().size() > 0) {
            defaultGetParamsString = URLEncodedUtils.format(requestContext.getDefaultGetParams(), "utf-8");
        }
        
        if (getParams.size() > 0) {
            getParamString = URLEncodedUtils.format(getParams, "utf-8") + "&";
        }

        String paramString = getParamString+defaultGetParamsString;
        
        if (url.contains("?")) {
            url += '&'+paramString;
        } else {
            url += '?'+paramString;
        }

        return url;
    }

    /**
     * @return number of bytes copied
     * @throws IOException
     */
    protected long copyInputToOutput(InputStream from, OutputStream... to) throws IOException {
        return copyInputToOutput(null, from, to);
    }

    /**
     * @return number of bytes copied, 0 if the task was cancelled
     * @throws IOException
     */
    protected long copyInputToOutput(TransferListener listener, InputStream from,
		    OutputStream... to) throws IOException {
	// Each chunk is written to every output before the next read, so all outputs receive the same
	// bytes in the same order.
	byte[] buf = new byte[BUFFER_SIZE];
	long bytesLoadedTotal = 0;
	int bytesPerBuffer;

	while (-1 != (bytesPerBuffer = from.read(buf))) {
	    for (OutputStream to1 : to) {
		// Cancellation is checked before each write; the copy stops right away and returns 0,
		// leaving the outputs holding only part of the data.
		if (isCancelled()) {
		    return 0;
		} else {
		    to1.write(buf, 0, bytesPerBuffer);
		}
	    }
	    
            bytesLoadedTotal += bytesPerBuffer;

	    // The listener gets the running total after every output has the chunk, for example 4048,
	    // then 8096 for two full reads.
	    if (listener != null) {
		listener.transferred(bytesLoadedTotal);
	    }
	}
	return bytesLoadedTotal;
    }

}

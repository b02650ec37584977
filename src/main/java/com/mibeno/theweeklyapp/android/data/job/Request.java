/*
 * Downloads a URL over HTTP and writes the response body into an in-memory byte array or a file.
 * Callers build a Request, add query parameters, then call downloadBytes or downloadToFile. Both
 * go through readFromURLInStream, which builds the full URL, runs the request and copies the body
 * in chunks. The latest response is kept so its status code can be read afterwards. A cancel flag,
 * set from any caller, stops the copy loop and aborts the running request; once set it is never
 * cleared.
 */
package com.mibeno.theweeklyapp.android.data.job;

import android.util.Log;

import ch.ixvano.data.RequestContext;
import ch.ixvano.data.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;

public class Request {
    private static final String TAG = IndexJob.class.getCanonicalName();
    /**
     * Size in bytes of the chunk read from the response stream on each loop pass.
     */
    private static final int BUFFER_SIZE = 4048;

    protected String rawURL;
    volatile boolean cancelled;

    private HttpClient httpClient;
    private RequestContext requestContext;
    /**
     * Per-request query parameters. They build up across addGetParam calls and are never cleared,
     * so every download from this instance sends all of them.
     */
    private List<NameValuePair> getParams = new LinkedList<NameValuePair>();
    /**
     * Set only once execute returns; stays null until the first download.
     */
    private HttpResponse latestResponse;

    public Request(String url, HttpClient httpClient, RequestContext requestContext) {
        this.httpClient = httpClient;
        this.rawURL = url;
        this.requestContext = requestContext;
    }

    public byte[] downloadBytes() throws ClientProtocolException, IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            readFromURLInStream(bos);
            return bos.toByteArray();
        } finally {
            IOUtils.closeQuietly(bos);
        }
    }

    public int getHttpStatusCode() {
        // Returns 0 when no request has run yet, so 0 means no response rather than an HTTP code.
        int statusCode = 0;
        if (latestResponse != null) {
            statusCode = latestResponse.getStatusLine().getStatusCode();
        }
        return statusCode;
    }

    public long downloadToFile(File file, boolean expectNonEmpty) throws ClientProtocolException, IOException {
        // throw IOException if fails to create path
        File parentDir = file.getParentFile();
        parentDir.mkdirs();
        if (!parentDir.exists()) {
            throw new IOException("Failed to create parent directory: " + parentDir);
        }

        // The body is first written next to the target under a "-downloading" suffix, so the
        // target path is only replaced by a rename after the copy has finished.
        String tempName = file.getAbsolutePath() + "-downloading";
        File tempFile = new File(tempName);
        FileOutputStream fos = new FileOutputStream(tempFile);
        try {
            long size = readFromURLInStream(fos);
            // A cancelled copy or an error answer ends here as an IOException, so its body does
            // not replace the target.
            if (isCancelled()) {
                throw new IOException("Download cancelled");
            }
            if (getHttpStatusCode() != 200) {
                throw new IOException("HTTP status " + getHttpStatusCode());
            }
            if (expectNonEmpty && size == 0) {
                throw new IOException("Empty file received");
            }
            tempFile.renameTo(file);
            return size;
        } finally {
            IOUtils.closeQuietly(fos);
            // After a successful rename the temp path no longer exists. On an exception this
            // removes the partial temp file.
            tempFile.delete();
        }
    }

    protected long readFromURLInStream(OutputStream output) throws ClientProtocolException, IOException {
        // The full URL is rebuilt on each call, so parameters added after construction are
        // included.
        String url = getFullURL();

        final HttpUriRequest httpRequest = prepareHttpRequest(url);

        if(requestContext.isDebug()) {
            Log.d(TAG, "doing request: " + url);
        }

        latestResponse = httpClient.execute(httpRequest);
        HttpEntity entity = latestResponse.getEntity();
        // BufferedHttpEntity may read the whole body into memory before the copy starts when the
        // entity is not repeatable or its length is unknown.
        BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);

        InputStream inputStream = bufferedEntity.getContent();

        // Called after each chunk is written. If cancel() has been called, it aborts the HTTP
        // request so the underlying connection stops.
        TransferListener transferListener = new TransferListener() {
            @Override
            public void transferred(long bytesLoadedTotal) {
                if (isCancelled()) {
                    httpRequest.abort();
                }
            }
        };

        try {
            return copyInputToOutput(transferListener, inputStream, output);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }


    /**
     * Hook for subclasses to send a different request type; the default is a plain GET to the
     * already parameterised URL.
     */
    protected HttpUriRequest prepareHttpRequest(String url) throws UnsupportedEncodingException {
        final HttpUriRequest httpRequest = new HttpGet(url);

        return httpRequest;
    }

    private String getFullURL() {
        return addGetParamsToURL(rawURL);
    }

    protected Charset getCharset() {
        return Charset.forName(getCharsetAsString());
    }

    protected String getCharsetAsString() {
        return "UTF-8";
    }

    /**
     * Variant with no listener, so no request can be aborted from inside the loop; only the cancel
     * flag is checked.
     */
    protected long copyInputToOutput(InputStream from, OutputStream outputStream) throws IOException {
        return copyInputToOutput(null, from, outputStream);
    }

    protected long copyInputToOutput(TransferListener listener, InputStream from, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        long bytesLoadedTotal = 0;
        while (true) {
            int bytesPerBuffer = from.read(buffer);

            if (-1 == bytesPerBuffer) {
                break;
            }

            // Cancellation is checked after a read but before the write, and the method returns 0
            // rather than the count written so far.
            if (isCancelled()) {
                return 0;
            }

            outputStream.write(buffer, 0, bytesPerBuffer);
            bytesLoadedTotal += bytesPerBuffer;

            if (listener != null) {
                listener.transferred(bytesLoadedTotal);
            }
        }

        return bytesLoadedTotal;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public void addGetParam(String key, String value) {
        addGetParam(new BasicNameValuePair(key, value));
    }

    public void addGetParam(String key, int value) {
        addGetParam(new BasicNameValuePair(key, Integer.toString(value)));
    }

    public void addGetParam(BasicNameValuePair pair) {
        this.getParams.add(pair);
    }

    public void addGetParams(List<BasicNameValuePair> params) {
        getParams.addAll(params);
    }

    private String addGetParamsToURL(String url) {
        String defaultGetParamsString = "";
        String getParamString = "";

        if(requestContext.getDefaultGetParams().size() > 0) {
            defaultGetParamsString = URLEncodedUtils.format(requestContext.getDefaultGetParams(), "utf-8");
        }

        if(getParams.size() > 0) {
            getParamString = URLEncodedUtils.format(getParams, "utf-8") + "&";
        }

        String paramString = getParamString + defaultGetParamsString;

        return url + (url.contains("?") ? '&' : '?') + paramString;
    }

}

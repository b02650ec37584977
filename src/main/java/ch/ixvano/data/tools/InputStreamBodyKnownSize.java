/*
 * Wraps an input stream as a multipart body part whose reported content length is a number the
 * caller supplies, not one measured from the stream.
 */
package ch.ixvano.data.tools;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

/**
 * InputStreamBody that reports a content length given in advance.
 */
public class InputStreamBodyKnownSize extends InputStreamBody {

    /**
     * Holds 0 only until a constructor runs, and both constructors store the caller's value
     * without checking it.
     */
    private long length = 0;

    public InputStreamBodyKnownSize(final InputStream in, final long l,
            final String mimeType, final String filename) {
        super(in, mimeType, filename);
        length = l;
    }

    public InputStreamBodyKnownSize(final InputStream in, final long l,
            final String mimeType) {
        super(in, mimeType);
        length = l;
    }

    /**
     * Returns the stored value, so the reported size is right only if the caller passed the
     * stream's true length.
     */
    @Override
    public long getContentLength() {
        return length;
    }
}

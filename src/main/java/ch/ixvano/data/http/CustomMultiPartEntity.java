/*
 * Wraps the stream passed to the multipart entity's writeTo so that each write also reports the
 * running byte total to the TransferListener. The counter belongs to the wrapper made in each
 * call, so every writeTo starts again from zero. The listener is called on the writing thread,
 * after each chunk has reached the real stream.
 */
package ch.ixvano.data.http;

import ch.ixvano.data.TransferListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its TransferListener how many bytes have been written so far while it is sent.
 */
public class CustomMultiPartEntity extends MultipartEntity {
	private final TransferListener listener;

	public CustomMultiPartEntity(HttpMultipartMode mode, TransferListener listener) {
		super(mode);
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long transferred = 0;

			// Whole chunks go to the wrapped stream in one call, because FilterOutputStream's
			// default would pass them on one byte at a time.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				// The count moves only after the write returns, so a failing write throws before
				// anything is reported.
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}
}

package beldetia.marvin.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of known content length (e.g. from a URL connection) that counts the bytes
 * read, so that available() gives the remaining length and a progress monitor can size its
 * bar from it.
 */
public class MonitorableInputStream extends FilterInputStream {
	private final int contentLength;
	/**
	 * Bytes read or skipped so far.
	 */
	private int count = 0;

	/**
	 * @param in the stream
	 * @param contentLength its length in bytes, or -1 if unknown
	 */
	public MonitorableInputStream(InputStream in, int contentLength) {
		super(in);
		this.contentLength = contentLength;
	}

	public int read() throws IOException {
		int c = super.read();
		// The -1 returned at end of stream is not counted.
		if (c >= 0)
			count++;
		return c;
	}

	/**
	 * FilterInputStream.read(byte[]) also comes through here, so those bytes are counted once.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// n is -1 at end of stream; that must not lower the count.
		if (n > 0)
			count += n;
		return n;
	}

	public long skip(long n) throws IOException {
		long k = super.skip(n);
		count += (int)k;
		return k;
	}

	public int available() throws IOException {
		// With an unknown length the wrapped stream decides. With a known length the result never
		// drops below 0, even if more bytes arrive than were announced.
		return contentLength < 0 ? super.available() : Math.max(contentLength - count, 0);
	}
}

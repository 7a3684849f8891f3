import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered input stream: each read of the underlying stream takes all
 * that it has ready, up to the buffer's size.
 */
public final class ReadAheadStream extends InputStream {

	private final InputStream in;

	private final byte[] buffer = new byte[256];

	/** Next byte to hand out. */
	private int position;

	/** Bytes in the buffer. */
	private int count;

	public ReadAheadStream(InputStream in) {
		this.in = in;
	}

	public final int read() throws IOException {
		if (position >= count) {
			position = 0;
			count = in.read(buffer, 0, buffer.length);
			if (count <= 0) {
				count = 0;
				return -1;
			}
		}
		return buffer[position++] & 0xff;
	}

	public final int available() throws IOException {
		return count - position + in.available();
	}

	public final void close() throws IOException {
		in.close();
	}

}

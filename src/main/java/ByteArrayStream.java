/*
 * Serves an in-memory byte array as an InputStream, with a cursor that moves from the start offset
 * up to offset plus length. Utils wraps loaded resource bytes in it. The public constructor always
 * covers the whole array, so the offset is 0 and the cursor equals the array index.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ByteArrayStream extends InputStream {
    public byte[] buffer;
    public int offset;
    public int length;
    public int position;

    public final void close() throws IOException {
        // Dropping the array reference and requesting garbage collection lets the loaded bytes be
        // reclaimed early.
        this.buffer = null;
        System.gc();
    }

    public final int read() throws IOException {
        int result;
        if (!this.isEndOfStream()) {
            ++this.position;
            // The byte is masked with 255 so that values 128..255 come back positive, which keeps
            // -1 free to mean end of stream; 0xFF reads as 255.
            result = this.buffer[this.position - 1 + this.offset] & 255;
        } else {
            result = -1;
        }

        return result;
    }

    public final int read(byte[] dest, int off, int max) throws IOException {
        int count = 0;

        // Copies until max bytes have been copied or the data ends. For example, with 5 bytes,
        // position 3 and max 4, it copies 2 and returns 2, and the next call returns -1.
        for (int idx = 0; idx < max && !this.isEndOfStream(); ++idx) {
            dest[off + idx] = this.buffer[this.position++];
            ++count;
        }

        // A request for zero bytes returns 0 unless the stream is already exhausted.
        if (this.isEndOfStream() && count == 0) {
            return -1;
        } else {
            return count;
        }
    }

    public final int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    private boolean isEndOfStream() {
        if (this.position >= this.offset + this.length) {
            return true;
        } else {
            return false;
        }
    }

    public ByteArrayStream(byte[] newBuffer) {
        this(newBuffer, 0, newBuffer.length);
    }

    private ByteArrayStream(byte[] newBuffer, int newOffset, int newLength) {
        this.buffer = newBuffer;
        this.offset = newOffset;
        this.length = newLength;
        this.position = newOffset;
    }
}

/*
 * Collects serialized RecordValue bytes in a growable array and writes them out to an
 * OutputStream, which also empties the buffer for reuse; capacity only ever grows.
 */
package unnamed;

import java.io.OutputStream;

public final class ByteBuffer {
	private int capacity = 512;
	public int size = 0;
	private byte[] data = null;

	public ByteBuffer() {
		data = new byte[512];
		size = 0;
	}

	private void resize(int newsize) {
		byte[] newdata = new byte[newsize];
		System.arraycopy(data, 0, newdata, 0, size);
		data = newdata;
		capacity = newsize;
	}

	private synchronized void append(byte[] newdata) {
		// Grows to the needed size plus 64 spare bytes: with size 500, appending 20 bytes needs
		// 520, which exceeds 512, so capacity becomes 584.
		if (size + newdata.length > capacity) {
			resize(size + newdata.length + 64);
		}
		System.arraycopy(newdata, 0, data, size, newdata.length);
		size += newdata.length;
	}

	public final void append(RecordValue v) {
		append(v.serialize());
	}

	public final synchronized void reset() {
		size = 0;
	}

	public final synchronized void writeTo(OutputStream out) throws Exception {
		out.write(data, 0, size);
		reset();
	}
}

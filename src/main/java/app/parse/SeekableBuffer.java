/*
 * Buffers bytes from an InputStream in a growing in-memory array, so callers can return to an
 * earlier position and read again. read returns bytes as 0 to 255, and 65536 once input is
 * exhausted; peek reads one byte and then seeks back. fill appends more input and doubles the
 * array when it is full, while totalLength tracks how many bytes have been buffered. When the
 * RandomAccessFile field is set, seek can reload the buffer from any file position.
 */
package app.parse;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered stream that can seek to arbitrary positions in its input stream.
 */
public class SeekableBuffer {
	private InputStream input;
	/**
	 * Index of the next byte within buffer; the stream position is bufferStart plus this.
	 */
	private int bufferPos;
	private int bufferStart;
	private int bufferLimit;
	/**
	 * Bytes buffered so far; a seek past this point triggers further reads.
	 */
	private int totalLength;
	private byte[] buffer;
	private RandomAccessFile file;

	public SeekableBuffer(final InputStream fStrm) {
		input = fStrm;
		bufferPos = 0;
		bufferStart = 0;
		bufferLimit = 0;
		totalLength = 0;
		buffer = new byte[1024]; // initial size
	}

	/**
	 * Reads into the free tail of the array; when there is no free space the array doubles first,
	 * so a full 1024-byte buffer grows to 2048 and up to 1024 more bytes are requested. Returns 0
	 * at end of input.
	 */
	private int fill() {
		int expandAmount = (buffer.length - bufferLimit);
		if (expandAmount == 0) { // no room to add anything to buffer, expand
			byte[] temp = new byte[bufferLimit * 2];
			System.arraycopy(buffer, 0, temp, 0, bufferLimit);
			buffer = temp;
			expandAmount = bufferLimit;
		}
		int readCount;
		try {
			readCount = input.read(buffer, bufferLimit, expandAmount);
		} catch (IOException e) {
			throw new BufferException(e.getMessage());
		}
		if (readCount > 0) {
			totalLength = bufferLimit += readCount;
			return readCount;
		}
		return 0; // otherwise no more input to read
	}

	protected void closeFile() {
		if (file != null) {
			try {
				file.close();
				file = null;
			} catch (IOException e) {
				throw new BufferException(e.getMessage());
			}
		}
	}

	public int peek() { // peek at next input item without advancing
		// buffer position
		final int pos = position();
		final int value = read();
		seek(pos);
		return value;
	}

	public int read() {
		final int result;
		if (bufferPos < bufferLimit)
			result = buffer[bufferPos++];
		else if (position() < totalLength) { // pushback in buffer
			seek(position());
			result = buffer[bufferPos++];
		} else if (input != null && fill() > 0)
			result = buffer[bufferPos++];
		else
			return 65536;
		// Masking with 255 maps signed bytes to 0 to 255, so data can never equal the end marker
		// 65536.
		return result & 255;
	}

	public int position() {
		return bufferPos + bufferStart;
	}

	/**
	 * A target beyond the buffered data first pulls input until it is covered or the input runs
	 * out; a target equal to totalLength is allowed and leaves the cursor at the end.
	 */
	public void seek(int streamPos) {
		if (streamPos >= totalLength && input != null)
			while (streamPos >= totalLength && fill() > 0) {
			}
		if (streamPos < 0 || streamPos > totalLength)
			throw new BufferException("buffer out of bounds access, position: " + streamPos);
		if (streamPos >= bufferStart && streamPos < bufferStart + bufferLimit)
			bufferPos = streamPos - bufferStart;
		else if (file != null) { // must seek outside of buffered bounds
			try {
				file.seek(streamPos);
				bufferLimit = file.read(buffer);
				bufferStart = streamPos;
				bufferPos = 0;
			} catch (IOException e) {
				throw new BufferException(e.getMessage());
			}
		} else
			bufferPos = totalLength - bufferStart; // pushback
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		closeFile();
	}

	@SuppressWarnings("unused")
	protected SeekableBuffer(final SeekableBuffer other) {
		buffer = other.buffer;
		bufferPos = other.bufferPos;
		bufferLimit = other.bufferLimit;
		totalLength = other.totalLength;
		bufferStart = other.bufferStart;
		file = other.file;
		input = other.input;
		other.file = null;
	}
}

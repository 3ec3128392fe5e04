/*
 * Unchecked exception that SeekableBuffer throws for I/O failures and out-of-range seeks.
 */
package app.parse;

@SuppressWarnings("serial")
public class BufferException extends RuntimeException {
	public BufferException(final String message) {
		super(message);
	}
}

package app.book;

/** Data class to store position information about a parsed position */
public class SourceSpan {
	/**
	 * The only mutable field, set after construction through setMark; the position fields below
	 * are fixed once built.
	 */
	private long mark;
	private final long offset; // position in file
	private final int line; // line number in source file
	private final int column; // column number in line
	private final int length; // length of parsed span

	public SourceSpan(final long offset, final int line, final int column, final int length) {
		this.offset = offset;
		this.line = line;
		this.column = column;
		this.length = length;
	}

	public long getOffset() {
		return offset;
	}

	public int getLine() {
		return line;
	}

	public long getMark() {
		return mark;
	}

	public int getColumn() {
		return column;
	}

	public void setMark(final long mark) {
		this.mark = mark;
	}
}

/*
 * Decodes UTF-8 on top of SeekableBuffer's reads. It combines a lead byte and its continuation
 * bytes into one code point, and skips continuation bytes that arrive without a lead byte.
 */
package app.parse;

class Utf8Reader extends SeekableBuffer {

  Utf8Reader(SeekableBuffer reader) { super(reader); }

  @Override
  public int read() {
    int ch = super.read();
    // skip stray continuation bytes; 65536 marks the end of input
    while (ch >= 0x80 && (ch & 0xC0) != 0xC0 && ch != 65536) {
      ch = super.read();
    }
    // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9. Four-byte sequences can yield values
    // above 65535.
    if (ch >= 0x80 && ch != 65536) {
      if ((ch & 0xF0) == 0xF0) {
        ch = ((ch & 7) << 6 | super.read() & 0x3f) << 6 | super.read() & 0x3f;
        ch = ch << 6 | super.read() & 0x3f;
      } else if ((ch & 0xE0) == 0xE0) {
        ch = ((ch & 0xF) << 6 | super.read() & 0x3f) << 6 | super.read() & 0x3f;
      } else if ((ch & 0xC0) == 0xC0) {
        ch = (ch & 0x1F) << 6 | super.read() & 0x3f;
      }
    }
    return ch;
  }

}

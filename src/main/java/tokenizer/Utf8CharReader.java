/*
 * Decodes UTF-8 from the wrapped buffer, returning one code point per read and passing values
 * below 0x80, and 65536, through unchanged.
 */
package tokenizer;

import app.parse.SeekableBuffer;

class Utf8CharReader extends SeekableBuffer {
    
    Utf8CharReader(SeekableBuffer in) {
        super(in);
    }
    
    @Override
    public int read() {
        int c;
        // skip stray continuation bytes
        while (true) {
            c = super.read();
            if (c < 0x80 || (c & 0xC0) == 0xC0 || c == 65536) break;
        }
        if (c < 0x80 || c == 65536) return c;
        // The lead-byte masks are tested longest first, because 0xF0 also matches 0xE0 and 0xC0.
        // For example, F0 9F 98 80 gives (0x1F << 12) | (0x18 << 6) = 0x1F600.
        if ((c & 0xF0) == 0xF0) {
            c = ((((c & 0x07) << 6) | (super.read() & 0x3f)) << 6) | (super.read() & 0x3f);
            c = (c << 6) | (super.read() & 0x3f);
        } else if ((c & 0xE0) == 0xE0) {
            c = ((((c & 0x0f) << 6) | (super.read() & 0x3f)) << 6) | (super.read() & 0x3f);
        } else if ((c & 0xC0) == 0xC0) {
            c = ((c & 0x1f) << 6) | (super.read() & 0x3f);
        }
        return c;
    }
}

package app.search;

import java.io.IOException;
import java.util.List;

import chess.Position;

/**
 * Interface to read chess move book entries.
 */
public interface BookReader {
    /**
     * Returns the weighted moves the book lists for the board position.
     */
    List<BookMove> read(Position board) throws IOException;
}

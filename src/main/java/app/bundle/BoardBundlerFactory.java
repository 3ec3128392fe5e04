/*
 * Picks a BoardBundler either by its stored type name or by the runtime class of a board;
 * ChessBoardBundler is the only result, and anything unmatched throws RuntimeException.
 */
package app.bundle;

import chess.Board;
import chess.ChessGame;

public class BoardBundlerFactory {
    public static BoardBundler ofName(String name) {
        // Matches the string ChessBoardBundler.getType() returns.
        switch (name) {
            case "ChessBoard":
                return new ChessBoardBundler();
        }
        throw new RuntimeException(String.format("Unsupported board bundler: %s", name));
    }

    public static BoardBundler ofBoard(Board board) {
        if (board instanceof ChessGame)
            return new ChessBoardBundler();

        throw new RuntimeException(String.format("Unsupported board type: %s", board.getClass().getName()));
    }

}

package app.search;

import chess.Move;

/**
 * Represents a chess opening book entry. An entry is a move and its associated weight.
 */
public class BookMove {
    private Move move;
    private double weight;

    /**
     * Constructs a new entry
     * @param move the move
     * @param weight the weight
     */
    public BookMove(Move move, double weight) {
        this.move = move;
        this.weight = weight;
    }

    /**
     * Gets the move
     * @return the move
     */
    public Move getMove() {
        return move;
    }

    /**
     * Gets the weight
     * @return the weight
     */
    public double getWeight() {
        return weight;
    }

    @Override
    public String toString() {
        // The label in this text differs from the class name.
        return "ChessOpeningBookEntry [move=" + move + ", weight=" + weight + "]";
    }
}

package chess;

/**
 * Rendered movelist text together with the offset at which the last move
 * starts.
 *
 * @see ChessNotation
 */
public class MoveComment {
    private String text;
    /**
     * Offset in text where the last move starts; 0 when there are no moves.
     */
    private int position;

    public int getPosition() {
        return position;
    }

    public String getText() {
        return text;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setText(String text) {
        this.text = text;
    }
}

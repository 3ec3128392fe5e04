/*
 * Callback for board events; ChessGame puts change lists in arg0 and passes null for arg1.
 */
package chess;

public interface BoardListener
{

    public void onBoardEvent(Board b, BoardEvent event, Object arg0, Object arg1);
}

/*
 * Holder for what ChessGame.getRules saves and its snapshot constructor restores.
 */
package chess;

public class GameSnapshot
{
    private boolean started;
    private SearchNode position;
    /**
     * Index of the current node below the root position, as used by TreeUtils.getDescendant.
     */
    private int plyCount;

    public SearchNode getPosition()
    {
        return this.position;
    }

    public int getPlyCount()
    {
        return this.plyCount;
    }

    public boolean isStarted()
    {
        return this.started;
    }

    public void setPosition(final SearchNode position)
    {
        this.position = position;
    }

    public void setPlyCount(final int ply)
    {
        this.plyCount = ply;
    }

    public void setStarted(final boolean flag)
    {
        this.started = flag;
    }
}

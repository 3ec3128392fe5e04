/*
 * Mutable set of limits for one search: infinite mode, move time, nodes, mate depth, both clocks
 * with increments, depth and skill level. Every field starts at zero or false except skillLevel.
 * Instances normally come from newBuilder, and the public setters can still change them
 * afterwards.
 */
package app.engine;

public class SearchLimits {
    private boolean infinite;
    private long moveTime;
    private long nodes;
    private long mateIn;
    /**
     * The two clocks and two increments are set together by withClock.
     */
    private long whiteTime;
    private long blackTime;
    private long whiteIncrement;
    private long blackIncrement;
    private int depth;
    /**
     * -1 means no skill level is sent to the engine.
     */
    private int skillLevel = -1;
    
    public static SearchLimitsBuilder newBuilder() {
        // Each call returns a new builder holding a new SearchLimits.
        return new SearchLimitsBuilder();
    }

    public long getBlackIncrement() {
        return blackIncrement;
    }

    public long getBlackTime() {
        return blackTime;
    }

    public long getMoveTime() {
        return moveTime;
    }

    public int getDepth() {
        return depth;
    }

    public int getSkillLevel() {
        return skillLevel;
    }

    public long getMateIn() {
        return mateIn;
    }

    public long getNodes() {
        return nodes;
    }

    public long getWhiteIncrement() {
        return whiteIncrement;
    }

    public long getWhiteTime() {
        return whiteTime;
    }

    public boolean isInfinite() {
        return infinite;
    }

    public void setBlackIncrement(long blackIncrement) {
        this.blackIncrement = blackIncrement;
    }

    public void setBlackTime(long blackTime) {
        this.blackTime = blackTime;
    }

    public void setMoveTime(long moveTime) {
        this.moveTime = moveTime;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setInfinite(boolean infinite) {
        this.infinite = infinite;
    }

    public void setSkillLevel(int skillLevel) {
        this.skillLevel = skillLevel;
    }

    public void setMateIn(long mateIn) {
        this.mateIn = mateIn;
    }

    public void setNodes(long nodes) {
        this.nodes = nodes;
    }

    public void setWhiteIncrement(long whiteIncrement) {
        this.whiteIncrement = whiteIncrement;
    }

    public void setWhiteTime(long whiteTime) {
        this.whiteTime = whiteTime;
    }
}

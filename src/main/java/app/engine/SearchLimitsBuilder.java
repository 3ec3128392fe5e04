/*
 * Fluent builder over a single SearchLimits. Each method sets one field or the four clock values
 * on it and returns the builder for chaining.
 */
package app.engine;

public class SearchLimitsBuilder {
    private SearchLimits limits;

    public SearchLimitsBuilder() {
        this.limits = new SearchLimits();
    }

    public SearchLimits build() {
        // Returns the same instance each time, not a copy, so builder calls made after build still
        // change it.
        return this.limits;
    }

    public SearchLimitsBuilder infinite() {
        this.limits.setInfinite(true);
        return this;
    }

    public SearchLimitsBuilder depth(int depth) {
        this.limits.setDepth(depth);
        return this;
    }

    public SearchLimitsBuilder moveTime(long moveTime) {
        this.limits.setMoveTime(moveTime);
        return this;
    }

    public SearchLimitsBuilder nodes(long nodes) {
        this.limits.setNodes(nodes);
        return this;
    }

    public SearchLimitsBuilder skillLevel(int skillLevel) {
        this.limits.setSkillLevel(skillLevel);
        return this;
    }

    public SearchLimitsBuilder mateIn(long mateIn) {
        this.limits.setMateIn(mateIn);
        return this;
    }

    /**
     * Sets all four clock values at once; no builder method sets one side alone.
     */
    public SearchLimitsBuilder withClock(long whiteTime, long blackTime, long whiteIncrement, long blackIncrement) {
        this.limits.setWhiteTime(whiteTime);
        this.limits.setBlackTime(blackTime);
        this.limits.setWhiteIncrement(whiteIncrement);
        this.limits.setBlackIncrement(blackIncrement);
        return this;
    }
}

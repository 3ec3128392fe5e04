/*
 * Search modes from IDLE to PONDER, each paired with an integer 0 to 4 in declaration order.
 */
package app.engine;

public enum SearchMode {
    IDLE(0),
    THINK(1),
    HINT(2),
    ANALYSE(3),
    PONDER(4);

    private final int value;

    SearchMode(int value) {
        this.value = value;
    }
}

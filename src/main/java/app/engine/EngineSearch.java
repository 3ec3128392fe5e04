/*
 * Records one engine search: its status, the engine, an optional name and its start time, with the
 * elapsed time measured from that start.
 */
package app.engine;

import app.engine.options.EngineConfig;

public class EngineSearch {
    private final EngineStatus status;
    private final long startTime;
    private final Engine engine;
    private String name;

    public EngineSearch(EngineStatus status, Engine engine) {
        this.status = status;
        // nanoTime is monotonic, so wall-clock changes do not affect the elapsed time.
        this.startTime = System.nanoTime();
        this.engine = engine;
    }

    public long getElapsedSeconds() {
        // Integer division truncates, so 2.9 seconds reports 2.
        return (System.nanoTime() - startTime) / 1000000000; 
    }

    public String getName() {
        return name;
    }

    public EngineConfig getEngineState() {
        // Delegates on every call, so it reflects the engine's current config.
        return engine.getState();
    }

    public Engine getEngine() {
        return engine;
    }

    /**
     * The two-argument constructor leaves name null.
     */
    public EngineSearch(EngineStatus status, Engine engine, String name) {
        this(status, engine);
        this.name = name;
    }
}

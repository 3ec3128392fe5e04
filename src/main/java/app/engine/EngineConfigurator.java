/*
 * Static hook that takes a config, a target map and search limits, but its empty body changes
 * nothing.
 */
package app.engine;

import app.engine.options.EngineConfig;

import java.util.Map;

public class EngineConfigurator {

    // Applies no options.
    public static void apply(
            EngineConfig config,
            Map<String, String> target,
            SearchLimits options
    ) {
    }
}

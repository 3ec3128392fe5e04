/*
 * Finds an engine's skill-level option by choosing an option name from the executable path and
 * looking up a spin option with that name in the EngineConfig. Nothing is cached: each query
 * recomputes the key and looks it up again. The level, minimum and maximum getters return -1 when
 * no such option exists.
 */
package app.engine.options;

public class SkillLevelResolver
{

    private final EngineConfig engine;

    public SkillLevelResolver(EngineConfig engine) {
        this.engine = engine;
    }

    private SpinOption findSkillLevelOption()
    {
        return this.engine.getSpinOption(this.resolveSkillLevelKey());
    }

    // Name of the skill option for the built-in engine and the bundled Stockfish builds, else an empty string.
    private String resolveSkillLevelKey() {
        EngineConfig engine = this.engine;
        if (engine != null) {
            // Lowercasing makes both checks ignore case, and the suffix test lets a full path
            // match a bundled file name.
            String path = engine.getExecutablePath().toLowerCase();
            if (path.equals("__hawk_native__")) {
                return "__K_CHESS_ENGINE_DIFFICULTY";
            } else {
                for (String name : BUNDLED_ENGINE_NAMES) {
                    if (path.endsWith(name)) {
                        return "Skill Level";
                    }
                }
            }
        }
        return "";
    }

    public int getSkillLevel() {
        if (this.hasSkillLevel()) {
            SpinOption option = this.findSkillLevelOption();
            // An option left at its default reports the default; otherwise the stored current
            // value is returned.
            if (option.isSpecified()) {
                return option.getCurrentValue();
            } else {
                return option.getDefaultValue();
            }
        }
        return -1;
    }

    public SpinOption getSkillLevelOption()
    {
        // May return null when no matching spin option exists.
        return this.findSkillLevelOption();
    }

    public String getSkillLevelKey()
    {
        return this.resolveSkillLevelKey();
    }

    public int getSkillLevelMax()
    {
        if (this.hasSkillLevel()) {
            return this.findSkillLevelOption().getMaxValue();
        }
        return -1;
    }

    public int getSkillLevelMin() {
        if (this.hasSkillLevel()) {
            return this.findSkillLevelOption().getMinValue();
        }
        return -1;
    }

    public boolean hasSkillLevel()
    {
        // True only when an option exists under the key and it is a SpinOption. This lets the
        // getters above use the lookup result without a null check.
        return this.engine.hasOption(this.resolveSkillLevelKey()) && this.findSkillLevelOption() != null;
    }

    private static final String[] BUNDLED_ENGINE_NAMES = new String[] {
            "stockfish-dd-armv7",
            "stockfish5-armv7",
            "stockfish-6-arm",
            "stockfish_7b2.ja_uci.arm5",
            "stockfish_7b2.ja_uci.arm7",
            "stockfish-8-armeabi-v7a",
            "stockfish-9-armv7",
            "stockfish-9-arm64v8",
            "stockfish-12-armv7",
            "stockfish-12-armv8",
            "stockfish-14-armv7",
            "stockfish-14-armv8"
    };
}

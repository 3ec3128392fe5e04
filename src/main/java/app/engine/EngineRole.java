/*
 * Roles an engine can fill: two players, a hint provider, a quick analyser and four full
 * analysers. Each role has an index, an ARGB colour and an icon resource.
 */
package app.engine;

import app.chess.DrawableIds;

public enum EngineRole {
    /**
     * Indexes 0 to 7 follow declaration order. QUICK_ANALYSER and FULL_ANALYSER_1 share a colour,
     * as do HINT_PROVIDER and FULL_ANALYSER_4.
     */
    WHITE_PLAYER(0, 0xFFFFFFFF, DrawableIds.ic_engine_white),
    BLACK_PLAYER(1, 0xFF000000, DrawableIds.ic_engine_black),
    HINT_PROVIDER(2, 0xFFFF00FF, DrawableIds.ic_engine_magenta),
    QUICK_ANALYSER(3, 0xFF00FF00, DrawableIds.ic_engine_green),
    FULL_ANALYSER_1(4, 0xFF00FF00, DrawableIds.ic_engine_green),
    FULL_ANALYSER_2(5, 0xFFFF0000, DrawableIds.ic_engine_red),
    FULL_ANALYSER_3(6, 0xFF0000FF, DrawableIds.ic_engine_blue),
    FULL_ANALYSER_4(7, 0xFFFF00FF, DrawableIds.ic_engine_magenta);

    private final int index;
    private final int color;
    private final int iconRes;

    EngineRole(int index, int color, int iconRes) {
        this.index = index;
        this.color = color;
        this.iconRes = iconRes;
    }

    /**
     * Matching is exact and case-sensitive against constant names; an unknown or null name returns
     * null.
     */
    public static EngineRole fromName(String name) {
        for (EngineRole role : EngineRole.values()) {
            if (role.name().equals(name)) {
                return role;
            }
        }
        return null;
    }

    /**
     * Every role is either a player or an analyser; a null role is neither.
     */
    public static boolean isAnalyser(EngineRole role) {
        return (role == EngineRole.HINT_PROVIDER 
        || role == EngineRole.QUICK_ANALYSER
        || role == EngineRole.FULL_ANALYSER_1
        || role == EngineRole.FULL_ANALYSER_2
        || role == EngineRole.FULL_ANALYSER_3
        || role == EngineRole.FULL_ANALYSER_4);
    }

    public static boolean isPlayer(EngineRole role) {
        return (role == EngineRole.WHITE_PLAYER || role == EngineRole.BLACK_PLAYER);
    }

    public int getColor() {
        return this.color;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getIndex() {
        return index;
    }
}

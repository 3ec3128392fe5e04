/*
 * Lists the board looks and maps each one to id constants for its images and thumbnail. MARBLE_01
 * and WOOD_01 have primary, secondary and accent ids and report hasTexture. COLORMAP has only a
 * thumbnail id and gets 0 from every other getter.
 */
package fenvitra;

import app.chess.EndgameType;
import app.chess.DrawableIds;
import app.chess.StringIds;

public enum BoardTexture {
    WOOD_01, MARBLE_01, COLORMAP;

    public int getPrimaryResId() {
        switch (this) {
            case MARBLE_01: return EndgameType.m;
            case WOOD_01: return EndgameType.n;
            default: return 0;
        }
    }

    public int getSecondaryResId() {
        switch (this) {
            case MARBLE_01: return DrawableIds.a;
            case WOOD_01: return DrawableIds.b;
            default: return 0;
        }
    }
    public int getThumbnailResId(){
        switch (this) {
            case MARBLE_01: return StringIds.c;
            case COLORMAP: return StringIds.b;
            case WOOD_01: return StringIds.d;
        }
        return 0;
    }
    public int getAccentResId(){
        switch (this) {
            case MARBLE_01: return EndgameType.o;
            case WOOD_01: return EndgameType.p;
        }
        return 0;
    }

    /**
     * True for exactly the two constants that have primary, secondary and accent mappings,
     * matching the getters that return 0 for COLORMAP.
     */
    public boolean hasTexture(){
        switch (this) {
            case MARBLE_01: return true;
            case WOOD_01: return true;
        }
        return false;
    }

}

/*
 * Immutable description of one endgame table file, passed to the native table initialisers. The
 * constructor sets every field once, and the getters only read them.
 */
package com.calvelix.chess.engine;

public class NativeEndGameTableFile {

    private final String name;
    private final String url;
    private final long size;
    private final int pieces;
    private final String filePath;
    private final String uriString;

    public NativeEndGameTableFile(String name, String url, long size, int pieces, String filePath, String uriString) {
        this.name = name;
        this.url = url;
        this.size = size;
        this.pieces = pieces;
        this.filePath = filePath;
        this.uriString = uriString;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getName() {
        return name;
    }

    public int getPieces() {
        return pieces;
    }

    public long getSize() {
        return size;
    }

    public String getUriString() {
        return uriString;
    }

    public String getUrl() {
        return url;
    }
}

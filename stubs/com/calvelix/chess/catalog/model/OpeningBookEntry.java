package com.calvelix.chess.catalog.model;

/**
 * Stand-in for the catalog server client's record of an opening book the catalog offers.
 */
public class OpeningBookEntry {
    private final String name;
    private final String fileName;
    private final String author;
    private final String description;
    private final int version;

    public OpeningBookEntry(String name, String fileName, String author, String description, int version) {
        this.name = name;
        this.fileName = fileName;
        this.author = author;
        this.description = description;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public int getVersion() {
        return version;
    }
}

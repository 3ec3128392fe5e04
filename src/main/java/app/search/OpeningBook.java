/*
 * Describes one opening book: where it comes from, its file format, display text, version and the
 * path of its file. Identity rests on the file path alone, which lets the manager find, replace
 * and remove books by path. Books are stored as JSON objects through toJson and rebuilt with the
 * JSONObject constructor, and both use the same seven keys.
 */
package app.search;

import org.json.JSONException;
import org.json.JSONObject;

import chess.BookFormat;

public class OpeningBook {
    private String author;
    private String description;
    private String fileName;
    private String name;
    private BookSource source;
    private BookFormat type;
    private int version;

    public OpeningBook() {
    }

    public OpeningBook(BookSource source, String fileName, String name) {
        this.source = source;
        this.fileName = fileName;
        this.name = name;
    }

    /**
     * Every key must be present: getString and getInt throw JSONException when one is missing, and
     * valueOf throws IllegalArgumentException when source or type is not a constant name, so the
     * manager skips that definition.
     */
    public OpeningBook(JSONObject object) throws JSONException {
        this.source = BookSource.valueOf(object.getString("source"));
        this.type = BookFormat.valueOf(object.getString("type"));
        this.name = object.getString("name");
        this.author = object.getString("author");
        this.description = object.getString("description");
        this.version = object.getInt("version");
        this.fileName = object.getString("filename");
    }

    public String getAuthor() {
        return this.author;
    }

    public String getDescription() {
        return this.description;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getName() {
        return this.name;
    }

    public BookSource getSource() {
        return this.source;
    }

    public int getVersion() {
        return this.version;
    }

    @Override
    public boolean equals(Object obj) {
        // Two books are equal exactly when their file paths are equal, two null paths included;
        // names, sources and versions are ignored, so a re-imported book with new text still
        // matches the stored one.
        boolean equal = true;
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        OpeningBook other = (OpeningBook) obj;
        if (fileName == null) {
            if (other.fileName != null) {
                equal = false;
            }
            return equal;
        } else if (fileName.equals(other.fileName)) {
            return true;
        } else {
            return false;
        }
    }

    public BookFormat getType() {
        return this.type;
    }

    public void setAuthor(String string) {
        this.author = string;
    }

    public void setDescription(String string) {
        this.description = string;
    }

    @Override
    public int hashCode() {
        // Hashes only the file path, matching equals; a null path gives 31.
        return 31 + (this.fileName == null ? 0 : this.fileName.hashCode());
    }

    public void setName(String string) {
        this.name = string;
    }

    public void setType(BookFormat format) {
        this.type = format;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Needs source and type set, since name() is called on both; a book from the three-argument
     * constructor gets its type from setType, as the manager's default book does.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("source", this.source.name());
        object.put("type", this.type.name());
        object.put("name", this.name);
        object.put("author", this.author);
        object.put("description", this.description);
        // Only the JSON constructor and a server download set version, so other books write 0.
        object.put("version", this.version);
        object.put("filename", this.fileName);
        return object;
    }
}

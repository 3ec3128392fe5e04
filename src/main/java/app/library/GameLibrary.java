/*
 * Describes one PGN game collection by source, display name, optional author and description,
 * version and URI, and converts it to and from JSON. It is built either from a document URI, where
 * the name comes from the content provider or from the path, or from a JSON object written by
 * toJson. Equality and hashing depend only on the URI.
 */
package app.library;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.json.JSONException;
import org.json.JSONObject;

public class GameLibrary {
    private LibrarySource source;
    private String name;
    private String author;
    private String description;
    private Uri uri;
    private int version;

    /**
     * Derives the name for a newly picked file; source and URI are kept as given, while author and
     * description stay null and version stays 0.
     */
    public GameLibrary(LibrarySource source, ContentResolver contentResolver, Uri uri) {
        this.source  = source;
        this.uri = uri;

        if (uri.getScheme().equals("content")) {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            try {

                // A null cursor, an empty result or an absent DISPLAY_NAME column leaves the name
                // null so the path fallback applies.
                if (cursor != null && cursor.moveToFirst()) {
                    int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                    if (displayName >= 0) {
                        String column   = cursor.getString(displayName);
                        this.name = column;
                    }
                }

            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Without a display name from the provider, the name comes from the path.
        if (this.name == null) {
            this.name = uri.getPath();
            int index = this.name.lastIndexOf("/");

            if (index != -1) {
                this.name = this.name.substring(index + 1);
            }
        }

        // Every occurrence of .pgn is removed, not just a trailing one, so a path ending in
        // /openings.pgn yields openings.
        this.name = this.name.replace(".pgn", "");
    }

    /**
     * Reads the format written by toJson; source, name, version and uri are required and throw
     * JSONException when absent, and an unknown source name makes valueOf throw
     * IllegalArgumentException.
     */
    public GameLibrary(JSONObject library) throws JSONException {
        source  = LibrarySource.valueOf(library.getString("source"));
        name        = library.getString("name");

        if (library.has("author")) {
            author = library.getString("author");
        }

        if (library.has("description")) {
            description = library.getString("description");
        }

        version     = library.getInt("version");

        uri         = Uri.parse(library.getString("uri"));
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public LibrarySource getSource() {
        return source;
    }

    public Uri getUri() {
        return uri;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Two libraries are equal when their URIs are equal, whatever their name, source or version;
     * the manager relies on this when checking whether the unregistered library is the current
     * one.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        GameLibrary other = (GameLibrary) obj;
        if (uri == null) {
            if (other.uri != null) {
                return false;
            }
        } else if (!uri.equals(other.uri)) {
            return false;
        }

        return true;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Hashes only the URI so it stays consistent with equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((uri == null) ? 0 : uri.hashCode());

        return result;
    }

    /**
     * JSONObject.put drops a key whose value is null, so a missing author or description is
     * omitted rather than stored, which is why the JSON constructor checks has before reading
     * them.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject library = new JSONObject();
        library.put("source",       source.name());
        library.put("name",         name);
        library.put("author",       author);
        library.put("description",  description);
        library.put("version",      version);
        library.put("uri",          uri.toString());

        return library;
    }
}

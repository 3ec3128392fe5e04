/*
 * Turns content and file URIs into filesystem path strings. For external-storage document trees,
 * getPathFromUri splits the tree id into a volume name and a relative path and probes candidate
 * roots through resolveVolumePath. It returns the path of file URIs directly and null for anything
 * else. getPathsFromUris applies it to an array.
 */
package fenvitra;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StoragePaths {
    private static boolean isExistingPath(String path){
        return (new File(path)).exists();
    }
    /**
     * Tries the primary external storage directory only for volume primary, then the
     * SECONDARY_STORAGE root, and finally returns the EXTERNAL_STORAGE candidate even if it does
     * not exist. Example: primary:Download/tb gives /Download/tb after the storage directory, and
     * primary alone gives /.
     */
    private static String resolveVolumePath(String[] parts) {
        String uuid = parts[0];
        String path = "/" + (parts.length > 1 ? parts[1] : "");
        if ("primary".equalsIgnoreCase(uuid)) {
            String primaryPath = Environment.getExternalStorageDirectory() + path;
            if (isExistingPath(primaryPath)){
                return primaryPath;
            }
        }
        String secondaryPath = System.getenv("SECONDARY_STORAGE") + path;
        if (isExistingPath(secondaryPath)){
            return secondaryPath;
        }
        String externalPath = System.getenv("EXTERNAL_STORAGE") + path;
         if (isExistingPath(externalPath)){
            return externalPath;
         }
        return externalPath;
    }

    public static String getPathFromUri(Context ctx, Uri uri) {
        if (isExternalStorageDocument(uri)) {
            String path = resolveVolumePath(DocumentsContract.getTreeDocumentId(uri).split(":"));
            if (!path.equals("")){
                return path;
            }
        }
        if (isFileUri(uri)) {
            String path = uri.getPath();
            return path;
        }

        return null;
    }

    /**
     * Unresolvable URIs are dropped, so the result may be shorter than the input and its indices
     * need not line up with it.
     */
    public static String[] getPathsFromUris(Context ctx, Uri[] uris) {
        List<String> paths = new ArrayList<>();
        for(Uri uri: uris) {
            String path = getPathFromUri(ctx, uri);
            if (path != null) {
                paths.add(path);
            }
        }
        return paths.toArray(new String[0]);
    }


    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri
                .getAuthority());
    }

    private static boolean isFileUri(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

}

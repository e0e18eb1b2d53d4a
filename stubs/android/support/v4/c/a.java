// Stand-in for the Android support library's document-file class (obfuscated as
// android.support.v4.c.a), not the real one: a plain file-backed version of the members
// MusicActivity.onActivityResult calls.
package android.support.v4.c;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;

public class a {

    private final File file;

    private a(File file) {
        this.file = file;
    }

    /** Wraps a file. */
    public static a a(File file) {
        return new a(file);
    }

    /** Wraps the file at the path of a tree uri. */
    public static a a(Context context, Uri treeUri) {
        return new a(new File(treeUri.getPath()));
    }

    /** Whether the uri is a document uri. */
    public static boolean b(Context context, Uri uri) {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    /** Creates a child file with the given name; the mime type is not used. */
    public a a(String mimeType, String name) throws IOException {
        File child = new File(file, name);
        child.createNewFile();
        return new a(child);
    }

    /** Deletes the file. */
    public boolean b() {
        return file.delete();
    }

    public Uri a() {
        return Uri.fromFile(file);
    }
}

/*
 * Read-only content provider that serves single files whose path is carried, decoded, in the
 * second segment of a URI shaped like /f/<path>. file() canonicalises that path and accepts only
 * regular files under the app cache or shared external storage, excluding the Android/data and
 * Android/obb trees. openFile and query both go through file(), while getType only looks at the
 * extension. Insert, update and delete change nothing.
 */
package io.github.zenleza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Locale;

/** Read-only provider for files in the app cache or shared external storage. */
public final class PdfFiles extends ContentProvider {
    private File file(Uri uri) throws FileNotFoundException {
        List<String> parts = uri.getPathSegments();
        // Exactly two segments are required, and the first must be "f".
        if (parts.size() != 2 || !"f".equals(parts.get(0))) throw new FileNotFoundException();
        try {
            // Canonicalising resolves ".." parts and symbolic links before the prefix checks
            // below.
            File candidate = new File(parts.get(1)).getCanonicalFile();
            String path = candidate.getPath();
            // The trailing slash stops a sibling directory sharing the prefix, such as cache2,
            // from matching.
            boolean cached = path.startsWith(getContext().getCacheDir().getCanonicalPath() + "/");
            String ext = Environment.getExternalStorageDirectory().getCanonicalPath() + "/";
            boolean external = path.startsWith(ext)
                    && !path.startsWith(ext + "Android/data/")
                    && !path.startsWith(ext + "Android/obb/");
            // Directories and missing files are rejected, even inside an allowed tree.
            if ((cached || external) && candidate.isFile()) return candidate;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Throwable ignore) {
        }
        // Any other failure, such as an IOException while canonicalising, also ends as
        // FileNotFoundException.
        throw new FileNotFoundException();
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode is accepted; any mode other than "r" is refused.
        if (mode != null && !mode.equals("r")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        // The extension is lowercased before lookup, so "Doc.PDF" gives "pdf"; a name without a
        // dot or with an unknown extension falls back to octet-stream.
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The projection is ignored; the cursor always has a display-name column and a size
        // column.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        try {
            File source = file(uri);
            cursor.addRow(new Object[]{source.getName(), source.length()});
        } catch (Throwable ignore) {}
        return cursor;
    }

    /**
     * Write operations report no change: 0 rows, or null for insert.
     */
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

/*
 * Checks that the PdfFiles provider, registered under PdfHost.FILES, streams shared-storage files
 * through URIs built by PdfHost.uri, answers queries with name and size, and refuses output
 * streams. It also checks that a file under another app's Android/data folder stays out of reach,
 * whether named directly or through a .. segment. For such a file a read throws
 * FileNotFoundException and a query returns an empty cursor.
 */
package io.github.zenleza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfFilesTest {
    @Test
    public void servesSharedStorageReadOnly() throws Exception {
        Robolectric.setupContentProvider(PdfFiles.class, PdfHost.FILES);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File root = Environment.getExternalStorageDirectory();
        File file = Pdfs.make(new File(root, "Download/a.pdf"), "A");
        Uri doc = PdfHost.uri(file.getPath());
        try (InputStream in = resolver.openInputStream(doc)) {
            assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
        }
        // Column 0 holds the display name and column 1 the byte size, in that order.
        try (Cursor row = resolver.query(doc, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("a.pdf", row.getString(0));
            assertEquals(file.length(), row.getLong(1));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(doc));

        Pdfs.make(new File(root, "Android/data/other/b.pdf"), "B");
        // The second path starts under Download but resolves to the hidden file, so the test
        // passes only if the provider judges the resolved path rather than its prefix.
        for (String hidden : new String[]{"Android/data/other/b.pdf", "Download/../Android/data/other/b.pdf"}) {
            Uri uri = PdfHost.uri(new File(root, hidden).getPath());
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
            try (Cursor none = resolver.query(uri, null, null, null, null)) {
                assertEquals(0, none.getCount());
            }
        }
    }
}

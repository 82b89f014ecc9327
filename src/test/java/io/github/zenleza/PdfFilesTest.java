package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfFilesTest {
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("%PDF".getBytes()); }
        return file;
    }

    @Test
    public void servesSharedStorageReadOnly() throws Exception {
        Robolectric.setupContentProvider(PdfFiles.class, PdfHost.FILES);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File root = Environment.getExternalStorageDirectory();
        Uri doc = PdfHost.uri(write(new File(root, "Download/a.pdf")).getPath());
        try (InputStream in = resolver.openInputStream(doc)) {
            assertEquals("%PDF", new String(in.readAllBytes()));
        }
        try (Cursor row = resolver.query(doc, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("a.pdf", row.getString(0));
            assertEquals(4, row.getLong(1));
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(doc));

        write(new File(root, "Android/data/other/b.pdf"));
        for (String hidden : new String[]{"Android/data/other/b.pdf", "Download/../Android/data/other/b.pdf"}) {
            Uri uri = PdfHost.uri(new File(root, hidden).getPath());
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
            try (Cursor none = resolver.query(uri, null, null, null, null)) {
                assertEquals(0, none.getCount());
            }
        }
    }
}

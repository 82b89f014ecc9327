/*
 * Drives the PdfEdit activity under Robolectric with ShadowPdfHost and checks that strokes, typed
 * text and signature marks land on the right page and in the saved copy. Each test builds a fresh
 * two-page PDF and opens it through open, then feeds synthetic touches to a PageView through
 * touch. Saved pages are read back either as raw content streams through content or as extracted
 * text. The assertions read the activity's pages, per-page marks and current mode fields directly,
 * so the activity must be fully set up before any touch is sent.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfHost.class, instrumentedPackages = "io.github.zenleza")
public class PdfEditTest {
    /**
     * Writes in.pdf with two text pages to external storage and launches the activity with its
     * path and the given mode as extras. setup() takes the activity through its start lifecycle
     * before any page is touched.
     */
    PdfEdit open(String mode) throws Exception {
        File file = Pdfs.make(new File(android.os.Environment.getExternalStorageDirectory(), "in.pdf"), "Page one", "Page two");
        Intent intent = new Intent().putExtra("file", file.getPath()).putExtra("mode", mode);
        return Robolectric.buildActivity(PdfEdit.class, intent).setup().get();
    }

    /**
     * Sends one event whose down time and event time are equal and whose meta state is zero.
     * dispatchTouchEvent routes it as a real touch would.
     */
    static void touch(PdfEdit.PageView page, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Decodes the page's raw content stream as ISO-8859-1, which maps each byte to one char, so
     * PDF operators such as l (lineto) and S (stroke) can be matched as text. The page index is
     * zero-based.
     */
    static String content(File file, int page) throws Exception {
        try (PDDocument document = PDDocument.load(file); InputStream in = document.getPage(page).getContents()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("ISO-8859-1");
        }
    }

    @Test
    public void opensEveryPageAndSavesADoodleOntoItsPage() throws Exception {
        PdfEdit edit = open("doodle");
        assertEquals(2, edit.pages.size());
        PdfEdit.PageView second = edit.pages.get(1);
        assertTrue(second.getWidth() > 0 && second.getHeight() > 0);
        // Down, move and up are expected to yield three points in one stroke, so every event,
        // including the final up, adds a point.
        touch(second, MotionEvent.ACTION_DOWN, 10, 10);
        touch(second, MotionEvent.ACTION_MOVE, 40, 30);
        touch(second, MotionEvent.ACTION_UP, 60, 50);
        assertEquals(3, second.marks.get(0).points.size());
        // The saved copy takes the source base name plus " edited", so in.pdf becomes in
        // edited.pdf.
        File saved = edit.save();
        assertEquals("in edited.pdf", saved.getName());
        // Lineto and stroke operators must appear only on page index 1, while page 0 keeps its
        // text-only stream.
        assertTrue(content(saved, 1).contains(" l\n"));
        assertTrue(content(saved, 1).contains("S\n"));
        assertTrue(!content(saved, 0).contains(" l\n"));
    }

    @Test
    public void addTextPutsTheTypedLineOnThePage() throws Exception {
        PdfEdit edit = open("addtext");
        touch(edit.pages.get(0), MotionEvent.ACTION_DOWN, 30, 30);
        touch(edit.pages.get(0), MotionEvent.ACTION_UP, 30, 30);
        // The tap in addtext mode opens a dialog whose view is the EditText. Setting its text and
        // pressing the positive button commits the line.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText("Hello mark");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs any work the click posted to the main looper, so the typed line is in the document
        // before saving.
        ShadowLooper.idleMainLooper();
        assertTrue(Pdfs.text(edit.save()).contains("Hello mark"));
    }

    @Test
    public void theBarsWordsSignUndoAndSave() throws Exception {
        PdfEdit edit = open("doodle");
        // Draw and Text are looked up by label, and Sign is tapped, so the two strokes that follow
        // are made as signature marks.
        PdfAppTest.find(edit, "Draw");
        PdfAppTest.find(edit, "Text");
        PdfAppTest.tap(edit, "Sign");
        PdfEdit.PageView page = edit.pages.get(0);
        touch(page, MotionEvent.ACTION_DOWN, 10, 10);
        touch(page, MotionEvent.ACTION_UP, 50, 20);
        touch(page, MotionEvent.ACTION_DOWN, 60, 10);
        touch(page, MotionEvent.ACTION_UP, 90, 20);
        // Undo removes only the last stroke and leaves the first, which carries the signature
        // color 0xFF1A237E.
        PdfAppTest.tap(edit, "Undo");
        assertEquals(1, page.marks.size());
        assertEquals(0xFF1A237E, page.marks.get(0).color);
        // Tapping Sign a second time clears the mode to null, after which a touch adds no mark.
        PdfAppTest.tap(edit, "Sign");
        assertNull(edit.mode);
        touch(page, MotionEvent.ACTION_DOWN, 60, 10);
        assertEquals(1, page.marks.size());
        // Undoing the remaining mark empties the page, so Save shows a toast instead of writing a
        // file.
        PdfAppTest.tap(edit, "Undo");
        PdfAppTest.tap(edit, "Save");
        assertEquals("Nothing to save yet", ShadowToast.getTextOfLatestToast());
    }
}

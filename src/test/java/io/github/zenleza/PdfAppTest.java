/*
 * Drives PdfApp under Robolectric with ShadowPdfHost in place and two library PDFs: alpha, two
 * pages and older, and bravo, one page and newer. Helpers walk the window's view tree to find
 * views by text or content description, tap them, then settle by alternating real sleeps for
 * worker threads with runs of the main looper. rows() and names() build file rows straight from a
 * tab's adapter and tell them apart from other rows by a tag class named Holder. Each test then
 * checks the result on disk, in the list, or in the intent the app started.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfHost.class, instrumentedPackages = "io.github.zenleza")
public class PdfAppTest {
    File a, b;

    @Before
    public void setUp() throws Exception {
        a = Pdfs.make(new File(PdfKit.library(), "alpha.pdf"), "Alpha one", "Alpha two");
        b = Pdfs.make(new File(PdfKit.library(), "bravo.pdf"), "Bravo");
        // Fixed times make the newest-first order bravo, then alpha.
        a.setLastModified(1_000_000_000_000L);
        b.setLastModified(1_100_000_000_000L);
    }

    PdfApp start(Intent intent) {
        PdfApp app = Robolectric.buildActivity(PdfApp.class, intent).setup().get();
        settle();
        return app;
    }

    /** Lets the worker threads finish and the main looper run what they posted. */
    static void settle() {
        // 15 rounds of 40 ms real sleep plus 400 ms of looper time: about 0.6 s for threads and 6
        // s for posted work and animations.
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
    }

    /**
     * Depth-first with each parent before its children, so later entries are drawn on top.
     */
    static void all(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), out);
    }

    /** The shown views whose text or description is this, topmost last. */
    static List<View> find(Activity app, String label) {
        List<View> views = new ArrayList<>();
        all(app.getWindow().getDecorView(), views);
        List<View> found = new ArrayList<>();
        for (View view : views) {
            // TextViews match by text and other views by content description. isShown drops views
            // that are hidden or inside a hidden parent.
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            // contentEquals compares characters, so a styled CharSequence matches a plain label.
            if (text != null && label.contentEquals(text) && view.isShown()) found.add(view);
        }
        if (found.isEmpty()) throw new AssertionError("nothing shows " + label);
        return found;
    }

    /** Taps the topmost view with this label, or the row that holds it. */
    static void tap(Activity app, String label) {
        // The last match in depth-first order is the topmost one, such as a dialog's button over a
        // page button with the same label.
        tap(find(app, label).get(find(app, label).size() - 1));
    }

    static void tap(View view) {
        click(view);
        settle();
    }

    /** Clicks the view or the row that holds it, with no time passing. */
    static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // No settle here, so posted work and animations have not run yet. The delete test relies
        // on this to tap during a fade-in.
        view.performClick();
    }

    static ListView list(PdfApp app, int tab) {
        List<View> views = new ArrayList<>();
        all(app.getWindow().getDecorView(), views);
        List<ListView> lists = new ArrayList<>();
        for (View view : views) if (view instanceof ListView) lists.add((ListView) view);
        // Tabs are numbered by the order their ListViews appear in the tree.
        return lists.get(tab);
    }

    /** The file rows of a tab, built by its adapter: the name TextView of each. */
    static List<View> rows(PdfApp app, int tab) {
        ListView list = list(app, tab);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built anew with no recycled view. Clicks on it still reach the listeners
            // the adapter attaches.
            View row = adapter.getView(i, null, list);
            // Only rows tagged with a Holder count as files; headers and other rows are left out.
            if (row.getTag() != null && row.getTag().getClass().getSimpleName().equals("Holder")) rows.add(row);
        }
        return rows;
    }

    static List<String> names(PdfApp app, int tab) {
        List<String> names = new ArrayList<>();
        for (View row : rows(app, tab)) {
            List<View> views = new ArrayList<>();
            all(row, views);
            for (View view : views)
                if (view instanceof TextView && ((TextView) view).getTextSize() > 0 && !"PDF".contentEquals(((TextView) view).getText())) {
                    names.add(((TextView) view).getText().toString());
                    break;
                }
        }
        return names;
    }

    @Test
    public void homeListsTheLibraryNewestFirstAndKeepsTheIndex() throws Exception {
        PdfApp app = start(new Intent());
        // Names are shown without the .pdf extension.
        assertEquals(List.of("bravo", "alpha"), names(app, 0));
        String index = new String(Files.readAllBytes(new File(app.getFilesDir(), "pdf-index").toPath()));
        // The index file records each library PDF on a line that starts with "L", a tab, the path,
        // and another tab.
        assertTrue(index, index.contains("L\t" + a.getPath() + "\t"));
    }

    /** The media store's file table, as the Files tab queries it. */
    public static class Media extends android.content.ContentProvider {
        /**
         * Static, so it outlives one test; the Files test clears it first.
         */
        static final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sort) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"_data"});
            // Returns only .pdf paths in one _data column; any selection or projection passed in
            // is ignored.
            for (String path : paths) if (path.endsWith(".pdf")) cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(android.net.Uri uri) { return null; }
        @Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(android.net.Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void filesTabListsDevicePdfsButNotPrivateOnes() throws Exception {
        File root = android.os.Environment.getExternalStorageDirectory();
        Media.paths.clear();
        Media.paths.add(Pdfs.make(new File(root, "Download/device.pdf"), "Device").getPath());
        Media.paths.add(Pdfs.make(new File(root, "Android/data/x/private.pdf"), "Private").getPath());
        // Never created, so only a row pointing at a missing file exists, and it must not be
        // listed.
        Media.paths.add(new File(root, "gone.pdf").getPath());
        // Registered under the authority "media", which is where the Files tab's query goes.
        Robolectric.setupContentProvider(Media.class, "media");
        PdfApp app = start(new Intent().putExtra("tab", 1));
        List<String> files = names(app, 1);
        // The library's own alpha is listed in the Files tab too.
        assertTrue(files.toString(), files.contains("device") && files.contains("alpha"));
        assertTrue(files.toString(), !files.contains("private") && !files.contains("gone"));
    }

    @Test
    public void searchNarrowsTheRows() {
        PdfApp app = start(new Intent());
        tap(app, "Search");
        List<View> views = new ArrayList<>();
        all(app.getWindow().getDecorView(), views);
        // Every EditText gets the text; the shown search field is the one that filters.
        for (View view : views) if (view instanceof android.widget.EditText) ((TextView) view).setText("alp");
        settle();
        assertEquals(List.of("alpha"), names(app, 0));
    }

    @Test
    public void sortByNameIsKeptForTheNextStart() {
        PdfApp app = start(new Intent());
        tap(app, "Sort");
        tap(app, "Name");
        assertEquals(List.of("alpha", "bravo"), names(app, 0));
        // A fresh activity must read back the saved sort.
        assertEquals(List.of("alpha", "bravo"), names(start(new Intent()), 0));
    }

    @Test
    public void selectedRowsMergeIntoOnePdf() {
        PdfApp app = start(new Intent());
        // A long press on alpha, row 1, starts selection, and a click on bravo adds it. The merge
        // then holds 2 + 1 = 3 pages.
        rows(app, 0).get(1).performLongClick();
        settle();
        rows(app, 0).get(0).performClick();
        settle();
        tap(app, "Merge PDF");
        assertEquals(3, PdfKit.count(new File(PdfKit.library(), "Merged.pdf")));
    }

    @Test
    public void selectedRowsAreDeletedAfterAsking() {
        PdfApp app = start(new Intent());
        rows(app, 0).get(0).performLongClick();
        settle();
        // A Cancel tapped while the card still fades in closes it and keeps the file.
        click(find(app, "Delete").get(0));
        tap(app, "Cancel");
        // Opens the card again. b still existing right after shows that asking alone deletes
        // nothing; the next Delete, the topmost one in the card, confirms.
        tap(app, "Delete");
        assertTrue(b.exists());
        tap(app, "Delete");
        assertTrue(!b.exists() && a.exists());
        assertEquals(List.of("alpha"), names(app, 0));
    }

    static void rowAction(PdfApp app, int row, String action) {
        List<View> views = new ArrayList<>();
        all(rows(app, 0).get(row), views);
        // String.valueOf turns a missing description into "null", so views without one never
        // match.
        for (View view : views) if ("More".contentEquals(String.valueOf(view.getContentDescription()))) view.performClick();
        settle();
        tap(app, action);
    }

    @Test
    public void rowMenuRenamesTheFile() {
        PdfApp app = start(new Intent());
        // Row 1 is alpha in the newest-first order.
        rowAction(app, 1, "Rename");
        List<View> views = new ArrayList<>();
        all(app.getWindow().getDecorView(), views);
        for (View view : views) if (view instanceof android.widget.EditText && view.isShown()) ((TextView) view).setText("first");
        tap(app, "Save");
        assertTrue(new File(PdfKit.library(), "first.pdf").isFile() && !a.exists());
        assertEquals(List.of("bravo", "first"), names(app, 0));
    }

    @Test
    public void rowMenuOpensInPdfEditAndConvertsToWord() {
        PdfApp app = start(new Intent());
        rowAction(app, 1, "Open");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PdfEdit.class.getName(), open.getComponent().getClassName());
        assertEquals(a.getPath(), open.getStringExtra("file"));
        rowAction(app, 1, "PDF to Word");
        assertTrue(new File(PdfKit.library(), "alpha.docx").isFile());
    }

    @Test
    public void rowShareHandsAPdfFilesUri() {
        PdfApp app = start(new Intent());
        List<View> views = new ArrayList<>();
        all(rows(app, 0).get(0), views);
        // Row 0 is bravo, the newer file.
        for (View view : views) if ("Share".contentEquals(String.valueOf(view.getContentDescription()))) view.performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI goes through the app's own FILES authority instead of a file: URI.
        assertEquals(PdfHost.FILES, uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("bravo.pdf"));
    }

    @Test
    public void toolExtraRunsCompressOnThePickedPdf() {
        PdfApp app = start(new Intent().putExtra("tool", "compress"));
        tap(app, "Browse");
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(app).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(a)));
        settle();
        tap(app, "Strong");
        // Strong compression keeps both of alpha's pages.
        assertEquals(2, PdfKit.count(new File(PdfKit.library(), "alpha compressed.pdf")));
    }

    @Test
    public void importCopiesPicksIntoTheLibrary() throws Exception {
        // The upper-case .PDF extension is stored in the library as Report.pdf.
        File outside = Pdfs.make(new File(android.os.Environment.getExternalStorageDirectory(), "Download/Report.PDF"), "Report");
        PdfApp app = start(new Intent());
        tap(app, "Import PDF");
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        shadowOf(app).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(outside)));
        settle();
        assertTrue(new File(PdfKit.library(), "Report.pdf").isFile());
        assertTrue(names(app, 0).contains("Report"));
    }

    @Test
    public void moreOpensTheToolsPageWhoseToolsRun() {
        PdfApp app = start(new Intent());
        // The first "More" in tree order, before the list rows' own More buttons.
        tap(find(app, "More").get(0));
        tap(app, "Doodle");
        // Tapping a library file runs the tool on it, starting the editor with mode "doodle".
        tap(app, "alpha");
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals("doodle", edit.getStringExtra("mode"));
    }

    @Test
    public void thumbnailsAreRenderedAndCached() {
        PdfApp app = start(new Intent());
        // At least one thumbnail must be on disk after the first settle.
        File[] thumbs = new File(app.getCacheDir(), "pdf-thumbs").listFiles();
        assertTrue(thumbs != null && thumbs.length > 0);
    }
}

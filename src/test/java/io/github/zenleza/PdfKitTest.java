/*
 * Exercises PdfKit's file operations end to end on small PDFs made by Pdfs. It covers merging,
 * image compression, password locking, export to JPEG, Word and slide formats and back, and the
 * name and size helpers. Before each test, setUp requests file access through askFiles and writes
 * a.pdf (two pages) and b.pdf (one page) into the library folder. Each operation receives a
 * Progress callback that records every (current, total) pair in steps. Each returns a new file,
 * which the tests reopen with PDFBox or as a zip to check its contents.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class PdfKitTest {
    File a, b;
    /**
     * Collects each progress report. JUnit creates a new test instance per method, so the list
     * starts empty in every test.
     */
    final List<int[]> steps = new ArrayList<>();
    final PdfKit.Progress progress = (current, total) -> steps.add(new int[]{current, total});

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        PdfKit.askFiles(activity);
        a = Pdfs.make(new File(PdfKit.library(), "a.pdf"), "Alpha one", "Alpha two");
        b = Pdfs.make(new File(PdfKit.library(), "b.pdf"), "Bravo");
    }

    @Test
    public void mergeJoinsPagesInOrderAndReportsEachFile() throws Exception {
        // Merging two inputs reports progress twice, once per file, and writes Merged.pdf. The
        // second merge gets Merged (2).pdf because the first result still exists.
        File merged = PdfKit.merge(Arrays.asList(a, b), progress);
        assertEquals(new File(PdfKit.library(), "Merged.pdf"), merged);
        assertEquals(3, PdfKit.count(merged));
        String text = Pdfs.text(merged);
        // Page order follows list order, so a's second page comes before b's only page.
        assertTrue(text.indexOf("Alpha two") < text.indexOf("Bravo"));
        assertEquals(2, steps.size());
        assertEquals(new File(PdfKit.library(), "Merged (2).pdf"), PdfKit.merge(Arrays.asList(a, b), progress));
    }

    @Test
    public void compressStoresImagesAsJpeg() throws Exception {
        File photo = new File(PdfKit.library(), "photo.pdf");
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            // A blank 40×30 bitmap stored losslessly, so any DCT (JPEG) filter in the output must
            // come from compress.
            PDImageXObject image = LosslessFactory.createFromImage(document, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(image, 10, 10);
            }
            document.save(photo);
        }
        // With 2 as the second argument, the image comes back 20 wide, half of its 40, and encoded
        // with DCTDecode.
        File small = PdfKit.compress(photo, 2, progress);
        try (PDDocument document = PDDocument.load(small)) {
            PDResources resources = document.getPage(0).getResources();
            // Takes the first XObject name, since the page holds only the one image drawn above.
            PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
            assertEquals(COSName.DCT_DECODE, image.getCOSObject().getDictionaryObject(COSName.FILTER));
            assertEquals(20, image.getWidth());
        }
        assertEquals(1, PdfKit.count(small));
    }

    @Test
    public void lockNeedsThePasswordAndUnlockRemovesIt() throws Exception {
        File locked = PdfKit.lock(a, "s3cret", progress);
        assertTrue(PdfKit.locked(locked));
        assertFalse(PdfKit.locked(a));
        // Without the password, the encrypted file reports zero pages and no thumbnail rather than
        // throwing.
        assertEquals(0, PdfKit.count(locked));
        assertNull(PdfKit.thumb(locked, 90));
        try {
            // A wrong password must surface as PdfKit.Wrong; any other exception propagates and
            // fails the test.
            PdfKit.unlock(locked, "wrong", progress);
            fail("a wrong password must raise Wrong");
        } catch (PdfKit.Wrong expected) {
            // the message the app shows for it
        }
        File open = PdfKit.unlock(locked, "s3cret", progress);
        assertFalse(PdfKit.locked(open));
        assertTrue(Pdfs.text(open).contains("Alpha two"));
    }

    @Test
    public void toJpgWritesOneImagePerPageUnderPictures() throws Exception {
        File folder = PdfKit.toJpg(a, progress);
        // Pages go to a folder named after the file's base name, inside a fixed subfolder of the
        // public Pictures directory, with one JPEG per page numbered from 1.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pixel PDF/a"), folder);
        String[] names = folder.list();
        // list() gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        assertEquals(Arrays.asList("a-1.jpg", "a-2.jpg"), Arrays.asList(names));
        assertNotNull(PdfKit.thumb(a, 90));
    }

    @Test
    public void wordRoundTripCarriesEachPagesText() throws Exception {
        File word = PdfKit.toDocx(a, progress);
        assertEquals("a.docx", word.getName());
        try (ZipFile zip = new ZipFile(word)) {
            String xml = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // Each page's text goes into document.xml, with a w:type="page" break between pages.
            assertTrue(xml.contains("Alpha one") && xml.contains("w:type=\"page\""));
        }
        // The second argument becomes the output base name, so "again" gives again.pdf.
        File back = PdfKit.docx(word, "again");
        assertEquals("again.pdf", back.getName());
        String text = Pdfs.text(back);
        assertTrue(text.contains("Alpha one") && text.contains("Alpha two"));
    }

    @Test
    public void slidesRoundTripGivesOnePagePerSlide() throws Exception {
        File slides = PdfKit.toPptx(a, progress);
        try (ZipFile zip = new ZipFile(slides)) {
            // slide2.xml exists because the two-page source gives two slides, and a theme part is
            // written alongside them.
            assertNotNull(zip.getEntry("ppt/slides/slide2.xml"));
            assertNotNull(zip.getEntry("ppt/theme/theme1.xml"));
        }
        File back = PdfKit.pptx(slides, "deck");
        // Converting back yields one page per slide, here two.
        assertEquals(2, PdfKit.count(back));
        assertTrue(Pdfs.text(back).contains("Alpha two"));
    }

    @Test
    public void unreadableOfficeFilesFail() throws Exception {
        File notZip = new File(PdfKit.library(), "broken.docx");
        // Writes plain bytes under a .docx name, so docx fails when it opens the file as a zip.
        PdfKit.copy(new ByteArrayInputStream("not a zip".getBytes()), notZip);
        try {
            PdfKit.docx(notZip, "broken");
            fail();
        } catch (java.io.IOException expected) {
            // done() shows the unreadable-file message
        }
        // count returns 0 for a file that is not a PDF instead of throwing.
        assertEquals(0, PdfKit.count(notZip));
    }

    @Test
    public void namesAndSizes() {
        // Trims outer spaces, replaces / and : with _, and falls back to File when nothing is
        // left.
        assertEquals("a_b_c", PdfKit.clean(" a/b:c "));
        assertEquals("File", PdfKit.clean("  "));
        assertEquals("a.b", PdfKit.base(new File("a.b.pdf")));
        // base drops only the final .pdf, and a name that is only .pdf is kept whole rather than
        // becoming empty.
        assertEquals(".pdf", PdfKit.base(new File(".pdf")));
        // a (2).pdf is returned because setUp already created a.pdf.
        assertEquals(new File(PdfKit.library(), "a (2).pdf"), PdfKit.unique(PdfKit.library(), "a", ".pdf"));
        // size steps by 1024 and drops a zero fraction (2048 gives 2 KB); otherwise it keeps one
        // decimal (1572864 / 1048576 gives 1.5 MB).
        assertEquals("512 B", PdfKit.size(512));
        assertEquals("2 KB", PdfKit.size(2048));
        assertEquals("1.5 MB", PdfKit.size(1572864));
    }
}

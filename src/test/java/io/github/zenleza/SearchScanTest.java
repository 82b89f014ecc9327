/*
 * Drives SearchScan in its gallery, id and default camera modes and checks the PDFs it writes to
 * the library folder. start launches the activity, answer replies to its pending request, and pdfs
 * lists what was written. Camera replies are faked with a 400×300 bitmap in the data extra, and
 * gallery picks with PNG files in the cache folder. A cancelled request must finish the activity
 * and leave no PDF behind.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfHost.class, instrumentedPackages = "io.github.zenleza")
public class SearchScanTest {
    SearchScan start(String mode) {
        // A null mode leaves the extra out, which is how the camera test starts the default flow.
        Intent intent = new Intent().putExtra("from_app", true);
        if (mode != null) intent.putExtra("mode", mode);
        return Robolectric.buildActivity(SearchScan.class, intent).setup().get();
    }

    static Intent photo() {
        // Mimics a capture reply, which carries its bitmap in the data extra of an
        // ACTION_IMAGE_CAPTURE result.
        return new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
    }

    static void answer(SearchScan scan, int result, Intent data) {
        // Takes the next pending request off the queue, so successive calls answer the activity's
        // requests in the order they were started.
        Intent asked = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(asked, result, data);
    }

    static File[] pdfs() {
        File[] made = PdfKit.library().listFiles((dir, name) -> name.endsWith(".pdf"));
        // listFiles returns null when the folder is missing, which counts here as no files.
        return made == null ? new File[0] : made;
    }

    static int images(PDPage page) {
        int count = 0;
        // The number of XObject names in the page resources is used as the count of images on the
        // page.
        for (COSName name : page.getResources().getXObjectNames()) count++;
        return count;
    }

    @Test
    public void galleryTurnsEveryPickedImageIntoAPage() throws Exception {
        SearchScan scan = start("gallery");
        // Both picks arrive as ClipData items, the form a multi-select pick returns.
        ClipData picks = ClipData.newRawUri("", image("a.png"));
        picks.addItem(new ClipData.Item(image("b.png")));
        // peek leaves the request pending so answer can take it below.
        Intent asked = shadowOf(scan).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertTrue(asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent result = new Intent();
        result.setClipData(picks);
        answer(scan, Activity.RESULT_OK, result);
        // Both images go into one PDF whose name starts with "Images ", one image per page.
        assertEquals(1, pdfs().length);
        assertTrue(pdfs()[0].getName().startsWith("Images "));
        try (PDDocument document = PDDocument.load(pdfs()[0])) {
            assertEquals(2, document.getNumberOfPages());
            assertEquals(1, images(document.getPage(1)));
        }
        assertTrue(scan.isFinishing());
    }

    @Test
    public void idCardPutsFrontAndBackOnOnePage() throws Exception {
        SearchScan scan = start("id");
        // id mode starts with a camera request: the first answer is the front, the second the
        // back, and both end up as two images on one page.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(scan).peekNextStartedActivityForResult().intent.getAction());
        answer(scan, Activity.RESULT_OK, photo());
        answer(scan, Activity.RESULT_OK, photo());
        try (PDDocument document = PDDocument.load(pdfs()[0])) {
            assertEquals(1, document.getNumberOfPages());
            assertEquals(2, images(document.getPage(0)));
        }
    }

    @Test
    public void cameraScanAddsPagesUntilSaved() throws Exception {
        SearchScan scan = start(null);
        answer(scan, Activity.RESULT_OK, photo());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, so the next request exists before answer takes it.
        ShadowLooper.idleMainLooper();
        answer(scan, Activity.RESULT_OK, photo());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, PdfKit.count(pdfs()[0]));
    }

    @Test
    public void aCancelledPickLeavesNothingBehind() {
        SearchScan gallery = start("gallery");
        answer(gallery, Activity.RESULT_CANCELED, null);
        SearchScan card = start("id");
        answer(card, Activity.RESULT_OK, photo());
        // Cancelling the back side discards the front as well, so no PDF is written.
        answer(card, Activity.RESULT_CANCELED, null);
        assertEquals(0, pdfs().length);
        assertTrue(gallery.isFinishing() && card.isFinishing());
    }

    Uri image(String name) throws Exception {
        File file = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 300×200 PNG so the picked URI decodes as an image.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}

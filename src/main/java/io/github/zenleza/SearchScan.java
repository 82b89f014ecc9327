/*
 * Collects images and writes them as one PDF in the library. The mode extra chooses the flow:
 * repeated camera pages when absent, two camera shots for a card with "id", or a multi-select
 * picker with "gallery". next() starts the camera or the picker, and onActivityResult decodes what
 * comes back into shots and then loops to next(), asks for more, or calls write(). write() passes
 * each bitmap through treat() for size and colour before placing it on A4 pages. The output Uri is
 * state shared by next(), onActivityResult and drop(), and finish(File) reports the outcome and
 * ends the activity.
 */
package io.github.zenleza;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Camera scan, images to PDF ("gallery") and ID card ("id"): the pages are written as a PDF in
 * the library, sized and treated by PdfHost's scan quality and look settings. A cancelled pick
 * leaves nothing behind.
 */
public class SearchScan extends Activity {
    /**
     * Request codes that tell a camera result from a picker result in onActivityResult.
     */
    static final int SHOT = 51, PICK = 52;

    String mode;
    /**
     * Decoded images in the order they arrived. In "id" mode, index 0 is the front and index 1 the
     * back.
     */
    final List<Bitmap> shots = new ArrayList<>();
    /** Where the camera writes the current photo, when the media store gave a place. */
    private Uri output;
    private TextView status;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The gate is checked before any UI or picker starts, and again in onResume, so the screen
        // also closes if the gate turns shut while it is in the background.
        if (!PdfHost.ok(this)) {
            PdfHost.locked(this);
            finish();
            return;
        }
        PdfKit.askFiles(this);
        mode = getIntent().getStringExtra("mode");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFFF3F5FB);
        status = new TextView(this);
        status.setTextColor(0xFF15171B);
        status.setTextSize(16);
        status.setGravity(Gravity.CENTER);
        root.addView(status);
        setContentView(root);
        // Only on a fresh start, so a recreated activity does not launch a second camera or
        // picker.
        if (saved == null) next();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PdfHost.ok(this)) {
            PdfHost.locked(this);
            finish();
        }
    }

    /** Opens the picker or the camera for the next image, or writes the PDF when all are in. */
    void next() {
        if ("gallery".equals(mode)) {
            status.setText(I18n.cs("Pick images"));
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK);
            return;
        }
        // An "id" scan writes as soon as both sides are in. Other camera scans end through askMore
        // or a cancel.
        if ("id".equals(mode) && shots.size() == 2) {
            finish(write());
            return;
        }
        // In "id" mode the first shot asks for the front and the second for the back.
        status.setText(I18n.cs("id".equals(mode) ? (shots.isEmpty() ? "Front of the card" : "Back of the card") : "Smart Scan"));
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "scan-" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // If the row cannot be made, output stays null and the camera starts without EXTRA_OUTPUT.
        // onActivityResult then falls back to the small bitmap in the "data" extra.
        try {
            output = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable t) {
            output = null;
        }
        if (output != null) camera.putExtra(MediaStore.EXTRA_OUTPUT, output).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With no app to take the photo, the empty media-store row is removed and the screen ends.
        try {
            startActivityForResult(camera, SHOT);
        } catch (Throwable t) {
            PdfHost.toast(this, I18n.cs("Couldn't open it"));
            drop();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK) {
            // Cancelled: a camera scan keeps the pages it has, anything else ends with nothing.
            drop();
            // An "id" scan cancelled after the front holds one shot, but write() places two sides,
            // so that case ends with nothing.
            if (request == SHOT && mode == null && !shots.isEmpty()) finish(write());
            else finish();
            return;
        }
        if (request == PICK) {
            List<Uri> uris = new ArrayList<>();
            // A multi-selection arrives as ClipData, and a single pick arrives as getData.
            if (data != null && data.getClipData() != null)
                for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
            else if (data != null && data.getData() != null) uris.add(data.getData());
            for (Uri uri : uris) {
                Bitmap image = read(uri);
                // Images that fail to decode are skipped. Picking three with one unreadable gives
                // a two-page PDF.
                if (image != null) shots.add(image);
            }
            // When nothing decoded, finish(null) shows the failure message and no file is written.
            finish(shots.isEmpty() ? null : write());
            return;
        }
        // The photo is read before drop() deletes its media-store row; the other order would lose
        // the image.
        Bitmap image = output == null ? null : read(output);
        drop();
        if (image == null && data != null && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap)
            image = (Bitmap) data.getExtras().get("data");
        if (image != null) shots.add(image);
        // "id" goes back to next() for the back or to write(). An empty list means the capture
        // gave nothing readable, so the camera opens again instead of offering to save zero pages.
        if ("id".equals(mode) || shots.isEmpty()) next();
        else askMore();
    }

    /** After each camera page: another page, or save. */
    private void askMore() {
        status.setText(I18n.cs("Pages") + ": " + shots.size());
        // Not cancelable, so the scan only moves on through one of the two buttons.
        new android.app.AlertDialog.Builder(this)
                .setMessage(I18n.cs("Add another page?"))
                .setCancelable(false)
                .setPositiveButton(I18n.cs("Add page"), (d, w) -> next())
                .setNegativeButton(I18n.cs("Save"), (d, w) -> finish(write()))
                .show();
    }

    /** Removes the media-store row made for the camera, if any. */
    private void drop() {
        if (output == null) return;
        try {
            getContentResolver().delete(output, null, null);
        } catch (Throwable ignored) {
            // nothing was there
        }
        // Cleared so a later drop() or result does not touch the removed row again.
        output = null;
    }

    private Bitmap read(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            // An unreadable stream, a failed decode or any exception all give null, which callers
            // skip.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Scales to the longest edge PdfHost.edge allows and applies PdfHost.look. */
    Bitmap treat(Bitmap image) {
        int edge = PdfHost.edge(this);
        // Only shrinks, never enlarges. With an edge of 2000, a 4000 by 3000 photo gets scale 0.5
        // and becomes 2000 by 1500, while a 1200 by 900 photo keeps scale 1.
        float scale = Math.min(1f, edge / (float) Math.max(image.getWidth(), image.getHeight()));
        // Math.max(1, ...) keeps a very thin image from rounding a side down to 0, which
        // createBitmap rejects.
        int width = Math.max(1, Math.round(image.getWidth() * scale));
        int height = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        switch (PdfHost.look(this)) {
            case "gray": matrix.setSaturation(0); break;
            // Desaturates first, then stretches contrast 2.5 times around mid-grey, pushing most
            // pixels towards black or white.
            case "bw": matrix.setSaturation(0); matrix.postConcat(contrast(2.5f, 0)); break;
            case "lighten": matrix.set(contrast(1f, 40)); break;
            case "auto":
            // "auto" and "enhanced" apply the same mild contrast and lift.
            case "enhanced": matrix.set(contrast(1.3f, 10)); break;
            default: break; // original
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(image, null, new android.graphics.Rect(0, 0, width, height), paint);
        return out;
    }

    private static ColorMatrix contrast(float scale, float lift) {
        // The shift keeps level 128 fixed while scaling around it: out = scale * in + 128 * (1 -
        // scale) + lift. For scale 2.5 and lift 0 the shift is -192, so 128 stays 128, 100 becomes
        // 58 and 200 becomes 308, which clamps to 255. The last row leaves alpha as it was.
        float shift = 128 * (1 - scale) + lift;
        return new ColorMatrix(new float[]{
                scale, 0, 0, 0, shift, 0, scale, 0, 0, shift, 0, 0, scale, 0, shift, 0, 0, 0, 1, 0});
    }

    /** Writes the shots as an A4 PDF in the library: one per page, or both sides of a card on one. */
    File write() {
        String kind = "id".equals(mode) ? "ID Card" : "gallery".equals(mode) ? "Images" : "Scan";
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ROOT).format(new Date());
        File target = PdfKit.unique(PdfKit.library(), kind + " " + stamp, ".pdf");
        // In PDF points, 1/72 inch.
        float margin = 24;
        try (PDDocument document = new PDDocument()) {
            PDRectangle a4 = PDRectangle.A4;
            if ("id".equals(mode)) {
                // ID-1 cards are 85.6 by 54 mm; front above back, centred.
                PDPage page = new PDPage(a4);
                document.addPage(page);
                // Converts millimetres to points: about 242.6 by 153.1.
                float width = 85.6f / 25.4f * 72, height = 54f / 25.4f * 72;
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    for (int i = 0; i < 2; i++) {
                        // Only the first two shots are placed, each as a JPEG at quality 0.85.
                        PDImageXObject image = JPEGFactory.createFromImage(document, treat(shots.get(i)), 0.85f);
                        // PDF y grows upward, so top - height is the lower-left corner. On A4,
                        // 841.9 points high, the front's top is at 769.9, and the back's top is
                        // 201.1 lower at 568.8, leaving a two-margin gap.
                        float top = a4.getHeight() - margin * 3 - i * (height + margin * 2);
                        content.drawImage(image, (a4.getWidth() - width) / 2, top - height, width, height);
                    }
                }
            } else {
                for (Bitmap shot : shots) {
                    PDPage page = new PDPage(a4);
                    document.addPage(page);
                    Bitmap treated = treat(shot);
                    // Fits the page inside the margins, keeping the aspect ratio, and may enlarge.
                    // A 2000 by 1500 image gets min(547.3 / 2000, 793.9 / 1500) = 0.274, about 547
                    // by 410 points, centred on the page.
                    float scale = Math.min((a4.getWidth() - 2 * margin) / treated.getWidth(),
                            (a4.getHeight() - 2 * margin) / treated.getHeight());
                    float width = treated.getWidth() * scale, height = treated.getHeight() * scale;
                    try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                        content.drawImage(JPEGFactory.createFromImage(document, treated, 0.85f),
                                (a4.getWidth() - width) / 2, (a4.getHeight() - height) / 2, width, height);
                    }
                }
            }
            document.save(target);
            PdfKit.scan(this, target);
            return target;
        } catch (Throwable t) {
            android.util.Log.w("ZenleZa", "pdf: scan", t);
            // Any failure removes the partly written file and returns null, which finish() reports
            // as a failure.
            target.delete();
            return null;
        }
    }

    /** Reports the result and closes; opened from the launcher, it shows the library after. */
    private void finish(File result) {
        PdfHost.toast(this, result == null ? I18n.cs("Couldn't finish") : result.getName());
        // The library opens afterwards only on success and only when the "from_app" extra is
        // absent or false.
        if (result != null && !getIntent().getBooleanExtra("from_app", false))
            startActivity(new Intent(this, PdfApp.class));
        finish();
    }
}

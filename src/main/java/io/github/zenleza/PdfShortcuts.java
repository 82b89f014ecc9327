/*
 * Publishes four dynamic launcher shortcuts for APP, reaching ShortcutManager and
 * ShortcutInfo.Builder through reflection. While PdfHost.ok() is false, update() clears the
 * shortcuts. Otherwise it picks surface and accent colours from the theme and builds a signature
 * from them, the language and the labels; it returns early if that signature matches the stored
 * one and four shortcuts exist. Each shortcut gets an intent, a rank and a bitmap from icon(), and
 * the signature is saved only after setDynamicShortcuts reports success. Refresh runs update() on
 * a worker thread when its broadcast arrives.
 */
package io.github.zenleza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;

import java.util.ArrayList;
import java.util.List;

/**
 * Dynamic launcher shortcuts for PDF Tools: four tool shortcuts whose icons
 * are drawn on the current surface colour and handed over as adaptive bitmaps.
 * The list is only rebuilt when its signature changes.
 */
final class PdfShortcuts {

    private PdfShortcuts() {}

    /** Intent extra selecting the tab PdfApp opens on. */
    static final String TAB = "tab";
    /**
     * Preferences key for the signature of the last shortcut set that was published.
     */
    private static final String SIGNATURE = "shortcut_signature";

    /** Rebuilds the shortcut list. Cheap to call: the list is only rebuilt when
     *  something it depends on has actually changed. */
    static void update(Context c) {
        if (!PdfHost.APP.equals(c.getPackageName())) return; // PDF Tools only

        try {
            // The manager is looked up by class name, so any failure, including a missing class,
            // ends in the final catch and changes nothing.
            Class<?> sm = Class.forName("android.content.pm.ShortcutManager");
            Object mgr = c.getSystemService(sm);
            if (mgr == null) return;

            SharedPreferences prefs = c.getSharedPreferences("pixel_pdf", 0);

            // Nothing to advertise while the app is locked.
            if (!PdfHost.ok(c)) {
                sm.getMethod("removeAllDynamicShortcuts").invoke(mgr);
                // Clearing the stored signature forces a full rebuild on the next unlocked call.
                prefs.edit().remove(SIGNATURE).apply();
                return;
            }

            // Labels go through I18n, so it is refreshed before they are read for both the
            // signature and the shortcuts.
            I18n.refresh(c);

            // Dark when super dark is on or the system is in night mode.
            boolean superDark = false;
            try { superDark = PdfHost.superDark(c); } catch (Throwable t) {}
            final boolean dark = superDark
                    || (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            // superDark implies dark, so it takes the first branch; the surface and tone chosen
            // here feed both the signature and every icon.
            final int surface = superDark ? 0xFF121316 : dark ? 0xFF2A2E35 : 0xFFFFFFFF;
            // System accent colour, with a fixed fallback.
            final int tone = dark ? tone(c, "system_accent1_200", 0xFF8AB4F8)
                    : tone(c, "system_accent1_600", 0xFF3D5AFE);

            // id, label, drawable name, badge caption
            final String[][] rows = {
                    {"scan", "Smart Scan", "ic_pdf_scan", null},
                    {"img2pdf", "Image to PDF", "ic_pdf_img2pdf", "PDF"},
                    {"merge", "Merge PDF", "ic_pdf_merge", null},
                    {"files", "Files", "ic_pdf_nav_files", null}};

            // Example: a white surface is written as -1 because ints are appended in decimal,
            // giving "v1|-1|tone|lang|Smart Scan|…". Any change in theme, accent, language or
            // translated label produces a new string.
            StringBuilder key = new StringBuilder("v1|");
            key.append(surface).append('|').append(tone).append('|').append(I18n.lang());
            for (String[] row : rows) key.append('|').append(I18n.cs(row[1]));
            final String sig = key.toString();

            final List<?> existing = (List<?>)
                    sm.getMethod("getDynamicShortcuts").invoke(mgr);
            // A matching signature alone is not enough: if the launcher holds any number of
            // shortcuts other than 4, the list is rebuilt.
            if (sig.equals(prefs.getString(SIGNATURE, null))
                    && existing != null && existing.size() == 4) return;

            Class<?> builder = Class.forName("android.content.pm.ShortcutInfo$Builder");
            ArrayList<Object> items = new ArrayList<>();
            int n = 0;
            for (String[] row : rows) {
                Intent open;
                if ("scan".equals(row[0])) {
                    // Scan opens SearchScan in a fresh task and clears the old one. The other rows
                    // open PdfApp with TAB 1 for Files, or with a "tool" extra set to the row id.
                    open = new Intent(Intent.ACTION_VIEW)
                            .setClassName(c.getPackageName(), "io.github.zenleza.SearchScan")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    open = new Intent(Intent.ACTION_VIEW)
                            .setClassName(c.getPackageName(),
                                    PdfApp.class.getName())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if ("files".equals(row[0])) open.putExtra(TAB, 1);
                    else open.putExtra("tool", row[0]);
                }
                CharSequence label = I18n.cs(row[1]);
                Object info = builder.getConstructor(Context.class, String.class)
                        .newInstance(c, row[0]);
                builder.getMethod("setShortLabel", CharSequence.class).invoke(info, label);
                builder.getMethod("setLongLabel", CharSequence.class).invoke(info, label);
                // Rank follows row order, from 0 to 3.
                builder.getMethod("setRank", int.class).invoke(info, n);
                builder.getMethod("setIntent", Intent.class).invoke(info, open);
                // The Files shortcut gets a tinted plain glyph, the tools a badge.
                Bitmap bmp = icon(c, row[2], row[3], surface, "files".equals(row[0]) ? tone : 0);
                // If icon() fails, the shortcut is still published, only without an icon.
                if (bmp != null) {
                    builder.getMethod("setIcon", Icon.class).invoke(info, Icon.class
                            .getMethod("createWithAdaptiveBitmap", Bitmap.class).invoke(null, bmp));
                }
                items.add(builder.getMethod("build").invoke(info));
                n++;
            }
            // Only an explicit true stores the signature, so a rejected update is tried again on
            // the next call.
            if (Boolean.TRUE.equals(sm.getMethod("setDynamicShortcuts", List.class)
                    .invoke(mgr, items))) {
                // Also refresh pinned copies of these shortcuts.
                try { sm.getMethod("updateShortcuts", List.class)
                        .invoke(mgr, items); } catch (Throwable t) {}
                prefs.edit().putString(SIGNATURE, sig).apply();
            }
        } catch (Throwable t) {
            // Shortcuts are a nicety; a failure here must never break the app.
        }
    }

    /** The named system colour made opaque, or the fallback when it is missing. */
    private static int tone(Context c, String name, int fallback) {
        try {
            int id = c.getResources().getIdentifier(name, "color", "android");
            // The alpha byte is forced to 0xFF so a translucent system colour still draws solid.
            if (id != 0) return c.getResources().getColor(id) | 0xFF000000;
        } catch (Throwable t) {}
        return fallback;
    }

    /** Draws the glyph centred on a solid 108dp square. With a tint the plain
     *  drawable is used, tinted and smaller; otherwise the badge. */
    private static Bitmap icon(Context c, String name, String caption, int surface, int tint) {
        try {
            // 108dp is the full adaptive-icon canvas; the glyph stays centred so launcher masks
            // don't crop it.
            int size = Math.round(c.getResources().getDisplayMetrics().density * 108f);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            cv.drawColor(surface);
            // The badge is built first and replaced when a tint is given, so untinted rows use
            // PdfApp.Badge with their caption.
            Drawable d = new PdfApp.Badge(c, name, caption);
            if (tint != 0) {
                d = PdfApp.drawable(c, name).mutate();
                d.setTint(tint);
            }
            // Example: at density 3, size is 324 px. A tinted glyph is round(110.16) = 110 px with
            // inset 107; an untinted one is round(136.08) = 136 px with inset 94.
            int glyph = Math.round(size * (tint != 0 ? 0.34f : 0.42f));
            int inset = (size - glyph) / 2;
            int end = glyph + inset;
            d.setBounds(inset, inset, end, end);
            d.draw(cv);
            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Rebuilds the shortcuts off the main thread when this receiver fires. */
    public static final class Refresh
            extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            // goAsync keeps the broadcast pending after onReceive returns. finish() in finally
            // releases it even if update throws, and the thread uses the application context
            // rather than the receiver's.
            final BroadcastReceiver.PendingResult pr = goAsync();
            final Context c = ctx.getApplicationContext();
            new Thread(() -> { try { update(c); } finally {
                pr.finish(); } }, "shortcuts").start();
        }
    }
}

/*
 * Gathers the static helpers PDF Tools uses to reach the SUITE package and read its settings.
 * link() first confirms that SUITE is installed and signed with this app's certificate. It then
 * calls SUITE's content provider with the method "pass" and maps the returned Bundle to one of
 * four states. ok() combines that state with the local token check in PdfPass, and locked() sends
 * the user either to SUITE's settings or to the uninstall dialog. The other helpers read
 * Settings.Secure integers for scan options, test a night-mode override, and build colours,
 * outlines and file-provider URIs.
 */
package io.github.zenleza;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.widget.Toast;

/** Link between the PDF Tools app and ZenleZa: the provider link, the
 *  entitlement check, and the Settings values read at runtime. */
final class PdfHost {
    private PdfHost() {}

    static final String APP = "io.github.sampledev.pdf";
    static final String SUITE = "io.github.sampledev.zenleza";
    /** Authority of this app's file provider. */
    static final String FILES = APP + ".files";
    /**
     * Every call to SUITE goes through this URI, and the method name passed with it selects the
     * request.
     */
    private static final Uri LINK = Uri.parse("content://" + SUITE + ".pdf");

    static final int UNKNOWN = 0;
    static final int LINKED = 1;
    static final int LAPSED = 2;
    /** ZenleZa isn't installed, or it isn't signed with our key. */
    static final int NO_SUITE = 3;

    /**
     * Returns true only when SUITE's signature matches and its provider replies with a Bundle
     * whose "ok" is true. A missing package, a null reply or any thrown error all give false, so
     * callers cannot tell these cases apart.
     */
    private static boolean ask(Context c, String method) {
        try {
            if (c.getPackageManager().checkSignatures(SUITE, c.getPackageName()) != PackageManager.SIGNATURE_MATCH)
                return false;
            Bundle r = c.getContentResolver().call(LINK, method, null, null);
            return r != null && r.getBoolean("ok", false);
        } catch (Throwable t) { return false; }
    }

    /** Signature check first, then asks ZenleZa's provider whether the pass
     *  is linked and still valid. */
    static int link(Context c) {
        PackageManager pm = c.getPackageManager();
        try {
            try {
                // getPackageInfo is called only for its NameNotFoundException, which separates an
                // absent SUITE from one with a different signature; both cases still return
                // NO_SUITE.
                pm.getPackageInfo(SUITE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return NO_SUITE;
            }
            if (pm.checkSignatures(SUITE, c.getPackageName()) != PackageManager.SIGNATURE_MATCH) return NO_SUITE;
            Bundle r = c.getContentResolver().call(LINK, "pass", null, null);
            // A null reply or a missing "linked" flag gives UNKNOWN rather than LAPSED, so ok()
            // falls through to the local pass check instead of locking.
            if (r == null || !r.getBoolean("linked", false)) return UNKNOWN;
            return r.getBoolean("ok", false) ? LINKED : LAPSED;
        } catch (Throwable t) { return UNKNOWN; }
    }

    static boolean ok(Context c) {
        int s = link(c);
        // ZenleZa absent, not signed with our key, or lapsed ⇒ locked.
        if (s == NO_SUITE || s == LAPSED) return false;
        // UNKNOWN and LINKED both defer to PdfPass.ok, so the provider can only refuse access
        // here; a yes always comes from the locally verified token.
        return PdfPass.ok(c);
    }

    static void locked(Context c) {
        // No ZenleZa at all ⇒ nothing can unlock this app, so offer to
        // uninstall it instead of opening ZenleZa's settings.
        if (link(c) == NO_SUITE) { leave(c); return; }
        // NEW_TASK lets this start from a non-activity context; any failure is swallowed, so
        // nothing may appear.
        try { c.startActivity(new Intent()
                .setClassName(SUITE, "io.github.zenleza.SettingsActivity")
                .putExtra("page", "suite_apps").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {}
    }

    /** Opens the Uninstall dialog and then ends the process. */
    static void leave(Context c) {
        try {
            c.startActivity(new Intent(Intent.ACTION_DELETE,
                            Uri.parse("package:" + c.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {}
        // killProcess runs as soon as the intent is sent, so this app exits whether or not the
        // user confirms the uninstall.
        Process.killProcess(Process.myPid());
    }

    /** Asks ZenleZa to grant this app access to its files. */
    static void grantFiles(Context c) {
        // The Boolean from ask is dropped, so callers never learn whether access was granted.
        ask(c, "files");
    }

    // ───────────────── Runtime Settings values ─────────────────
    // Read on every call, defaulting to 1.
    private static int number(Context c, String key) {
        // A missing key and a read error both give 1, so 1 is what each setting means when unset.
        try { return Settings.Secure.getInt(c.getContentResolver(), key, 1); }
        catch (Throwable t) { return 1; }
    }
    private static final String[] LOOKS = {"auto", "original", "enhanced", "gray", "bw", "lighten"};

    /** Current scan look. */
    static String look(Context c) {
        // The stored value is 1-based and clamped into LOOKS: 1 gives "auto" and 3 gives
        // "enhanced"; 0 or a negative clamps to "auto", and 7 or more clamps to "lighten".
        return LOOKS[Math.max(0, Math.min(LOOKS.length - 1, number(c, "zenleza_scan_look") - 1))];
    }
    /** Longest edge (px): 3000 at scan quality 2, else 2200. */
    static int edge(Context c) { return number(c, "zenleza_scan_quality") == 2 ? 3000 : 2200; }

    /** True only when the persist.zenleza.superdark property is "1" and the
     *  system is in night mode. */
    static boolean superDark(Context c) {
        boolean own = false;
        try {
            // SystemProperties is reached by reflection; any failure leaves own false, so the
            // method returns false.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            own = "1".equals(sp.getMethod("get", String.class).invoke(null, "persist.zenleza.superdark"));
        } catch (Throwable t) {}
        if (!own) return false;
        try {
            return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
        } catch (Throwable t) {}
        return false;
    }

    static void toast(Context c, CharSequence msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** Opens ZenleZa's Scan settings page. */
    static void settings(Context c) {
        c.startActivity(new Intent()
                .setClassName(SUITE, "io.github.zenleza.SettingsActivity")
                .putExtra("page", "app_scan"));
    }

    /** The same colour with its alpha scaled to percent (0-100). */
    static int alpha(int color, int percent) {
        int a = Math.max(0, Math.min(100, percent));
        // Only the top byte is replaced. Example: 0xFF336699 at 50 gives alpha round(255*50/100) =
        // round(127.5) = 128, so the result is 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * a / 100f) << 24);
    }

    /** A rounded outline inset by half its stroke width; `light` picks a faint
     *  white rim, otherwise a faint black one. */
    private static final Paint RIM = new Paint(Paint.ANTI_ALIAS_FLAG);
    static void rim(Context c, Canvas cv, float l, float t, float r, float b,
                    float radius, float dp, boolean light) {
        RIM.setStyle(Paint.Style.STROKE);
        RIM.setStrokeWidth(dp);
        RIM.setColor(light ? 0x66FFFFFF : 0x2A000000);
        // Insetting by half the stroke keeps the whole stroke inside l, t, r, b, and the radius
        // shrinks by the same amount. With dp 2 and radius 12, each side moves in by 1 and the
        // radius becomes 11.
        float h = dp / 2f;
        cv.drawRoundRect(new RectF(l + h, t + h, r - h, b - h),
                radius - h, radius - h, RIM);
    }

    /** Content URI of a file served by this app's file provider. */
    static Uri uri(String name) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(FILES).appendPath("f").appendPath(name).build();
    }
}

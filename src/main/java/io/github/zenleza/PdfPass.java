/*
 * Decides offline whether the token stored under KEY in Settings.Secure grants access on this
 * device. ok() reuses each answer for CACHE_MS of uptime. check() re-verifies the token only when
 * its text changes and keeps the parsed claims in static fields guarded by the class lock.
 * verify() checks the JWT header, the ES256 signature against SPKI and the payload claims. After
 * that, the token's did must equal the DEVICE_KEY setting, and now() must be before exp when a
 * network seems active, or before offline_until when none is.
 */
package io.github.zenleza;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

/**
 * Offline reader for the ZenleZa Patreon pass.
 *
 * Verifies the ES256 token stored in Settings.Secure with the embedded public
 * key and checks that it is bound to this device.
 */
final class PdfPass {

    private PdfPass() {}

    private static final String KEY       = "zenleza_patron";
    private static final String DEVICE_KEY = "zenleza_patron_device";
    private static final String CLOCK_KEY  = "zenleza_patron_clock";
    private static final String AUD       = "io.github.sampledev.zenleza";
    private static final String ISS       = "zenleza-patreon";
    private static final long   CAMPAIGN  = 16907904L;
    /**
     * Limits in seconds: a token may live at most 35 days from iat, its offline window may reach
     * at most 7 days past exp, and iat may lead the wall clock by up to 5 minutes.
     */
    private static final long   MAX_LIFE  = 35L * 24L * 3600L;
    private static final long   MAX_OFFLINE = 7L * 24L * 3600L;
    private static final long   SKEW      = 5L * 60L;

    private static final String SPKI =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4ocnJHRXyk3q1n1c9EC+" +
            "5RIVJIdbdeObXFd6VIJDxpxcy9LdIa7jvnXh9TANY6lpvgen2c3/Hgm1hetm6f1OZg==";

    /**
     * Parsed-claims cache: sPass is the last token text seen, sValid says whether it verified, and
     * sExp, sOffline and sDid hold its claims. All of them are accessed only under the PdfPass
     * class lock in check().
     */
    private static String sPass; private static boolean sValid;
    private static long   sExp, sOffline;
    private static String sDid;

    // Result cache for ok().
    private static long    sCheckedAt = -1;
    /**
     * sLast is the answer stored at uptime sCheckedAt; the starting value -1 means no answer yet.
     */
    private static boolean sLast;
    private static final long CACHE_MS = 3_000;

    /** Verifies the pass, reusing the last answer for CACHE_MS. */
    static boolean ok(Context c) {
        long now = android.os.SystemClock.uptimeMillis();
        synchronized (PdfPass.class) {
            // Uptime keeps wall-clock changes from stretching the 3-second reuse window. check()
            // runs outside the lock, so two callers may both run it, and the later write wins.
            if (sCheckedAt >= 0 && now - sCheckedAt < CACHE_MS) return sLast;
        }
        boolean r = check(c);
        synchronized (PdfPass.class) { sLast = r; sCheckedAt = now; }
        return r;
    }

    private static boolean check(Context c) {
        if (c == null) return false;
        try {
            String s = Settings.Secure.getString(c.getContentResolver(), KEY);
            if (s == null) return false;
            s = s.trim();
            // Blank text and the literal string "null" both count as no token.
            if (s.isEmpty() || "null".equals(s)) return false;

            long exp, offUntil; String did;
            synchronized (PdfPass.class) {
                // sPass is set before verifying, so a token that fails stays cached as invalid and
                // is not verified again until the stored text changes.
                if (!s.equals(sPass)) {
                    sPass = s; sValid = false;
                    Claims cl = verify(s);
                    if (cl != null) { sValid = true; sExp = cl.exp; sOffline = cl.off; sDid = cl.did; }
                }
                if (!sValid) return false;
                // The claims are copied inside the lock so the checks below use one consistent
                // set.
                exp = sExp; offUntil = sOffline; did = sDid;
            }

            // Bound to this device: a copied pass is a dead pass.
            String bound = Settings.Secure.getString(c.getContentResolver(), DEVICE_KEY);
            if (bound == null || bound.trim().isEmpty()) return false;
            if (!bound.trim().equals(did)) return false;

            long now = now(c);
            // online() picks the limit. With a network the pass ends at exp; without one it lasts
            // until offline_until, which verify() ensures is never before exp.
            long end = online(c) ? exp : offUntil;
            return now < end;
        } catch (Throwable t) { return false; }
    }

    // ─── Time: the latest of the system clock, network time and the stored floor ───

    private static boolean sNetTried; private static java.lang.reflect.Method sNetClock;

    /**
     * The method is resolved once. If getMethod throws, sNetTried stays true and sNetClock stays
     * null, so every later call returns 0 without retrying. A returned 0 never wins the max in
     * now().
     */
    private static long netMillis() {
        try {
            if (!sNetTried) {
                sNetTried = true;
                sNetClock = android.os.SystemClock.class.getMethod("currentNetworkTimeClock");
            }
            if (sNetClock == null) return 0;
            Object clock = sNetClock.invoke(null);
            return (long) Class.forName("java.time.Clock").getMethod("millis").invoke(clock);
        } catch (Throwable t) { return 0; }
    }

    /**
     * Returns seconds from the largest of wall clock, network time and the stored floor, so a wall
     * clock set behind either of the others has no effect. Example: wall 1000 s, network 0 and
     * floor 1500 s give 1500.
     */
    private static long now(Context c) {
        long floor = 0;
        try { floor = Settings.Secure.getLong(c.getContentResolver(), CLOCK_KEY, 0); } catch (Throwable t) {}
        long t = System.currentTimeMillis();
        t = Math.max(t, netMillis());
        t = Math.max(t, floor);
        return t / 1000L;
    }

    /** Best-effort connectivity probe. Assumes online when it cannot tell. */
    private static boolean online(Context c) {
        try {
            android.net.ConnectivityManager cm =
                    (android.net.ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No ConnectivityManager, or any error, counts as online, while no active network
            // counts as offline. With a network, missing capabilities count as online; otherwise
            // capability 16 decides.
            if (cm == null) return true;
            android.net.Network n = cm.getActiveNetwork();
            if (n == null) return false;
            android.net.NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            return nc == null || nc.hasCapability(16);
        } catch (Throwable t) { return true; }
    }

    private static final class Claims {
        final long exp, off; final String did;
        Claims(long e, long o, String d) { exp = e; off = o; did = d; }
    }

    private static Claims verify(String raw) throws Exception {
        // A JWT has exactly three non-empty parts.
        String[] p = raw.trim().split("\\.", -1);
        if (p.length != 3 || p[0].isEmpty() || p[1].isEmpty() || p[2].isEmpty()) return null;

        // The header must name ES256, may carry typ only as "JWT", and may hold no other keys.
        JSONObject h = new JSONObject(new String(
                Base64.decode(p[0], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
        if (!"ES256".equals(h.opt("alg"))) return null;
        Object typ = h.opt("typ"); if (typ != null && !"JWT".equals(typ)) return null;
        java.util.Iterator<String> it = h.keys(); while (it.hasNext()) {
            String k = it.next(); if (!k.equals("alg") && !k.equals("typ")) return null; }

        byte[] rs = Base64.decode(p[2], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        // A JWT carries the raw 32-byte r and s back to back, while SHA256withECDSA expects DER,
        // hence der().
        if (rs.length != 64) return null;

        PublicKey pub = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(SPKI, Base64.DEFAULT)));
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initVerify(pub);
        // The signed input is the header and payload segments exactly as they appear in the token,
        // joined by a dot.
        sig.update((p[0] + "." + p[1]).getBytes("US-ASCII"));
        if (!sig.verify(der(rs))) return null;

        JSONObject b = new JSONObject(new String(
                Base64.decode(p[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
        if (!isInt(b.opt("v"), 1)) return null;
        if (!ISS.equals(b.opt("iss"))) return null;
        if (!AUD.equals(b.opt("aud"))) return null;
        Object camp = b.opt("campaign");
        // campaign is accepted either as an integer or as its decimal string.
        if (!isInt(camp, CAMPAIGN) && !String.valueOf(CAMPAIGN).equals(camp)) return null;
        Object sub = b.opt("sub");
        if (!(sub instanceof String) || !((String) sub).matches("[0-9]{1,20}")) return null;
        // sid and did must be 43-character base64url ids.
        if (!b64id(b.opt("sid")) || !b64id(b.opt("did"))) return null;
        if (!Boolean.TRUE.equals(b.opt("entitled"))) return null;

        Long iat = seconds(b.opt("iat")), exp = seconds(b.opt("exp")), off = seconds(b.opt("offline_until"));
        if (iat == null || exp == null || off == null) return null;
        long now = System.currentTimeMillis() / 1000L;
        // iat is compared with the plain wall clock, not now(). With a clock of 1000, an iat of
        // 1300 passes and 1301 fails.
        if (iat > now + SKEW) return null;
        if (exp <= iat || exp - iat > MAX_LIFE) return null;
        // Example: iat 0, exp 3,024,000 (35 days) and offline_until 3,628,800 all pass; one more
        // second on either exp or offline_until fails.
        if (off < exp || off - exp > MAX_OFFLINE) return null;
        return new Claims(exp, off, (String) b.opt("did"));
    }

    /** Raw 64-byte r||s signature to DER. */
    private static byte[] der(byte[] rs) {
        // The one-byte SEQUENCE length is enough because each INTEGER is at most 35 bytes.
        byte[] r = derInt(rs, 0), s = derInt(rs, 32);
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(0x30); o.write(r.length + s.length); o.write(r, 0, r.length); o.write(s, 0, s.length);
        return o.toByteArray();
    }
    private static byte[] derInt(byte[] rs, int off) {
        // Leading zero bytes are skipped, but at most 31, so a zero value keeps one byte. A 0x00
        // is prepended when the top bit is set so that DER reads the number as positive. Example:
        // a half starting 0x00 0x9A drops one zero, gains one pad byte, and keeps length 32.
        int i = off; while (i < off + 31 && rs[i] == 0) i++;
        boolean pad = (rs[i] & 0x80) != 0; int len = 32 - (i - off) + (pad ? 1 : 0);
        byte[] o = new byte[len + 2]; o[0] = 0x02; o[1] = (byte) len; int j = 2;
        if (pad) o[j++] = 0; System.arraycopy(rs, i, o, j, 32 - (i - off)); return o;
    }

    private static boolean isInt(Object o, long want) {
        // Only Integer or Long match, so a JSON double such as 1.0 or a string is rejected.
        return (o instanceof Integer || o instanceof Long) && ((Number) o).longValue() == want;
    }
    private static Long seconds(Object o) {
        if (!(o instanceof Integer) && !(o instanceof Long)) return null;
        // Zero and negative times count as missing, which makes verify() reject the token.
        long v = ((Number) o).longValue(); return v > 0 ? v : null;
    }
    private static boolean b64id(Object o) {
        // 43 base64url characters encode 32 bytes without padding.
        return o instanceof String && ((String) o).matches("[A-Za-z0-9_-]{43}");
    }
}

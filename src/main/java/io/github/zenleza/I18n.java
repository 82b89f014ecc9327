/*
 * Translates English UI text of an Android module into one of a fixed set of languages. The
 * language comes from an in-process pick, a Settings.Secure value, or the device locale. init
 * resolves that choice through choice and wanted, loads a tab-separated table from the module's
 * APK into an exact map plus a list of regex patterns, and publishes sLang before sReady. forget
 * clears all of it, and the settings observer, refresh and pick each call forget and then load
 * again. t tries an exact match, then the patterns, then a piece-by-piece split, and caches the
 * non-exact results; cs, all, phrases and apply are built on t. fit, fitLine and shrink shrink
 * text that grows too wide.
 */
package io.github.zenleza;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ZenleZa's own translation engine.
 *
 * Each app language is a plain table, English tab translation per line, in
 * res/raw/i18n_<code>.txt, read straight out of the module's APK. A missing
 * line renders English.
 *
 * Lookups are line-exact, with a small parameterized-pattern layer for lines
 * containing {0}, results are cached, and text that has no exact match is
 * translated piece by piece where possible.
 *
 * The choice lives in Settings.Secure zenleza_language: "auto" (follow the
 * device locale), an explicit code, or "en". Every entry point is wrapped in
 * Throwable handlers: a failure here must never break the host screen.
 */
final class I18n {

    /**
     * Settings.Secure key that choice reads and watch observes.
     */
    static final String KEY = "zenleza_language";
    /**
     * Package whose installed APK holds the tables; apk compares the running package against it.
     */
    static final String MODULE = "io.github.sampledev.zenleza";

    /** Language codes that have a translation table. */
    static final String[] LANGS = {"zh", "hi", "es", "ar", "fr", "pt", "ru", "bn", "id", "de", "ja", "tr", "fa", "he"};

    /** English line -> translation; lines with {0} become pattern entries. */
    private static Map<String, String> sMap = new HashMap<>();
    /**
     * Pattern entries kept in table order; t uses the first one that matches, so an earlier line
     * wins over a later overlapping one. Unlike sMap, this list is cleared in place rather than
     * replaced; copy-on-write, so t iterates a snapshot while another thread clears or fills it.
     */
    private static final List<Pat> sPats = new CopyOnWriteArrayList<>();
    /**
     * re is the anchored regex built from the English line. out is the translated template, where
     * each placeholder becomes a NUL plus a group digit. head is up to three leading literal
     * characters, used as a cheap prefix filter before running the regex.
     */
    private static final class Pat {
        final Pattern re; final String out; final String head;
        Pat(Pattern re, String out, String head) { this.re = re; this.out = out; this.head = head; }
    }

    /**
     * The third constructor argument makes the map access-ordered, so get moves an entry to the
     * end and removeEldestEntry evicts the least recently used entry beyond 600. Every access is
     * guarded by synchronized (sCache) because an access-ordered get changes the map's structure.
     */
    private static final Map<String, String> sCache =
            new LinkedHashMap<String, String>(256, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                    return size() > 600;
                }
            };

    // Volatile so state changes are visible across threads; sReady is set last (see init).
    private static volatile boolean sReady;
    /**
     * Effective language code; null means English. It is written only inside init.
     */
    private static volatile String sLang;
    private static volatile String sPicked; // hot-applied choice, overrides Settings
    /**
     * Set only after the observer is registered successfully, so a failed registration is retried
     * on the next init.
     */
    private static volatile boolean sWatching;

    private I18n() {}

    /** Launcher code for a system locale + script, or null for English. */
    static String langOf(Locale l) {
        // Java may report Hebrew and Indonesian under their older codes iw and in, so both are
        // mapped to the codes used in LANGS.
        if (l == null) return null;
        String code = l.getLanguage();
        if ("iw".equals(code)) code = "he";
        if ("in".equals(code)) code = "id";
        if ("zh".equals(code)) {
            String script = "";
            try { script = l.getScript(); } catch (Throwable ignore) {}
            String cc = l.getCountry();
            // Traditional Chinese returns null (English) because shownLocale treats zh as
            // Simplified. For example, zh-Hant-TW gives null and zh-CN gives "zh". If getScript
            // throws, script stays empty and only the country decides.
            if ("Hant".equals(script) || "TW".equals(cc) || "HK".equals(cc) || "MO".equals(cc)) return null;
        }
        // Any other language must appear in LANGS; for example, "it" returns null.
        for (String a : LANGS) if (a.equals(code)) return a;
        return null;
    }

    /**
     * The locale the context's configuration shows (its locale list where the
     * platform has one), falling back to the JVM default.
     */
    private static Locale locale(Context ctx) {
        Configuration cfg = null;
        // If reading the configuration throws, the JVM default is returned immediately.
        try { if (ctx != null) cfg = ctx.getResources().getConfiguration(); }
        catch (Throwable ignore) { return Locale.getDefault(); }
        if (cfg != null) {
            try {
                // getLocales is called reflectively so the code still runs where the method is
                // absent; item 0 is the primary locale. If this fails, the single cfg.locale field
                // is used instead.
                Object list = Configuration.class.getMethod("getLocales").invoke(cfg);
                Object first = list.getClass().getMethod("get", int.class).invoke(list, 0);
                if (first instanceof Locale) return (Locale) first;
            } catch (Throwable ignore) {}
            if (cfg.locale != null) return cfg.locale;
        }
        return Locale.getDefault();
    }

    private static Context app(Context ctx) {
        // A null context is replaced by the process's current Application, fetched reflectively;
        // the result can still be null.
        if (ctx != null) return ctx;
        try {
            Object a = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (a instanceof Context) return (Context) a;
        } catch (Throwable ignore) {}
        return null;
    }

    /** Raw stored/picked choice: a code, "auto", or "en". */
    static String choice(Context context) {
        // Pick values are validated below like stored ones, so pick(ctx, "xx") behaves like
        // "auto".
        String v = sPicked; // hot-applied choice takes precedence over Settings
        if (v == null) {
            Context ctx = app(context);
            try { if (ctx != null) v = Settings.Secure.getString(ctx.getContentResolver(), KEY); }
            catch (Throwable ignore) { v = null; }
        }
        // Absent or empty setting means follow the device.
        if (v == null || v.isEmpty()) return "auto";
        if ("en".equals(v)) return v;
        for (String a : LANGS) if (a.equals(v)) return v;
        return "auto"; // an unknown code follows the device instead
    }

    /** The language to apply right now, or null to leave English untouched. */
    private static String wanted(Context context) {
        String c = choice(context);
        // "en" skips translation entirely. "auto" goes through langOf and may also end as null,
        // for instance on an Italian device.
        if ("en".equals(c)) return null;
        return "auto".equals(c) ? langOf(locale(context)) : c;
    }

    /** Loads the language for the current device once; idempotent and safe. */
    static void init(Context context) {
        // Double-checked locking: the volatile sReady makes the unlocked fast path see the fully
        // published state.
        if (sReady) return;
        synchronized (I18n.class) {
            if (sReady) return;
            Context ctx = app(context);
            // The observer is registered before loading, so a setting change that arrives during
            // the load still triggers forget.
            watch(ctx);
            String lang = wanted(ctx);
            if (lang != null) {
                try {
                    load(ctx, lang);
                } catch (Throwable t) {
                    sMap = new HashMap<>();
                    sPats.clear();
                    lang = null;
                }
                // A language with nothing loaded renders English, not an empty string.
                if (sMap.isEmpty() && sPats.isEmpty()) lang = null;
            }
            sLang = lang;
            sReady = true; // last, so a racing reader never sees sReady with a stale sLang
        }
    }

    /** Watches the Settings.Secure choice once, so a change resets the loaded state. */
    private static void watch(Context ctx) {
        if (sWatching || ctx == null) return;
        try {
            ctx.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY), false,
                    new ContentObserver(null) {
                        @Override public void onChange(boolean selfChange) {
                            // A change in Settings discards any in-process pick, so the stored
                            // value is read again.
                            sPicked = null;
                            // Nothing reloads here; the next entry point that finds sReady false
                            // calls init.
                            forget();
                        }
                    });
            sWatching = true;
        } catch (Throwable ignore) {}
    }

    /** Drops all loaded state so the next init() re-reads the current Settings choice. */
    private static void forget() {
        // Held under the class lock so the clearing cannot interleave with init loading new
        // tables.
        synchronized (I18n.class) {
            sReady = false;
            sMap = new HashMap<>();
            sPats.clear();
            synchronized (sCache) { sCache.clear(); }
        }
    }

    /** Re-checks the choice; reinitializes only if the effective language changed. */
    static void refresh(Context context) {
        if (!sReady) { init(context); return; }
        String want = wanted(app(context));
        // Null-safe comparison of codes. For example, sLang "de" with want null (the user chose
        // English) triggers a reload; an unchanged code keeps the loaded tables.
        if (!(want == null ? sLang == null : want.equals(sLang))) {
            forget();
            init(context);
        }
    }

    /** Applies a new choice to the current process immediately (no restart). */
    static void pick(Context context, String choice) {
        // The pick is kept only in memory and is not written to Settings.
        sPicked = choice == null ? "auto" : choice;
        forget();
        init(context);
    }

    /** The locale matching the active language, English when none is active. */
    static Locale shownLocale() {
        String code = lang();
        if (code == null) return Locale.ENGLISH;
        if ("zh".equals(code)) return Locale.SIMPLIFIED_CHINESE;
        // Portuguese is shown as the Brazilian variant; other codes become a bare language locale.
        if ("pt".equals(code)) return new Locale("pt", "BR");
        return new Locale(code);
    }

    /** True when a translated language is active. */
    static boolean on() {
        // init(null) falls back to the current Application for its context.
        if (!sReady) init(null);
        return sLang != null;
    }

    static String lang() {
        if (!sReady) init(null);
        return sLang;
    }

    /** Medium typeface; Arabic, Persian, Hebrew, Hindi and Bengali use bold sans-serif instead. */
    static Typeface medium() {
        String lang = lang();
        // These five languages get bold sans-serif instead of the medium weight.
        boolean noGsans = "ar".equals(lang) || "fa".equals(lang) || "he".equals(lang)
                || "hi".equals(lang) || "bn".equals(lang);
        return Typeface.create(noGsans ? "sans-serif" : "sans-serif-medium",
                noGsans ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** RTL scripts: views rendered while one is active lay out right-to-left. */
    static boolean rtl() {
        String lang = lang();
        return "ar".equals(lang) || "fa".equals(lang) || "he".equals(lang);
    }

    // ---- loading -----------------------------------------------------------

    private static String apk(Context context) {
        try {
            // Inside the module's own package, its own APK path is used; otherwise PackageManager
            // is asked for the installed MODULE APK.
            if (context != null && MODULE.equals(context.getPackageName())) {
                return context.getApplicationInfo().sourceDir;
            }
        } catch (Throwable ignore) {}
        if (context != null) {
            try {
                return context.getPackageManager()
                        .getApplicationInfo(MODULE, 0).sourceDir;
            } catch (Throwable ignore) {}
        }
        // Without a usable context, fall back to the process's current application.
        try {
            // Same two lookups as above, using the Application obtained through reflection.
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application instanceof Context) {
                Context a = (Context) application;
                if (MODULE.equals(a.getPackageName())) return a.getApplicationInfo().sourceDir;
                return a.getPackageManager().getApplicationInfo(MODULE, 0).sourceDir;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    private static void load(Context context, String lang) throws Exception {
        String source = apk(context);
        // With no APK, nothing is loaded; init then finds both tables empty and uses English.
        if (source == null) return;
        ZipFile zip = new ZipFile(source);
        try {
            ZipEntry entry = zip.getEntry("res/raw/i18n_" + lang + ".txt");
            if (entry == null) return; // language missing from this install: keep English
            InputStream stream = zip.getInputStream(entry);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(stream, "UTF-8"), 65536);
            // Lines go into a fresh map that is published only at the end.
            Map<String, String> map = new HashMap<>(4096);
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                // Only the first tab splits a line. A line with an empty key, no tab, or an empty
                // translation (such as "Save" followed by a tab) is skipped, so that text stays
                // English.
                if (tab <= 0 || tab == line.length() - 1) continue;
                // Escapes are decoded after splitting, so an escaped tab inside the text never
                // acts as the separator.
                String english = unescape(line.substring(0, tab));
                String target = unescape(line.substring(tab + 1));
                // Pattern entries go straight into sPats as they are read; only sMap is swapped at
                // the end.
                if (english.contains("{0}")) addPattern(english, target);
                else map.put(english, target);
            }
            reader.close();
            sMap = map; // swapped whole: a reader must never see half the lines
        } finally {
            try { zip.close(); } catch (Throwable ignore) {}
        }
    }

    /** "Updated {0} {1} ago" -> pattern mapped to a translated template. */
    private static void addPattern(String key, String translation) {
        // Worked example with key "Updated {0} {1} ago" and translation "X {1} Y {0}". The regex
        // becomes ^"Updated "(.+?)" "(.+?)" ago"$ with quoted literals. out becomes X, NUL, '2',
        // Y, NUL, '1', and head becomes "Upd".
        StringBuilder re = new StringBuilder("^");
        Matcher ph = Pattern.compile("\\{(\\d)\\}").matcher(key);
        int last = 0;
        while (ph.find()) {
            // Literal text is quoted so dots or brackets in the English line match literally.
            if (ph.start() > last) re.append(Pattern.quote(key.substring(last, ph.start())));
            re.append("(.+?)"); // reluctant
            last = ph.end();
        }
        if (last < key.length()) re.append(Pattern.quote(key.substring(last)));
        re.append("$");
        StringBuilder out = new StringBuilder();
        Matcher order = Pattern.compile("\\{(\\d)\\}").matcher(key);
        int pos = 0;
        // Placeholder digits in the order they appear in the key; a digit's index plus one is its
        // regex group number.
        List<String> groups = new ArrayList<>();
        while (order.find()) groups.add(order.group(1));
        Matcher rep = Pattern.compile("\\{(\\d)\\}").matcher(translation);
        while (rep.find()) {
            out.append(translation, pos, rep.start());
            // Only single-digit placeholders are recognised. A placeholder missing from the key
            // gives index -1 and marker '0', which t's range check then skips.
            out.append('\0').append((char) ('1' + groups.indexOf(rep.group(1))));
            pos = rep.end();
        }
        out.append(translation.substring(pos));
        int brace = key.indexOf("{0}");
        // A key that begins with its placeholder gets an empty head and is tried against every
        // string. "A {0}" gives head "A ".
        String head = brace > 0 ? key.substring(0, Math.min(brace, 3)) : "";
        // DOTALL lets a captured value span line breaks.
        sPats.add(new Pat(Pattern.compile(re.toString(), Pattern.DOTALL),
                out.toString(), head));
    }

    /** Decodes the table escapes: \n, \t, and a backslash before any other character. */
    private static String unescape(String s) {
        // Strings without a backslash are returned unchanged, with no copy.
        if (s.indexOf('\\') < 0) return s;
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing lone backslash is kept as is; a backslash before any other character
            // yields that character, so a double backslash becomes one backslash.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Translates one piece of text, leaving anything unknown untouched. */
    static String t(String s) {
        if (s == null || s.isEmpty()) return s;
        if (!sReady) init(null);
        // With English active, every string comes back as the same instance.
        if (sLang == null) return s;
        // Exact hits are returned without touching the cache.
        Map<String, String> map = sMap;
        String hit = map.get(s);
        if (hit != null) return hit;
        List<Pat> pats = sPats;
        // Without pattern entries, non-exact text is returned as is, with no cache lookup and no
        // piece-by-piece split.
        if (pats.isEmpty()) return s;
        synchronized (sCache) {
            String c = sCache.get(s);
            if (c != null) return c;
        }
        String result = s;
        for (Pat p : pats) {
            // The head check rejects most patterns before running the regex.
            if (!p.head.isEmpty() && !s.startsWith(p.head)) continue;
            Matcher m = p.re.matcher(s);
            if (!m.matches()) continue;
            StringBuilder b = new StringBuilder();
            String o = p.out;
            for (int i = 0; i < o.length(); i++) {
                char c = o.charAt(i);
                if (c == '\0' && i + 1 < o.length()) {
                    // Maps the marker digit to a group number, and each captured value is itself
                    // translated. For example, "Updated 5 minutes ago" fills groups "5" and
                    // "minutes", and "minutes" is translated if the table has it.
                    int g = o.charAt(++i) - '0';
                    if (g >= 1 && g <= m.groupCount()) b.append(t(m.group(g)));
                } else {
                    b.append(c);
                }
            }
            result = b.toString();
            // Only the first matching pattern is used.
            break;
        }
        // Per line: one untranslated piece must not drag the whole text with it.
        if (result == s) result = pieces(s);
        // Misses are cached too, so repeated untranslatable text costs a single cache lookup. A
        // result worked out under tables that forget or load has since swapped is not kept.
        synchronized (sCache) { if (map == sMap) sCache.put(s, result); }
        return result;
    }

    /** Splits text on its separators and translates what it can, piece by piece. */
    private static String pieces(String s) {
        // Leading/trailing whitespace stays outside the translation.
        String trimmed = s.trim();
        // Example: "  Save " gives lead 2, and only "Save" is looked up; the spaces are put back
        // around the result.
        if (!trimmed.isEmpty() && trimmed.length() < s.length()) {
            int lead = s.indexOf(trimmed);
            String core = t(trimmed);
            return core.equals(trimmed)
                    ? s : s.substring(0, lead) + core + s.substring(lead + trimmed.length());
        }
        // Line breaks first, then the wide dot separator before the narrow one.
        for (String sep : new String[]{"\n", "  \u00b7  ", " \u00b7 "}) {
            if (!s.contains(sep)) continue;
            // The -1 limit keeps trailing empty parts, so rejoining restores every separator;
            // "A\nB\n" splits into "A", "B" and "".
            String[] parts = s.split(Pattern.quote(sep), -1);
            boolean changed = false;
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) b.append(sep);
                // Each part goes back through t, which may split it again on a later separator.
                String piece = parts[i].isEmpty() ? parts[i] : t(parts[i]);
                changed |= !piece.equals(parts[i]);
                b.append(piece);
            }
            // Only the first separator present in the text is split here.
            return changed ? b.toString() : s;
        }
        // A leading bullet and space are kept, and only the rest is translated.
        if (s.startsWith("• ") && s.length() > 2) {
            String core = t(s.substring(2));
            if (!core.equals(s.substring(2))) return "• " + core;
        }
        return s;
    }

    static CharSequence cs(CharSequence text) {
        // Spanned text is returned untouched so its styling survives; an empty non-String sequence
        // is also returned as is.
        if (text == null || text instanceof Spanned
                || (!(text instanceof String) && text.length() == 0)) return text;
        if (!sReady) init(null);
        if (sLang == null) return text;
        // Any plain CharSequence comes back as a String.
        return t(text.toString());
    }

    static String[] all(String[] values) {
        if (values == null) return null;
        if (!sReady) init(null);
        if (sLang == null) return values;
        // A new array is returned and the caller's array is left unchanged; null elements stay
        // null because t returns null for null.
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = t(values[i]);
        return out;
    }

    static CharSequence[] all(CharSequence[] values) {
        if (values == null) return null;
        if (!sReady) init(null);
        if (sLang == null) return values;
        CharSequence[] out = new CharSequence[values.length];
        // Goes through cs, so Spanned elements keep their styling.
        for (int i = 0; i < values.length; i++) out[i] = cs(values[i]);
        return out;
    }

    /**
     * Shrinks the paint so the WIDEST of the given strings fits maxWidth, so
     * every label of one group shrinks by the same step. The size never drops
     * below 70% of the current one.
     */
    static void fit(Paint paint, float maxWidth, String... strings) {
        // Example: a 40px paint, maxWidth 200 and widest string 250 give a ratio of 0.8, so 32px.
        // A widest string of 400 would give 0.5, which is clamped to 0.7, so 28px, and the text
        // can still overflow.
        if (paint == null || maxWidth <= 0f || strings == null) return;
        float wider = 0f;
        // Null strings are ignored when finding the widest.
        for (String s : strings) if (s != null) wider = Math.max(wider, paint.measureText(s));
        if (wider > maxWidth) paint.setTextSize(paint.getTextSize() * Math.max(0.7f, maxWidth / wider));
    }

    /**
     * Keeps a single-line label inside its width while translating: a TextView
     * without ellipsize receives END, and on each layout the text shrinks (down
     * to 70% of its base size) to fit; a text change restores the base size.
     */
    static void fitLine(final TextView tv) {
        // Does nothing unless a translated language is active.
        if (tv == null || !on()) return;
        try {
            if (tv.getEllipsize() == null)
                tv.setEllipsize(TextUtils.TruncateAt.END);
            // The base size is captured when the listeners are attached; every later shrink is
            // measured against it.
            final float base = tv.getTextSize();
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b,
                                           int ol, int ot, int or, int ob) { shrink(tv, base); }
            });
            tv.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override
                public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override
                public void afterTextChanged(Editable s) {
                    // New text is measured again from the base size.
                    if (Math.abs(tv.getTextSize() - base) > 0.25f) tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, base);
                }
            });
        } catch (Throwable ignore) {}
    }

    private static void shrink(final TextView tv, final float base) {
        // Width available for text, excluding padding and compound drawables.
        int width = tv.getWidth() - tv.getCompoundPaddingLeft() - tv.getCompoundPaddingRight();
        CharSequence text = tv.getText();
        if (width <= 0 || text == null || text.length() == 0) return;
        float wide = tv.getPaint().measureText(text, 0, text.length());
        // A half-pixel tolerance avoids shrinking for text that only just fits.
        if (wide <= width + 0.5f) return;
        // Proportional step with a floor. For example, width 180, measured 200 and size 20 give
        // 18px, never below 70% of base.
        final float size = Math.max(base * 0.7f, tv.getTextSize() * width / wide);
        // Changes under 0.25px are skipped so rounding noise cannot force another pass.
        if (Math.abs(size - tv.getTextSize()) < 0.25f) return;
        // Posted so the size change happens outside the current layout pass.
        tv.post(new Runnable() { public void run() { tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size); } });
    }

    static String phrases(String text) {
        if (text == null || text.isEmpty() || !on()) return text;
        // The whole text is tried first through t, with patterns and pieces.
        String direct = t(text);
        if (!direct.equals(text)) return direct;
        String[] words = text.split(" ");
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < words.length) {
            // Greedy longest-first search over windows of up to 14 words, starting at word i.
            int max = Math.min(words.length, i + 14);
            String match = null;
            int span = 0;
            for (int end = max; end > i; end--) {
                StringBuilder b = new StringBuilder(words[i]);
                for (int k = i + 1; k < end; k++) b.append(' ').append(words[k]);
                // Only exact table lines count here; patterns and the cache are not consulted.
                String hit = sMap.get(b.toString());
                if (hit != null) { match = hit; span = end - i; break; }
            }
            if (out.length() > 0) out.append(' ');
            // The words of a matched phrase are consumed together; an unmatched word is copied
            // through unchanged.
            if (match != null) { out.append(match); i += span; }
            else { out.append(words[i]); i++; }
        }
        return out.toString();
    }

    /**
     * Walks a view tree and swaps known English text in place — content
     * descriptions, text and hints alike — without overwriting anything it
     * doesn't recognize. Text of EditTexts is left alone.
     */
    static void apply(View root) {
        if (root == null) return;
        // Initialises with the root view's context when the language is not loaded yet.
        if (!sReady) init(root.getContext());
        if (sLang == null) return;
        try {
            CharSequence desc = root.getContentDescription();
            // Only plain String descriptions are translated.
            if (desc instanceof String) {
                String td = t((String) desc);
                if (!td.equals(desc)) root.setContentDescription(td);
            }
            if (root instanceof TextView) {
                TextView tv = (TextView) root;
                if (!(root instanceof EditText)) {
                    CharSequence text = tv.getText();
                    if (text != null && !(text instanceof Spanned) && text.length() > 0) {
                        String s = text.toString();
                        String mapped = t(s);
                        // contentEquals, not equals: the view's text need not be a String.
                        if (!mapped.contentEquals(text)) tv.setText(mapped);
                    }
                }
                // Hints are translated even on an EditText.
                CharSequence hint = tv.getHint();
                if (hint != null && !(hint instanceof Spanned)) {
                    String h = hint.toString();
                    String th = t(h);
                    if (!th.contentEquals(hint)) tv.setHint(th);
                }
            }
            if (root instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) root;
                // Depth-first recursion; each child has its own catch, so a failure in one child
                // does not stop its siblings.
                for (int i = 0; i < g.getChildCount(); i++) apply(g.getChildAt(i));
            }
        } catch (Throwable ignore) {}
    }
}

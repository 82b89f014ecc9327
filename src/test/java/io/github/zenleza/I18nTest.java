/*
 * Tests I18n against a package registered under I18n.MODULE whose sourceDir points at
 * target/suite.zip. The first test switches languages and checks lookups, fallbacks and the gate.
 * The second keeps calling I18n.pick on this thread while another thread translates, and expects
 * no exception. Both reset the language to English in finally, so later tests see untranslated
 * text.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I18n reads its table from the suite's APK: the stand-in in stubs/suite, zipped by the build. */
@RunWith(RobolectricTestRunner.class)
public class I18nTest {
    /**
     * Registers the package with the shadow package manager and returns the application context,
     * where I18n looks for it.
     */
    static Context suite() {
        Context c = RuntimeEnvironment.getApplication();
        PackageInfo suite = new PackageInfo();
        suite.packageName = I18n.MODULE;
        suite.applicationInfo = new ApplicationInfo();
        suite.applicationInfo.packageName = I18n.MODULE;
        suite.applicationInfo.sourceDir = new File("target/suite.zip").getAbsolutePath();
        shadowOf(c.getPackageManager()).installPackage(suite);
        return c;
    }

    @Test
    public void translatesFromTheSuiteTable() {
        Context c = suite();
        try {
            I18n.pick(c, "de");
            assertEquals("de", I18n.lang());
            assertEquals("Speichern", I18n.cs("Save").toString());
            assertEquals("3 ausgewählt", I18n.t("3 selected"));
            // A key with no German entry comes back unchanged.
            assertEquals("Rotate", I18n.t("Rotate"));
            // A language the suite has no table for renders English.
            I18n.pick(c, "fr");
            // After an unknown code, lang() reports no language rather than the one picked before.
            assertNull(I18n.lang());
            assertEquals("Save", I18n.t("Save"));
            // The stand-in suite offers no pass: the gate still refuses.
            assertFalse(PdfHost.ok(c));
        } finally {
            I18n.pick(c, "en");
        }
    }

    @Test
    public void translatesWhileTheLanguageIsPickedAgain() throws Exception {
        Context c = suite();
        I18n.pick(c, "de");
        AtomicReference<Throwable> failed = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                // 20000 different strings keep the reader's lookups overlapping with the re-picks
                // on the main thread.
                for (int i = 0; i < 20000; i++) I18n.t("page " + i + " of the book");
            } catch (Throwable thrown) {
                failed.set(thrown);
            }
        });
        try {
            reader.start();
            while (reader.isAlive()) I18n.pick(c, "de");
            assertNull(failed.get());
            // After all the re-picks the German table is still in use.
            assertEquals("3 ausgewählt", I18n.t("3 selected"));
        } finally {
            // Joined in finally so the reader never outlives the test, even when an assertion
            // fails.
            reader.join();
            I18n.pick(c, "en");
        }
    }
}

/*
 * Checks the lock path under Robolectric. Each of three screens is opened with an intent that
 * names a real library PDF. Each must be finishing after setup and must have started an
 * ACTION_DELETE intent as its next activity.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without the suite every screen locks: it offers to uninstall the app and closes. */
@RunWith(RobolectricTestRunner.class)
public class GateTest {
    @Test
    public void everyScreenLocksWithoutTheSuite() throws Exception {
        Intent open = new Intent().putExtra("file", Pdfs.make(new java.io.File(PdfKit.library(), "a.pdf"), "A").getPath());
        for (Class<? extends Activity> screen : java.util.List.of(PdfApp.class, PdfEdit.class, SearchScan.class)) {
            Activity activity = Robolectric.buildActivity(screen, open).setup().get();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
        }
        // Only a.pdf is in the library, so none of the locked screens wrote a file into it.
        assertEquals(1, PdfKit.library().list().length);
    }
}

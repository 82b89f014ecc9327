/*
 * Checks that, with ShadowPdfHost in place, a locale-changed broadcast makes PdfShortcuts publish
 * four dynamic shortcuts in a fixed rank order, each with its target intent. Without that shadow,
 * update removes existing dynamic shortcuts. Both the locale-changed and package-replaced
 * broadcasts must resolve to PdfShortcuts.Refresh through the package manager.
 */
package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PdfShortcutsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);

    @Test
    @Config(shadows = ShadowPdfHost.class, instrumentedPackages = "io.github.zenleza")
    public void localeChangePublishesTheToolsBehindTheGate() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED).setPackage(app.getPackageName()));
        // Delivers the broadcast to its receiver. Publishing may finish later, so the loop below
        // polls up to 100 times at 50 ms, about five seconds, until four shortcuts exist.
        shadowOf(Looper.getMainLooper()).idle();
        for (int wait = 0; wait < 100 && shortcuts.getDynamicShortcuts().size() < 4; wait++) Thread.sleep(50);
        List<ShortcutInfo> ranked = new ArrayList<>(shortcuts.getDynamicShortcuts());
        // Sorted by rank so the checked order is the intended ranking rather than the manager's
        // return order.
        ranked.sort(Comparator.comparingInt(ShortcutInfo::getRank));
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : ranked) ids.add(s.getId());
        assertEquals(List.of("scan", "img2pdf", "merge", "files"), ids);
        // scan opens SearchScan directly, merge carries its tool name as an extra, and files asks
        // for tab 1 through PdfShortcuts.TAB.
        assertEquals(SearchScan.class.getName(), ranked.get(0).getIntent().getComponent().getClassName());
        assertEquals("merge", ranked.get(2).getIntent().getStringExtra("tool"));
        assertEquals(1, ranked.get(3).getIntent().getIntExtra(PdfShortcuts.TAB, 0));
    }

    @Test
    public void lockedRemovesThemAndBothBroadcastsReachRefresh() {
        // Seeds one shortcut so update has something to remove.
        shortcuts.setDynamicShortcuts(List.of(new ShortcutInfo.Builder(app, "merge").setShortLabel("Merge PDF")
                .setIntent(new Intent(Intent.ACTION_VIEW)).build()));
        PdfShortcuts.update(app);
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        for (String action : new String[]{Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Intent sent = new Intent(action).setPackage(app.getPackageName());
            // Resolving the receiver through the package manager checks the manifest registration
            // without running the receiver.
            assertEquals(PdfShortcuts.Refresh.class.getName(),
                    app.getPackageManager().queryBroadcastReceivers(sent, 0).get(0).activityInfo.name);
        }
    }
}

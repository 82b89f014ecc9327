/*
 * Checks that SearchGlyph has a path for each icon name listed and draws it into a 48×48 canvas.
 * An unknown or null name yields no path and still draws without throwing.
 */
package io.github.zenleza;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchGlyphTest {
    @Test
    public void everyNameTheAppUsesHasAShapeAndAnUnknownOneDrawsNothing() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        for (String name : new String[]{"tick", "share", "more", "search", "back", "clear", "plus", "bin", "open", "page"}) {
            SearchGlyph glyph = new SearchGlyph(name, 0xFF15171B);
            assertNotNull(name, glyph.path());
            glyph.setBounds(0, 0, 48, 48);
            glyph.draw(canvas);
        }
        SearchGlyph unknown = new SearchGlyph("nope", 0xFF15171B);
        assertNull(unknown.path());
        unknown.setBounds(0, 0, 48, 48);
        unknown.draw(canvas);
        // A null name with zero color must also draw, even with no bounds set.
        new SearchGlyph(null, 0).draw(canvas);
    }
}

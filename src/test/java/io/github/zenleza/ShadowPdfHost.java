package io.github.zenleza;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Tests begin behind the licence gate: PdfHost.ok answers true here, in test code alone. */
@Implements(className = "io.github.zenleza.PdfHost")
public class ShadowPdfHost {
    @Implementation
    protected static boolean ok(Context c) {
        return true;
    }
}

/*
 * Builds PdfApp through Robolectric's activity lifecycle and prints a text report of it. If the
 * activity finished itself during start-up, the report names the intent it launched. Otherwise the
 * visible view tree is walked for the non-empty texts on screen.
 */
package io.github.zenleza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start command: runs PdfApp in Robolectric, the host, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void show() {
        // setup() takes the activity through creation to a resumed, visible state, so a finish()
        // called during start-up is already reflected by isFinishing().
        PdfApp app = Robolectric.buildActivity(PdfApp.class).setup().get();
        if (app.isFinishing()) {
            // The shadow records intents the activity started; this is null when it started none.
            Intent next = shadowOf(app).getNextStartedActivity();
            System.out.println("PdfApp is locked (no suite pass) and closed; it asked for: "
                    + (next == null ? "nothing" : next.getAction() + " " + next.getData()));
            return;
        }
        StringBuilder shown = new StringBuilder();
        texts(app.getWindow().getDecorView(), shown);
        System.out.println("PdfApp shows:" + shown);
    }

    private static void texts(View view, StringBuilder out) {
        // Returning here skips the whole subtree, so children of a hidden or gone parent are never
        // reported.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("\n  ").append(((TextView) view).getText());
        // Recursion is depth-first in child index order, so texts appear in the tree's traversal
        // order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}

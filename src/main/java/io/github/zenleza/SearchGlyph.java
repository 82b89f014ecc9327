/*
 * Draws a small line icon chosen by a name string. path() builds the outline on a 24-unit square,
 * and draw() scales that square evenly to the shorter side of the bounds, anchored at the top-left
 * corner. One Paint holds the stroke style set in the constructor. setAlpha and setColorFilter
 * change that Paint in place and ask for a redraw, so the next draw picks the change up.
 */
package io.github.zenleza;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The small icons PdfApp asks for by name, stroked in one colour on a 24 by 24 grid scaled to
 * the bounds. An unknown name draws nothing.
 */
public class SearchGlyph extends Drawable {
    final String name;
    /**
     * Shared by every draw. The stroke width of 2 is in grid units, so it grows and shrinks with
     * the canvas scale in draw(): at bounds of 48 it is drawn 4 pixels wide.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SearchGlyph(String name, int color) {
        this.name = name;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /** The outline for a name, in 24-unit coordinates, or null when the name is unknown. */
    Path path() {
        Path p = new Path();
        // String.valueOf turns a null name into the text "null", which no case matches. A null
        // name therefore reaches the default and returns null, instead of throwing as a switch on
        // a null String would.
        switch (String.valueOf(name)) {
            case "tick": p.moveTo(5, 12.5f); p.lineTo(10, 17.5f); p.lineTo(19, 7); break;
            case "back": p.moveTo(19, 12); p.lineTo(5, 12); p.moveTo(11, 6); p.lineTo(5, 12); p.lineTo(11, 18); break;
            case "clear": p.moveTo(6, 6); p.lineTo(18, 18); p.moveTo(18, 6); p.lineTo(6, 18); break;
            case "plus": p.moveTo(12, 5); p.lineTo(12, 19); p.moveTo(5, 12); p.lineTo(19, 12); break;
            case "search": p.addCircle(10.5f, 10.5f, 6, Path.Direction.CW); p.moveTo(15, 15); p.lineTo(20, 20); break;
            case "more":
                // Three dots in the middle column, at y 6, 12 and 18.
                for (int y = 6; y <= 18; y += 6) p.addCircle(12, y, 0.8f, Path.Direction.CW);
                break;
            case "share":
                p.addCircle(17, 6, 2.5f, Path.Direction.CW);
                p.addCircle(7, 12, 2.5f, Path.Direction.CW);
                p.addCircle(17, 18, 2.5f, Path.Direction.CW);
                p.moveTo(9.2f, 10.8f); p.lineTo(14.8f, 7.2f); p.moveTo(9.2f, 13.2f); p.lineTo(14.8f, 16.8f);
                break;
            case "bin":
                p.moveTo(4, 7); p.lineTo(20, 7); p.moveTo(9, 7); p.lineTo(9, 4); p.lineTo(15, 4); p.lineTo(15, 7);
                p.moveTo(6, 7); p.lineTo(7, 20); p.lineTo(17, 20); p.lineTo(18, 7);
                break;
            case "open":
                p.moveTo(14, 4); p.lineTo(20, 4); p.lineTo(20, 10); p.moveTo(20, 4); p.lineTo(11, 13);
                p.moveTo(17, 14); p.lineTo(17, 20); p.lineTo(4, 20); p.lineTo(4, 7); p.lineTo(10, 7);
                break;
            case "page":
                // close() runs from (18, 7) back to the start at (14, 3), which draws the diagonal
                // cut corner of the sheet.
                p.moveTo(14, 3); p.lineTo(6, 3); p.lineTo(6, 21); p.lineTo(18, 21); p.lineTo(18, 7); p.close();
                p.moveTo(9, 13); p.lineTo(15, 13); p.moveTo(9, 17); p.lineTo(15, 17);
                break;
            default: return null;
        }
        return p;
    }

    @Override
    public void draw(Canvas canvas) {
        Path path = path();
        Rect b = getBounds();
        // No path for the name, or bounds of zero area: nothing is drawn and the canvas is not
        // touched.
        if (path == null || b.isEmpty()) return;
        // save and restore keep the translate and scale from leaking into whatever the caller
        // draws next on the same canvas.
        canvas.save();
        canvas.translate(b.left, b.top);
        // The shorter side keeps the square grid inside the bounds. For bounds of 48 by 36 the
        // scale is 36 / 24 = 1.5, so the icon fills 36 by 36 at the left and the rest of the width
        // stays blank.
        float scale = Math.min(b.width(), b.height()) / 24f;
        canvas.scale(scale, scale);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    @Override public int getIntrinsicWidth() { return 24; }
    @Override public int getIntrinsicHeight() { return 24; }
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
    /**
     * Anti-aliased strokes on an empty background leave partly transparent pixels, so the drawable
     * is never opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

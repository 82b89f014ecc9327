/*
 * Runs the main PDF screen: a Home tab for files in the library folder and a Files tab for every
 * PDF the media store reports, with a tool grid, search, sorting, selection and row menus. Lists
 * load first from a tab-separated index. Then reload and loadDevice list the disk on the worker
 * thread and post results back to main, where library, device, the adapters and the index are
 * updated. run routes each tool to the camera, a picker or a Card, and work runs long jobs off the
 * main thread before done and reload. Thumbnails render on a second thread with memory and disk
 * caches.
 */
package io.github.zenleza;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Pixel PDF's own screen. Works with `PdfKit`, `PdfEdit` and `SearchScan`. */
public class PdfApp extends Activity {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the single-PDF, multi-PDF,
     * .docx, .pptx and import pickers apart by these values.
     */
    private static final int PICK_PDF = 41;
    private static final int PICK_PDFS = 42;
    private static final int PICK_DOCX = 43;
    private static final int PICK_PPTX = 44;
    private static final int IMPORT = 45;

    // appearance

    boolean dark;
    /**
     * Palette colours, all filled by palette() before build() so every view made later picks them
     * up; changing them afterwards does not repaint views already built.
     */
    int bgc, card, ink, ink2, chip, line, accent, onAccent;
    /**
     * Screen density used by dp; set in onCreate before anything calls dp.
     */
    private float density;

    /**
     * Converts density-independent pixels to whole pixels, rounding to nearest: at density 2.75,
     * dp(16) is 44 and dp(76) is 209.
     */
    int dp(float v) {
        return Math.round(v * density);
    }

    // small helpers

    static String t(String text) {
        // Passes the text through I18n.cs and flattens the result to a String, for places that
        // build text by concatenation such as "3 selected".
        return I18n.cs(text).toString();
    }

    /**
     * Builds a TextView whose text goes through I18n.cs, sized in scale-independent pixels; bold
     * picks the medium sans-serif family.
     */
    TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(I18n.cs(value));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    void toast(String value) {
        PdfHost.toast(this, I18n.cs(value));
    }

    /**
     * A filled rounded rectangle; the radius is in pixels, so callers pass dp(...).
     */
    static android.graphics.drawable.GradientDrawable round(int color, float radius) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    static android.graphics.drawable.GradientDrawable circle(int color) {
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
        drawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Adds a squeeze-and-spring on touch: down shrinks to 92% over 90 ms, up or cancel springs
     * back over 380 ms. The listener returns false, so the view's own click and long-click
     * handling still receives every event. It replaces any touch listener the view had.
     */
    static void press(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(90)
                            .setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
                    break;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(380)
                            .setInterpolator(new SearchOverlay.Spring(0.42f)).start();
                    break;
            }
            return false;
        });
    }

    /** A control popping into place. */
    static void pop(View view) {
        // Starts the view at 82% and springs it to full size over 420 ms; any scale it had is
        // overwritten.
        view.setScaleX(0.82f);
        view.setScaleY(0.82f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(420)
                .setInterpolator(new SearchOverlay.Spring(0.45f)).start();
    }

    static Drawable drawable(Context context, String name) {
        // Looks the drawable up by resource name at run time. mutate() gives this copy its own
        // state, so tinting it, as res and paintNav do, leaves other users of the same resource
        // untouched.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return context.getDrawable(id).mutate();
    }

    /**
     * Icon from a named drawable resource, tinted to color, with equal padding on all sides in
     * pixels.
     */
    ImageView res(String name, int color, int pad) {
        ImageView view = new ImageView(this);
        Drawable icon = drawable(this, name);
        icon.setTint(color);
        view.setImageDrawable(icon);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** A glyph drawn by SearchGlyph. */
    ImageView glyph(String name, int color, int pad) {
        // Same shape as res, but the picture is a SearchGlyph chosen by name instead of a drawable
        // resource.
        ImageView view = new ImageView(this);
        view.setImageDrawable(new SearchGlyph(name, color));
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    // the catalog

    static final class Tool {
        /**
         * id is matched against the tool extra in handle, passed as the mode extra to PdfEdit and
         * used in log tags; name appears on tiles, menus and card headings; icon is a drawable
         * resource name; label is printed over the icon by Badge.
         */
        final String id;
        final String name;
        final String icon;
        final String label; // "JPG", "W" ... or null
        Tool(String id, String name, String icon, String label) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.label = label;
        }
    }

    /**
     * Intent extra key naming a tool id to run when the screen is opened or re-opened.
     */
    static final String TOOL = "tool";

    /**
     * Tools are compared by identity (tool == SCAN) throughout run and onPdf, so these single
     * instances are the ones that must be passed around.
     */
    static final Tool IMG2PDF = new Tool("img2pdf", "Image to PDF", "ic_pdf_img2pdf", "PDF");
    static final Tool SCAN = new Tool("scan", "Smart Scan", "ic_pdf_scan", null);
    static final Tool IMPORT_PDF = new Tool("import", "Import PDF", "ic_pdf_import", null);
    static final Tool COMPRESS = new Tool("compress", "Compress", "ic_pdf_compress", null);
    static final Tool PDF2JPG = new Tool("pdf2jpg", "PDF to JPG", "ic_pdf_pdf2jpg", "JPG");
    static final Tool MERGE = new Tool("merge", "Merge PDF", "ic_pdf_merge", null);
    static final Tool DOCX2PDF = new Tool("docx2pdf", "Docx to PDF", "ic_pdf_docx2pdf", "DOC");
    static final Tool MORE = new Tool("more", "More", "ic_pdf_more", null);
    static final Tool PPT2PDF = new Tool("ppt2pdf", "PPT to PDF", "ic_pdf_ppt2pdf", "PPT");
    static final Tool PDF2WORD = new Tool("pdf2word", "PDF to Word", "ic_pdf_pdf2word", "W");
    static final Tool PDF2PPT = new Tool("pdf2ppt", "PDF to PPT", "ic_pdf_pdf2ppt", "P");
    static final Tool IDCARD = new Tool("idcard", "Scan ID Card", "ic_pdf_idcard", null);
    static final Tool PRINT = new Tool("print", "Print PDF", "ic_pdf_print", null);
    static final Tool DOODLE = new Tool("doodle", "Doodle", "ic_pdf_doodle", null);
    static final Tool ADDTEXT = new Tool("addtext", "Add Text", "ic_pdf_addtext", null);
    static final Tool SIGN = new Tool("sign", "Signature", "ic_pdf_sign", null);
    static final Tool LOCK = new Tool("lock", "Lock PDF", "ic_pdf_lock", null);
    static final Tool UNLOCK = new Tool("unlock", "Unlock PDF", "ic_pdf_unlock", null);

    /** The eight tools on the home page. */
    private static final Tool[] HOME = {IMG2PDF, SCAN, IMPORT_PDF, COMPRESS,
            PDF2JPG, MERGE, DOCX2PDF, MORE};

    /**
     * All runnable tools, 17 of them. MORE is left out, so a tool extra of "more" matches nothing
     * in handle.
     */
    private static Tool[] all() {
        return new Tool[]{IMG2PDF, SCAN, IMPORT_PDF, COMPRESS, PDF2JPG, MERGE, DOCX2PDF,
                PPT2PDF, PDF2WORD, PDF2PPT, IDCARD, PRINT, DOODLE, ADDTEXT, SIGN, LOCK, UNLOCK};
    }

    /** A tool's drawing with its short label printed over it. */
    static final class Badge extends Drawable {
        final Drawable art;
        final String label;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        /**
         * The Paint is set up once; centred alignment makes drawText's x the label's horizontal
         * centre.
         */
        Badge(Context context, String icon, String label) {
            art = drawable(context, icon);
            this.label = label;
            paint.setColor(0xFFFFFFFF);
            paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            Rect bounds = getBounds();
            art.setBounds(bounds);
            art.draw(canvas);
            // Tools without a label show the art alone.
            if (label == null) return;
            float width = bounds.width();
            // The text size scales with the badge: labels longer than two characters use 20% of
            // the width, shorter ones 30%. For a 110-pixel badge, "JPG" is drawn at 22 px and "W"
            // at 33 px.
            paint.setTextSize(width * (label.length() > 2 ? 0.20f : 0.30f));
            // The baseline sits at 66% of the height, so the label lands in the lower middle of
            // the art.
            canvas.drawText(label, bounds.left + width * 0.5f,
                    bounds.top + bounds.height() * 0.66f, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha goes to both the art and the label so they fade together.
            art.setAlpha(alpha);
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
        }

        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * A new Badge on each call, so each ImageView owns its drawable and its bounds.
     */
    Drawable art(Tool tool) {
        return new Badge(this, tool.icon, tool.label);
    }

    // state

    private FrameLayout root;
    private LinearLayout column;
    private FrameLayout header;
    private TextView title;
    private ImageView searchBtn, settingsBtn;
    private ImageView fab;
    private LinearLayout nav;
    /**
     * Index 0 is Home, 1 is Files; filled by navItem and tinted by paintNav.
     */
    private final ImageView[] navIcons = new ImageView[2];
    private final TextView[] navLabels = new TextView[2];

    private ListView homeList, filesList;
    private Rows homeRows, filesRows;
    private TextView homeCount, filesCount;
    private TextView emptyHome;
    private View filesHint;

    private FrameLayout overlay;
    /**
     * The Menu currently shown, or null; Menu.show closes any previous one, so at most one is
     * open.
     */
    Menu openMenu;

    /**
     * Sort order: 0 newest, 1 oldest, 2 name, 3 largest. It is persisted under "sort" in prefs and
     * read in filtered; any other value sorts newest first.
     */
    private int sort;
    private int tab; // 0 home, 1 files
    private boolean searching;
    private LinearLayout searchBar;
    private EditText query;

    /**
     * Last window insets, kept for the tools page, which is built later and pads itself by them.
     */
    private int insetTop, insetBottom;

    /**
     * main runs UI work. worker (through bgHandler) handles listings, index writes and tool jobs
     * one at a time. thumbs renders thumbnails on its own queue, so renders wait separately from
     * listings.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private HandlerThread worker;
    private Handler bgHandler;
    private HandlerThread thumbs;
    private Handler thumbHandler;
    /**
     * In-memory thumbnails keyed by path:time, capped at 24 MiB counted in bitmap bytes; the least
     * recently used go first.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(24 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };

    // selection
    private LinearLayout selectBar;
    private boolean selecting;
    /**
     * Files marked in selection mode. File equality is by path, so the same file shown in both
     * lists counts once.
     */
    private final Set<File> picked = new HashSet<>();
    private TextView selectTitle;

    // the two collections
    private final ArrayList<Item> library = new ArrayList<>(); // $S/PixelPDF + the index
    private final ArrayList<Item> device = new ArrayList<>();  // MediaStore, knowledge only
    /**
     * True until the first reload; keeps onResume from loading again before onCreate's own load
     * has run.
     */
    private boolean firstLoad = true;
    /**
     * Paths are added by reload and consumed by Rows.getView, which plays the arrival pop once per
     * path.
     */
    private final Set<String> fresh = new HashSet<>(); // arriving since the last look

    // one file as the lists show it
    static final class Item {
        /**
         * pages is -1 until a thumbnail pass has counted them, and locked is filled by the same
         * pass. For PDFs, name has its trailing .pdf removed.
         */
        File file;
        String name;
        long time, size;
        int pages = -1;
        boolean pdf, locked;
    }

    // ROW reuse

    private final class Holder {
        /**
         * One row's views plus the Item it currently shows. make() builds the views once, and
         * bind() repoints them when the ListView recycles the row. The listeners read item at tap
         * time, so they act on the latest bound entry.
         */
        LinearLayout row;
        ImageView pic, check;
        TextView name, pages, meta;
        Item item;
        View make() {
            row = new LinearLayout(PdfApp.this);
            row.setBackgroundColor(card);
            row.setPadding(dp(22), dp(10), dp(10), dp(10));
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Rows.getView finds the holder through this tag when the row is recycled.
            row.setTag(this);

            // page + PDF badge
            FrameLayout thumb = new FrameLayout(PdfApp.this);
            pic = new ImageView(PdfApp.this);
            pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Thumbnail backdrop; with clipToOutline the bitmap is cut to the same rounded
            // corners.
            pic.setBackground(round(chip, dp(16)));
            pic.setClipToOutline(true);
            thumb.addView(pic, new FrameLayout.LayoutParams(-1, -1));
            TextView badge = new TextView(PdfApp.this);
            badge.setText("PDF");
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            badge.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            badge.setPadding(dp(7), dp(2), dp(7), dp(2));
            android.graphics.drawable.GradientDrawable band = new android.graphics.drawable.GradientDrawable();
            band.setColor(0x80000000);
            // Radii come in pairs for top-left, top-right, bottom-right and bottom-left. The band
            // is rounded 16 dp at top-right to follow the thumbnail's corner, and 10 dp at
            // bottom-left.
            band.setCornerRadii(new float[]{0, 0, dp(16), dp(16), 0, 0, dp(10), dp(10)});
            badge.setBackground(band);
            thumb.addView(badge, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));

            // the selection mark sitting on the thumbnail
            check = new ImageView(PdfApp.this);
            check.setImageDrawable(new SearchGlyph("tick", onAccent));
            check.setPadding(dp(5), dp(5), dp(5), dp(5));
            check.setBackground(circle(accent));
            // Hidden until selection mode; bind shows it and switches between the filled tick and
            // the empty ring.
            check.setVisibility(View.GONE);
            FrameLayout.LayoutParams where = new FrameLayout.LayoutParams(dp(26), dp(26),
                    Gravity.START | Gravity.TOP);
            where.topMargin = where.leftMargin = dp(6);
            thumb.addView(check, where);

            row.addView(thumb, new LinearLayout.LayoutParams(dp(84), dp(84)));

            // text column
            LinearLayout text = new LinearLayout(PdfApp.this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(16), 0, 0, 0);
            // A middle ellipsis keeps both the start and the end of a long name visible.
            name = PdfApp.this.text("", 16.5f, ink, true);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            text.addView(name);

            LinearLayout line = new LinearLayout(PdfApp.this);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(8), 0, 0);
            // Page chip; paintPages sets its text or hides it.
            pages = PdfApp.this.text("", 12, 0xFFFFFFFF, true);
            pages.setBackground(round(0xFF9AA0A8, dp(6)));
            pages.setPadding(dp(7), dp(1), dp(7), dp(1));
            line.addView(pages);
            meta = PdfApp.this.text("", 13.5f, ink2, false);
            meta.setPadding(dp(10), 0, 0, 0);
            meta.setSingleLine(true);
            line.addView(meta);
            text.addView(line);

            // action row
            LinearLayout actions = new LinearLayout(PdfApp.this);
            actions.setGravity(Gravity.END);
            actions.setPadding(0, dp(2), 0, 0);

            ImageView share = glyph("share", ink, dp(11));
            share.setContentDescription(I18n.cs("Share"));
            press(share);
            share.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                share(item.file);
            });
            actions.addView(share, new LinearLayout.LayoutParams(dp(42), dp(42)));

            ImageView more = glyph("more", ink, dp(11));
            more.setContentDescription(I18n.cs("More"));
            press(more);
            more.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                rowMenu(item, v);
            });
            actions.addView(more, new LinearLayout.LayoutParams(dp(42), dp(42)));

            text.addView(actions, new LinearLayout.LayoutParams(-1, -2));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

            // selection: tap flips the row, press starts the mode
            row.setOnClickListener(v -> {
                // A tap toggles the row while selecting and opens the file otherwise. A long press
                // starts selection with this row picked, or toggles it if selection is already on.
                if (selecting) toggle(item, Holder.this);
                else open(item.file);
            });
            row.setOnLongClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (!selecting) startSelect(item);
                else toggle(item, Holder.this);
                // Consumes the long press so no click follows it.
                return true;
            });

            thumb.setTag(badge);
            return row;
        }

        /**
         * Refreshes every field from entry. It is called from each getView and again by toggle, so
         * it must fully reset anything a recycled row could carry.
         */
        void bind(Item entry) {
            item = entry;
            name.setText(entry.name);
            // Short date and time in the device locale, then the size as PdfKit.size formats it,
            // separated by five spaces.
            String when = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(entry.time));
            meta.setText(when + "     " + PdfKit.size(entry.size));
            paintPages(entry, pages);
            // Starts or reuses the thumbnail load, which may also repaint the page chip later when
            // the count arrives.
            thumb(entry, pic, pages);

            // A row is marked only in selection mode and only if its file is in picked; a marked
            // row's background is tinted 12% toward accent.
            boolean marked = selecting && picked.contains(entry.file);
            check.setVisibility(selecting ? View.VISIBLE : View.GONE);
            check.setBackground(marked ? circle(accent) : ring());
            check.setImageDrawable(marked ? new SearchGlyph("tick", onAccent) : null);
            row.setBackgroundColor(marked ? blend(card, accent, 0.12f) : card);
        }
    }

    /**
     * Adapter for one tab's list. home picks the animation key prefix, so the same file in both
     * lists animates separately in each.
     */
    private final class Rows extends BaseAdapter {
        final boolean home;
        List<Item> items = new ArrayList<>();
        /**
         * Keys of rows that have played their entrance, so scrolling back or rebinding does not
         * replay it.
         */
        final Set<String> shown = new HashSet<>();

        Rows(boolean home) { this.home = home; }

        /**
         * Swaps in a new list outright. filter passes freshly built lists, so later changes to
         * library or device reach the screen only when filter runs again.
         */
        void set(List<Item> next) {
            items = next;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids change whenever set() reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Header and footer views are served by the ListView itself. Any view arriving here
            // was made by Holder.make and carries a Holder tag.
            Holder holder = view == null ? null : (Holder) view.getTag();
            if (holder == null) {
                holder = new Holder();
                view = holder.make();
            }
            Item entry = items.get(position);
            holder.bind(entry);
            // arriving files enter; a recycled row stays still
            String key = (home ? "h" : "f") + entry.file.getPath();
            // The first time a key is seen within the top 12 positions, the row slides up and
            // fades in, staggered 36 ms per position up to 8; position 10 starts after 288 ms. The
            // add runs for every row, so rows first seen further down are marked as shown without
            // animating.
            if (shown.add(key) && position < 12) {
                view.setAlpha(0);
                view.setTranslationY(dp(18));
                view.animate().alpha(1).translationY(0).setStartDelay(Math.min(position, 8) * 36L)
                        .setDuration(460).setInterpolator(new SearchOverlay.Spring(0.7f)).start();
            } else if (fresh.remove(entry.file.getPath())) {
                view.setScaleX(0.9f);
                view.setScaleY(0.9f);
                view.setAlpha(0);
                view.animate().alpha(1).scaleX(1).scaleY(1).setStartDelay(120)
                        .setDuration(520).setInterpolator(new SearchOverlay.Spring(0.5f)).start();
            } else {
                // Anything else resets every animated property, since a recycled view may still
                // hold a half-finished animation from its previous item.
                view.animate().cancel();
                view.setAlpha(1);
                view.setTranslationY(0);
                view.setScaleX(1);
                view.setScaleY(1);
            }
            return view;
        }
    }

    // lifecycle

    private SharedPreferences prefs() {
        // Private preferences; here they hold only the sort order.
        return getSharedPreferences("pixel_pdf", MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // PdfHost.ok decides whether the screen may open. If it may not, PdfHost.locked handles it
        // and the activity finishes before any view or thread exists.
        if (!PdfHost.ok(this)) {
            PdfHost.locked(this);
            finish();
            return;
        }
        // off the main thread
        final Context app = getApplicationContext();
        // Uses the application context, so the thread does not hold the activity.
        new Thread(() -> PdfShortcuts.update(app), "shortcuts").start();
        // density must be set before build, which sizes everything with dp.
        density = getResources().getDisplayMetrics().density;
        // palette must run before build so the views are made with the right colours.
        palette();
        worker = new HandlerThread("pdf");
        worker.start();
        // Two loopers: bgHandler runs listings, index writes and tool jobs in order, and
        // thumbHandler renders thumbnails apart from them.
        bgHandler = new Handler(worker.getLooper());
        thumbs = new HandlerThread("pdf-thumbs");
        thumbs.start();
        thumbHandler = new Handler(thumbs.getLooper());
        sort = prefs().getInt("sort", 0);

        Window window = getWindow();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // Draws behind the status and navigation bars. The light-bar flags are set only for the
        // light palette, so the bar icons contrast with the background. The insets listener below
        // pads the content back in.
        window.getDecorView().setSystemUiVisibility(
                (dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                 | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                 | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                 | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(bgc));

        // build must come before readIndex, which writes into the count views and adapters it
        // creates. It must also come before the insets listener, which touches column, nav, fab
        // and selectBar.
        build();
        setContentView(root);
        // The column clears the status bar, and the nav bar, selection bar and plus button grow or
        // rise by the stable bottom inset. With a 63-pixel inset at density 2.75, nav becomes 209
        // + 63 = 272 pixels with 63 pixels of bottom padding.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            insetTop = insets.getSystemWindowInsetTop();
            insetBottom = insets.getStableInsetBottom();
            column.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
            // the bar grows by the navigation inset
            ((FrameLayout.LayoutParams) nav.getLayoutParams()).height =
                    dp(76) + insets.getStableInsetBottom();
            nav.setPadding(0, 0, 0, insets.getStableInsetBottom());
            // the plus stays above the bar
            ((FrameLayout.LayoutParams) fab.getLayoutParams()).bottomMargin =
                    dp(40) + insets.getStableInsetBottom();
            ((FrameLayout.LayoutParams) selectBar.getLayoutParams()).height =
                    dp(76) + insets.getStableInsetBottom();
            selectBar.setPadding(0, 0, 0, insets.getStableInsetBottom());
            nav.requestLayout();
            return insets.consumeSystemWindowInsets();
        });

        // what we last knew, before the disk answers
        readIndex();
        // access and the disk belong off the main thread, both of them
        bgHandler.post(() -> {
            // askFiles and trimThumbs run on the worker. reload is posted back to main and queues
            // its own disk work on the same worker, so that work runs after these two.
            PdfKit.askFiles(this);
            trimThumbs();
            main.post(this::reload);
        });
        // An Intent that arrives with a tab or tool extra is acted on after launch.
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, whose extras handle then strips.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // A tab extra of 1 opens Files. The extra is removed, so handling the same Intent again
        // does nothing, and the switch is posted to main.
        if (intent != null && intent.getIntExtra(PdfShortcuts.TAB, 0) == 1) {
            intent.removeExtra(PdfShortcuts.TAB);
            main.post(() -> {
                if (tab != 1) show(1);
            });
            return;
        }
        // Otherwise a tool extra names a tool id. It is removed, looked up in all() and run 260 ms
        // later; unknown ids are ignored.
        String id = intent == null ? null : intent.getStringExtra(TOOL);
        if (id == null) return;
        intent.removeExtra(TOOL);
        for (Tool tool : all()) {
            if (tool.id.equals(id)) {
                main.postDelayed(() -> run(tool), 260);
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PdfHost.ok is rechecked on every return, so the screen closes if it no longer passes.
        if (!PdfHost.ok(this)) {
            PdfHost.locked(this);
            finish();
            return;
        }
        // Every return after the first load refreshes the lists, picking up files made by other
        // screens such as SearchScan or PdfEdit.
        if (!firstLoad) reload();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending main-thread posts, including delayed tool runs, index writes and keyboard
        // requests. quitSafely lets each thread finish the tasks already due and then stop.
        main.removeCallbacksAndMessages(null);
        if (worker != null) worker.quitSafely();
        if (thumbs != null) thumbs.quitSafely();
    }

    // the chrome

    private void palette() {
        // Night mode comes from the configuration. PdfHost.superDark may force dark with the
        // deepest backgrounds, and any error from it leaves the normal palette.
        dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        boolean highContrast = false;
        try {
            highContrast = PdfHost.superDark(this);
        } catch (Throwable ignored) {
            // best effort
        }
        if (highContrast) dark = true;
        bgc = highContrast ? 0xFF000000 : dark ? 0xFF111318 : 0xFFF3F5FB;
        card = highContrast ? 0xFF121316 : dark ? 0xFF1D2025 : 0xFFFFFFFF;
        ink = dark ? 0xFFF1F3F6 : 0xFF15171B;
        ink2 = dark ? 0xFFA9ADB5 : 0xFF6B7079;
        chip = dark ? 0x22FFFFFF : 0x10000000;
        line = dark ? 0x1FFFFFFF : 0x14000000;
        // accent comes from the system accent colour where the platform defines it, otherwise from
        // the fallback value.
        accent = tone(dark ? "system_accent1_200" : "system_accent1_600",
                dark ? 0xFF8AB4F8 : 0xFF3D5AFE);
        onAccent = dark ? tone("system_accent1_800", 0xFF0B1B33) : 0xFFFFFFFF;
    }

    private int tone(String name, int fallback) {
        try {
            // broken reads must never risk a screen
            int id = getResources().getIdentifier(name, "color", "android");
            // getIdentifier returns 0 for a name the platform lacks; the OR forces full opacity on
            // the colour it reads.
            if (id != 0) return getResources().getColor(id) | 0xFF000000;
        } catch (Throwable ignored) {
            // best effort
        }
        return fallback;
    }

    /**
     * Builds the whole view tree once: a column holding the header and a swipeable sheet with both
     * lists, then the nav bar, plus button, selection bar and overlay, stacked on root in that
     * order. homeCount, filesCount, emptyHome and filesHint are assigned here, so code touching
     * them must run after build.
     */
    private void build() {
        root = new FrameLayout(this);
        root.setBackgroundColor(bgc);

        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));

        // real, quiet title (not a collapsing search bar)
        header = new FrameLayout(this);
        header.setPadding(dp(22), dp(18), dp(12), dp(10));
        title = text("Home", 34, ink, true);
        title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        header.addView(title, new FrameLayout.LayoutParams(-2, dp(56), Gravity.START | Gravity.CENTER_VERTICAL));
        title.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout actions = new LinearLayout(this);
        searchBtn = glyph("search", ink, dp(11));
        searchBtn.setBackground(circle(Color.TRANSPARENT));
        searchBtn.setContentDescription(I18n.cs("Search"));
        // The search button opens the inline bar, which then replaces the title in the same
        // header.
        searchBtn.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            openSearch();
        });
        press(searchBtn);
        actions.addView(searchBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        settingsBtn = res("ic_pdf_settings", ink, dp(11));
        settingsBtn.setContentDescription(I18n.cs("Settings"));
        settingsBtn.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            // The settings icon turns a quarter and springs back while PdfHost.settings opens;
            // openSettings swallows any failure there.
            v.animate().rotationBy(90).setDuration(420)
                    .setInterpolator(new SearchOverlay.Spring(0.5f)).start();
            openSettings();
        });
        actions.addView(settingsBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        header.addView(actions, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL));

        // the inline search (shown instead of the title)
        searchBar = new LinearLayout(this);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setBackground(round(card, dp(28)));
        searchBar.setElevation(dp(2));
        searchBar.setPadding(dp(6), 0, dp(6), 0);
        ImageView back = glyph("back", ink, dp(12));
        back.setOnClickListener(v -> closeSearch());
        searchBar.addView(back, new LinearLayout.LayoutParams(dp(46), dp(46)));
        query = new EditText(this);
        query.setBackground(null);
        query.setSingleLine(true);
        query.setTextColor(ink);
        query.setHintTextColor(ink2);
        query.setHint(I18n.cs("Search files"));
        query.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // The keyboard shows a search action key, and NO_EXTRACT_UI keeps it from taking over the
        // screen in landscape.
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        query.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Every keystroke re-filters both lists. The rows narrow, but the "(n)" counts
                // keep the full totals.
                filter();
            }
        });
        searchBar.addView(query, new LinearLayout.LayoutParams(0, -1, 1));
        ImageView clear = glyph("clear", ink2, dp(13));
        clear.setOnClickListener(v -> {
            // Clear empties the field first; a second tap, with the field already empty, closes
            // the search.
            if (query.length() > 0) {
                query.setText("");
                pop(v);
            } else closeSearch();
        });
        searchBar.addView(clear, new LinearLayout.LayoutParams(dp(46), dp(46)));
        searchBar.setVisibility(View.GONE);
        // Same 56 dp height as the title row and centred in the header, so the swap does not shift
        // the layout.
        FrameLayout.LayoutParams barWhere = new FrameLayout.LayoutParams(-1, dp(56), Gravity.CENTER_VERTICAL);
        barWhere.setMarginEnd(dp(10));
        header.addView(searchBar, barWhere);
        column.addView(header, new LinearLayout.LayoutParams(-1, -2));

        // one sheet the finger can drag along
        FrameLayout sheet = new FrameLayout(this) {
            // x0 and y0 are where the finger went down, and mine records that this sheet has taken
            // the gesture from the lists.
            float x0, y0;
            boolean mine;
            // Platform touch slop in pixels; a sideways drag must exceed twice this before the
            // sheet takes over.
            final int slop = ViewConfiguration.get(PdfApp.this).getScaledTouchSlop();

            boolean rtl() {
                return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            }

            // The list of the current tab, which is the one that moves with the finger.
            View current() {
                return tab == 0 ? homeList : filesList;
            }

            @Override
            public boolean onInterceptTouchEvent(android.view.MotionEvent e) {
                // Each new touch resets the origin and leaves the gesture with the lists.
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN) {
                    x0 = e.getX();
                    y0 = e.getY();
                    mine = false;
                } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE && !mine
                        && !searching && toolsPage == null) {
                    float dx = e.getX() - x0;
                    float dy = e.getY() - y0;
                    // Claims only a mainly sideways drag, and never while searching or with the
                    // tools page open. With a slop of 8, dx = -50 and dy = 20 passes (50 > 16 and
                    // 50 > 32), while dy = 40 fails (50 < 64). Cancelling the page's animation
                    // lets it follow the finger from where it is.
                    if (Math.abs(dx) > slop * 2 && Math.abs(dx) > Math.abs(dy) * 1.6f) {
                        mine = true;
                        current().animate().cancel();
                    }
                }
                // Returning true once sends the rest of the gesture to onTouchEvent.
                return mine;
            }

            @Override
            public boolean onTouchEvent(android.view.MotionEvent e) {
                // Without a claimed drag, only the down event is accepted.
                if (!mine) return e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN;
                float dx = e.getX() - x0;
                // Forward means leftward in left-to-right layouts and rightward in right-to-left
                // ones. toFiles is true whenever the drag heads toward the other tab, so on Files
                // it means back toward Home.
                boolean forward = rtl() ? dx > 0 : dx < 0;
                boolean toFiles = forward ? tab == 0 : tab == 1;
                View page = current();
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
                    // the page follows the finger, more freely toward the other tab
                    page.setTranslationX(dx * (toFiles ? 0.45f : 0.12f));
                    // Example: left-to-right, Home tab, width 1080 and dx = -200 gives a
                    // translation of -90 and an alpha of 1 - 200/1080, about 0.81. Dragging the
                    // other way moves the page only 12% and dims it a fifth as much; the dimming
                    // is capped at 0.5 before that factor.
                    page.setAlpha(1f - Math.min(0.5f, Math.abs(dx) / getWidth())
                            * (toFiles ? 1f : 0.2f));
                } else if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP
                        || e.getActionMasked() == android.view.MotionEvent.ACTION_CANCEL) {
                    mine = false;
                    // Only a release toward the other tab past dp(64), which is 176 pixels at
                    // density 2.75, switches tabs. Anything shorter, or a cancel, springs the page
                    // back.
                    if (toFiles && e.getActionMasked() == android.view.MotionEvent.ACTION_UP
                            && Math.abs(dx) > dp(64)) {
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        show(tab == 0 ? 1 : 0);
                    } else {
                        page.animate().translationX(0).alpha(1).setDuration(420)
                                .setInterpolator(new SearchOverlay.Spring(0.6f)).start();
                    }
                }
                return true;
            }
        };
        // Weight 1 with zero height gives the sheet all the space under the header.
        column.addView(sheet, new LinearLayout.LayoutParams(-1, 0, 1));

        homeRows = new Rows(true);
        filesRows = new Rows(false);
        homeList = list(homeRows);
        filesList = list(filesRows);
        // Home's header carries the tool grid and the list heading, Files' header only the
        // heading, and both lists end in a footer gap. The ListView serves these views itself and
        // marks them not selectable.
        homeList.addHeaderView(homeHeader(), null, false);
        filesList.addHeaderView(filesHeader(), null, false);
        homeList.addFooterView(footer(), null, false);
        filesList.addFooterView(footer(), null, false);
        homeList.setAdapter(homeRows);
        filesList.setAdapter(filesRows);
        sheet.addView(homeList, new FrameLayout.LayoutParams(-1, -1));
        sheet.addView(filesList, new FrameLayout.LayoutParams(-1, -1));
        // Files starts hidden; show() swaps visibility between the two lists.
        filesList.setVisibility(View.GONE);

        // Bottom bar with a gap for the plus.
        nav = new LinearLayout(this);
        nav.setBackgroundColor(card);
        nav.setElevation(dp(8));
        nav.addView(navItem(0, "ic_pdf_nav_home", "Home"), new LinearLayout.LayoutParams(0, -1, 1));
        View gap = new View(this);
        // A fixed 96 dp gap in the middle, where the plus button sits above the bar.
        nav.addView(gap, new LinearLayout.LayoutParams(dp(96), -1));
        nav.addView(navItem(1, "ic_pdf_nav_files", "Files"), new LinearLayout.LayoutParams(0, -1, 1));
        root.addView(nav, new FrameLayout.LayoutParams(-1, dp(76), Gravity.BOTTOM));

        fab = glyph("plus", onAccent, dp(20));
        fab.setBackground(circle(accent));
        fab.setElevation(dp(12));
        fab.setContentDescription(I18n.cs("Smart Scan"));
        press(fab);
        // The plus runs SCAN 120 ms later, after its quarter-turn has begun.
        fab.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            v.animate().rotationBy(90).setDuration(360)
                    .setInterpolator(new SearchOverlay.Spring(0.5f)).start();
            main.postDelayed(() -> run(SCAN), 120);
        });
        FrameLayout.LayoutParams fabWhere = new FrameLayout.LayoutParams(dp(68), dp(68),
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        fabWhere.bottomMargin = dp(40); // finalised from insets when they arrive
        root.addView(fab, fabWhere);

        // the bar that answers selection mode, sliding up from the bottom
        selectBar = new LinearLayout(this);
        selectBar.setBackgroundColor(card);
        selectBar.setElevation(dp(14));
        selectBar.setGravity(Gravity.CENTER_VERTICAL);
        // Merge passes a null icon, so barButton shows the merge drawable instead of a glyph.
        selectBar.addView(barButton("share", "Share", this::shareSelected), new LinearLayout.LayoutParams(0, -1, 1));
        selectBar.addView(barButton(null, "Merge PDF", this::mergeSelected), new LinearLayout.LayoutParams(0, -1, 1));
        selectBar.addView(barButton("bin", "Delete", this::deleteSelected), new LinearLayout.LayoutParams(0, -1, 1));
        selectBar.setVisibility(View.GONE);
        root.addView(selectBar, new FrameLayout.LayoutParams(-1, dp(76), Gravity.BOTTOM));

        // drawn above the plus and the bars, for menus and cards
        overlay = new FrameLayout(this);
        // A translation Z of 48 dp lifts the overlay above the nav (8 dp), the plus (12 dp) and
        // the selection bar (14 dp), whose elevations would otherwise draw them over menus and
        // cards.
        overlay.setTranslationZ(dp(48));
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        // Tints the nav for the starting tab.
        paintNav();
    }

    /**
     * A selection-bar cell: a 26 dp picture over a label. "bin" draws both in the same value as
     * red, and a null icon shows the merge drawable.
     */
    private View barButton(String icon, String label, Runnable action) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        int red = 0xFFE5484D;
        ImageView image = icon == null ? new ImageView(this) : glyph(icon,
                "bin".equals(icon) ? red : ink, dp(2));
        if (icon == null) image.setImageDrawable(drawable(this, "ic_pdf_merge"));
        LinearLayout.LayoutParams picSize = new LinearLayout.LayoutParams(dp(26), dp(26));
        picSize.gravity = Gravity.CENTER_HORIZONTAL;
        cell.addView(image, picSize);
        TextView name = text(label, 12.5f, "bin".equals(icon) ? red : ink, true);
        name.setGravity(Gravity.CENTER);
        name.setSingleLine(true);
        name.setPadding(0, dp(4), 0, 0);
        cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
        press(cell);
        cell.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            action.run();
        });
        return cell;
    }

    /**
     * Tapping the other tab switches to it; tapping the current one scrolls its list back to the
     * top.
     */
    private View navItem(int index, String icon, String name) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        ImageView image = res(icon, ink2, 0);
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(dp(28), dp(28));
        size.gravity = Gravity.CENTER_HORIZONTAL;
        cell.addView(image, size);
        TextView label = text(name, 14, ink2, true);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setPadding(0, dp(4), 0, 0);
        cell.addView(label, new LinearLayout.LayoutParams(-1, -2));
        // Kept so paintNav can tint them and show can pop them.
        navIcons[index] = image;
        navLabels[index] = label;
        cell.setOnClickListener(v -> {
            if (tab != index) {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                show(index);
            } else {
                (index == 0 ? homeList : filesList).smoothScrollToPosition(0);
            }
        });
        return cell;
    }

    private void paintNav() {
        // The active tab's icon and label take accent and the other's take ink2. Tinting works per
        // item because res mutated each drawable.
        for (int i = 0; i < 2; i++) {
            int color = i == tab ? accent : ink2;
            navIcons[i].getDrawable().setTint(color);
            navLabels[i].setTextColor(color);
        }
    }

    /**
     * Closes search and selection first, then fades the leaving list out 40 dp to one side while
     * the arriving one springs in from 48 dp on the other.
     */
    private void show(int next) {
        if (searching) closeSearch();
        if (selecting) endSelect();
        int from = tab;
        tab = next;
        paintNav();
        pop(navIcons[next]);

        View leaving = next == 0 ? filesList : homeList;
        View arriving = next == 0 ? homeList : filesList;
        // way is +1 from Home to Files and -1 the other way. In a left-to-right layout, going from
        // Files to Home gives -1, so Home enters from the left.
        float way = next > from ? 1f : -1f;
        boolean rtl = getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        if (rtl) way = -way; // the sheet turns the other way in right-to-left layouts
        // The end action hides the old list and restores its offset and alpha, ready for the next
        // switch.
        leaving.animate().alpha(0).translationX(-way * dp(40)).setDuration(160)
                .withEndAction(() -> {
                    leaving.setVisibility(View.GONE);
                    leaving.setTranslationX(0);
                    leaving.setAlpha(1);
                }).start();
        arriving.setVisibility(View.VISIBLE);
        arriving.setAlpha(0);
        arriving.setTranslationX(way * dp(48));
        arriving.animate().alpha(1).translationX(0).setDuration(420)
                .setInterpolator(new SearchOverlay.Spring(0.82f)).start();
        swapTitle(next == 0 ? "Home" : "Files");

        // The device list loads on the first visit to Files; after that, reload keeps it fresh.
        if (next == 1 && device.isEmpty()) loadDevice();
    }

    /** The name lifts out of view and settles back. */
    private CharSequence wantTitle;

    private void swapTitle(String next) {
        // wantTitle is the text the title should end on. The end action below reads it, and
        // updateSelect also writes it, so the latest value is shown even if it changes mid-swap.
        // Cancelling first restarts the fade from the title's current state.
        wantTitle = I18n.cs(next);
        title.animate().cancel();
        title.animate().alpha(0).translationY(-dp(8)).setDuration(110)
                .withEndAction(() -> {
                    title.setText(wantTitle);
                    title.setTranslationY(dp(10));
                    title.animate().alpha(1).translationY(0).setDuration(320)
                            .setInterpolator(new SearchOverlay.Spring(0.6f)).start();
                }).start();
    }

    /**
     * A ListView with no dividers, no visible selector and no scrollbar; clipToPadding false lets
     * rows draw into any padding.
     */
    private ListView list(BaseAdapter adapter) {
        ListView listView = new ListView(this) {
            final Paint fill = new Paint();

            @Override
            protected void dispatchDraw(android.graphics.Canvas canvas) {
                // below the last row, fill with the card colour
                int count = getChildCount();
                // Only when the last adapter item is on screen, the area from the top of the last
                // child down to the bottom is painted card. A short list then shows one continuous
                // sheet instead of the window background below it.
                if (count > 0 && getLastVisiblePosition() >= getCount() - 1) {
                    View last = getChildAt(count - 1);
                    fill.setColor(card);
                    canvas.drawRect(0, last.getTop(), getWidth(), getHeight(), fill);
                }
                super.dispatchDraw(canvas);
            }
        };
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        listView.setVerticalScrollBarEnabled(false);
        listView.setClipToPadding(false);
        return listView;
    }

    private View footer() {
        // keeps the last row clear of the floating bar
        View gap = new View(this) {
            @Override
            protected void onMeasure(int w, int h) {
                // The height follows the nav bar's current height, which the insets listener
                // enlarges, plus 36 dp; until the bar has a height, dp(76) is assumed. At density
                // 2.75 with a 63-pixel inset, that is 272 + 99 = 371 pixels.
                int height = nav == null || nav.getLayoutParams() == null
                        || nav.getLayoutParams().height <= 0 ? dp(76)
                        : nav.getLayoutParams().height;
                setMeasuredDimension(MeasureSpec.getSize(w), height + dp(36));
            }
        };
        gap.setBackgroundColor(card); // the rows, all the way down
        gap.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        return gap;
    }

    /**
     * The heading row on top of each list's card: a title, a count text, and the select and sort
     * buttons.
     */
    private View sheetTop(boolean home) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // rounded top corners, square bottom meeting the rows
        android.graphics.drawable.GradientDrawable top = new android.graphics.drawable.GradientDrawable();
        top.setColor(card);
        // Top-left and top-right are rounded by 30 dp and the bottom is square, so the heading
        // joins the rows beneath.
        top.setCornerRadii(new float[]{dp(30), dp(30), dp(30), dp(30), 0, 0, 0, 0});
        row.setBackground(top);
        row.setPadding(dp(22), dp(20), dp(10), dp(6));

        LinearLayout labels = new LinearLayout(this);
        labels.setGravity(Gravity.BOTTOM);
        TextView word = text(home ? "All" : "All PDFs", 24, ink, true);
        word.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        labels.addView(word);
        TextView count = text("", 16, ink2, false);
        count.setPadding(dp(8), 0, 0, dp(2));
        labels.addView(count);
        // The count view is remembered per tab, so reload, loadDevice and readIndex can write
        // "(n)" into it.
        if (home) homeCount = count; else filesCount = count;
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

        ImageView pick = res("ic_pdf_select", ink, dp(11));
        pick.setContentDescription(I18n.cs("Select"));
        press(pick);
        pick.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            // The select button toggles selection mode without picking anything.
            if (selecting) endSelect();
            else startSelect(null);
        });
        row.addView(pick, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageView sort = res("ic_pdf_sort", ink, dp(11));
        sort.setContentDescription(I18n.cs("Sort"));
        press(sort);
        sort.setOnClickListener(this::sortMenu);
        row.addView(sort, new LinearLayout.LayoutParams(dp(48), dp(48)));
        return row;
    }

    private View homeHeader() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

        // Two rows of four tiles from HOME. The tile index is row * 4 + column, so row 1, column 2
        // is index 6, DOCX2PDF; the index also staggers each tile's entrance.
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setPadding(dp(6), row == 0 ? dp(6) : dp(10), dp(6), dp(4));
            for (int column = 0; column < 4; column++) {
                Tool tool = HOME[row * 4 + column];
                line.addView(tile(tool, row * 4 + column), new LinearLayout.LayoutParams(0, -2, 1));
            }
            page.addView(line);
        }

        View gap = new View(this);
        page.addView(gap, new LinearLayout.LayoutParams(-1, dp(18)));
        page.addView(sheetTop(true));

        // reload shows this only when access is granted and the library is empty.
        emptyHome = text("Scanned and made PDFs show here. Tap + to scan your first one.", 15, ink2, false);
        emptyHome.setGravity(Gravity.CENTER);
        emptyHome.setBackgroundColor(card);
        emptyHome.setPadding(dp(40), dp(36), dp(40), dp(10));
        emptyHome.setVisibility(View.GONE);
        page.addView(emptyHome, new LinearLayout.LayoutParams(-1, -2));

        // reload shows this when PdfKit.canFiles reports no access.
        filesHint = hint();
        page.addView(filesHint);

        return page;
    }

    /**
     * A box asking for all-files access. A tap tries this app's own settings page first and falls
     * back to the general list if that intent cannot start; a failure of both is ignored.
     */
    private View hint() {
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setBackgroundColor(card);
        wrap.setPadding(dp(22), dp(10), dp(22), dp(10));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(round(chip, dp(20)));
        box.setPadding(dp(18), dp(14), dp(18), dp(14));
        TextView tip = text("Allow access to your files to see and save PDFs.", 15, ink, false);
        box.addView(tip);
        TextView allow = text("Allow", 15, accent, true);
        allow.setPadding(0, dp(10), 0, 0);
        box.addView(allow);
        box.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (Throwable thrown) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                } catch (Throwable ignored) {
                    // leave it be
                }
            }
        });
        wrap.addView(box);
        wrap.setVisibility(View.GONE);
        return wrap;
    }

    private View filesHeader() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        View breath = new View(this);
        page.addView(breath, new LinearLayout.LayoutParams(-1, dp(6)));
        page.addView(sheetTop(false));
        return page;
    }

    /**
     * A Home grid cell: the tool's badge on a 76 dp disc, with the name below on up to two lines.
     * The entrance is delayed 40 ms plus 32 ms per index, so the last of the eight, index 7,
     * starts after 264 ms.
     */
    private View tile(Tool tool, int index) {
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout disc = new FrameLayout(this);
        disc.setBackground(circle(card));
        ImageView image = new ImageView(this);
        image.setImageDrawable(art(tool));
        disc.addView(image, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER));
        cell.addView(disc, new LinearLayout.LayoutParams(dp(76), dp(76)));

        TextView label = text(tool.name, 14, ink, true);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setPadding(dp(2), dp(8), dp(2), 0);
        cell.addView(label, new LinearLayout.LayoutParams(-1, -2));

        // press, gently
        press(cell);
        cell.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
            run(tool);
        });
        // the grid arrives in turn, earlier rows first
        cell.setAlpha(0);
        cell.setTranslationY(dp(16));
        cell.animate().alpha(1).translationY(0).setStartDelay(40 + index * 32L)
                .setDuration(460).setInterpolator(new SearchOverlay.Spring(0.6f)).start();
        return cell;
    }

    // search

    void openSettings() {
        // Any failure from PdfHost.settings is swallowed, so the screen stays usable.
        try {
            PdfHost.settings(this);
        } catch (Throwable thrown) {
            // the app is still there
        }
    }

    /**
     * Guarded by searching, so a second tap while the bar is open does nothing.
     */
    private void openSearch() {
        if (searching) return;
        searching = true;
        searchBar.setVisibility(View.VISIBLE);
        // Bloom out from near the search button
        searchBar.setPivotX(searchBar.getWidth() > 0 ? searchBar.getWidth() - dp(70) : dp(300));
        searchBar.setPivotY(dp(28));
        SearchOverlay.bloomIn(searchBar);
        title.animate().alpha(0).translationX(-dp(20)).setDuration(140).start();
        searchBtn.animate().alpha(0).scaleX(0.6f).scaleY(0.6f).setDuration(140).start();
        settingsBtn.animate().alpha(0).scaleX(0.6f).scaleY(0.6f).setDuration(140).start();
        query.requestFocus();
        // The keyboard is asked for 90 ms after focus. If that fails, the field still takes a tap.
        main.postDelayed(() -> {
            try {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
            } catch (Throwable thrown) {
                // tap it again
            }
        }, 90);
    }

    /**
     * Hides the keyboard and empties the query, which re-filters to the full lists through the
     * watcher. The header then goes back to the title and buttons.
     */
    private void closeSearch() {
        if (!searching) return;
        searching = false;
        try {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(query.getWindowToken(), 0);
        } catch (Throwable thrown) {
            // probably not open
        }
        query.clearFocus();
        // Only non-empty text is cleared, which avoids a filter pass that would change nothing.
        if (query.length() > 0) query.setText("");
        SearchOverlay.bloomOut(searchBar, () -> searchBar.setVisibility(View.GONE));
        title.animate().alpha(1).translationX(0).setDuration(360)
                .setInterpolator(new SearchOverlay.Spring(0.6f)).start();
        for (View button : new View[]{searchBtn, settingsBtn}) {
            button.animate().alpha(1).scaleX(1).scaleY(1).setStartDelay(60).setDuration(380)
                    .setInterpolator(new SearchOverlay.Spring(0.5f)).start();
        }
    }

    /**
     * Rebuilds both adapters from library and device with the current query and sort. Called after
     * any change to either list, the query or the sort.
     */
    private void filter() {
        homeRows.set(filtered(library));
        filesRows.set(filtered(device));
    }

    private List<Item> filtered(List<Item> all) {
        // The query is trimmed and lower-cased in the default locale, and an empty query keeps
        // every item. Matching is a substring test on the shown name, which has already lost .pdf.
        String pattern = query == null ? "" : query.getText().toString().trim().toLowerCase(Locale.getDefault());
        ArrayList<Item> kept = new ArrayList<>();
        for (Item item : all) {
            if (!pattern.isEmpty() && !item.name.toLowerCase(Locale.getDefault()).contains(pattern)) continue;
            kept.add(item);
        }
        // Sort 1 puts the oldest first, 2 sorts by name ignoring case, 3 puts the largest first,
        // and anything else puts the newest first. Collections.sort is stable, so equal keys keep
        // their list order.
        Collections.sort(kept, sort == 1 ? (a, b) -> Long.compare(a.time, b.time)
                : sort == 2 ? (a, b) -> a.name.compareToIgnoreCase(b.name)
                : sort == 3 ? (a, b) -> Long.compare(b.size, a.size)
                : (a, b) -> Long.compare(b.time, a.time));
        return kept;
    }

    // the menus, and the menu that drops out of a press

    final class Menu {
        /**
         * A pop-up list anchored to a view, drawn inside overlay on a full-screen scrim that
         * closes it on any outside tap. Entries are added with add before show.
         */
        final View anchor;
        final LinearLayout box;
        FrameLayout scrim;

        Menu(View around) {
            anchor = around;
            box = new LinearLayout(PdfApp.this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(round(card, dp(22)));
            box.setElevation(dp(16));
            box.setPadding(0, dp(8), 0, dp(8));
        }

        /**
         * "bin" paints the icon and label in the same value as the red delete button. current
         * replaces the icon with an accent tick, which sortMenu uses to mark the active order.
         * With neither an icon nor a tick, the label gets no left gap.
         */
        void add(String icon, String label, boolean current, Runnable action) {
            LinearLayout row = new LinearLayout(PdfApp.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(18), 0, dp(18), 0);
            row.setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(chip), null, new ColorDrawable(0xFFFFFFFF)));
            if (icon != null || current) {
                int color = "bin".equals(icon) ? 0xFFE5484D
                        : current ? accent : ink;
                row.addView(glyph(current ? "tick" : icon, color, dp(1)),
                        new LinearLayout.LayoutParams(dp(22), dp(22)));
            }
            TextView name = text(label, 15.5f, "bin".equals(icon) ? 0xFFE5484D : ink, false);
            name.setPadding(icon == null && !current ? 0 : dp(14), 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                dismiss();
                // The menu closes first and the action runs 120 ms later, so the menu's exit
                // animation starts before any card or screen opens.
                main.postDelayed(action, 120);
            });
            box.addView(row, new LinearLayout.LayoutParams(-1, dp(50)));
        }

        /** An entry with the tool's own drawing. */
        void add(Tool tool, Runnable action) {
            LinearLayout row = new LinearLayout(PdfApp.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(16), 0, dp(18), 0);
            row.setBackground(new android.graphics.drawable.RippleDrawable(
                    android.content.res.ColorStateList.valueOf(chip), null, new ColorDrawable(0xFFFFFFFF)));
            ImageView picture = new ImageView(PdfApp.this);
            picture.setImageDrawable(art(tool));
            row.addView(picture, new LinearLayout.LayoutParams(dp(26), dp(26)));
            TextView name = text(tool.name, 15.5f, ink, false);
            name.setPadding(dp(12), 0, 0, 0);
            row.addView(name);
            row.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                dismiss();
                main.postDelayed(action, 120);
            });
            box.addView(row, new LinearLayout.LayoutParams(-1, dp(50)));
        }

        void show() {
            // Only one menu at a time: an open one is closed first.
            if (openMenu != null) openMenu.dismiss();
            openMenu = this;
            scrim = new FrameLayout(PdfApp.this);
            scrim.setOnClickListener(v -> dismiss());

            int[] at = new int[2];
            int[] rootAt = new int[2];
            anchor.getLocationInWindow(at);
            // Both locations are in window coordinates; subtracting root's gives the anchor's
            // place in overlay coordinates.
            root.getLocationInWindow(rootAt);
            int width = dp(236);
            // Measured at the fixed 236 dp width with unbounded height, to learn how tall the menu
            // will be.
            box.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED);
            int height = box.getMeasuredHeight();
            // the right edge underneath the anchor's, clamped to the screen
            int left = Math.max(dp(10), Math.min(root.getWidth() - width - dp(10),
                    at[0] - rootAt[0] + anchor.getWidth() - width));
            // open upward when there is no room below
            int below = at[1] - rootAt[1] + anchor.getHeight();
            // Example at density 3: an anchor at x 950, width 144, in a 1080 root gives 950 + 144
            // - 708 = 386, clamped to 1080 - 708 - 30 = 342. If the anchor's bottom plus the
            // menu's height passes the root height less 20 dp, the menu opens above instead, but
            // no higher than 30 dp from the top.
            boolean flip = below + height > root.getHeight() - dp(20);
            int top = flip ? Math.max(dp(30), at[1] - rootAt[1] - height) : below;

            FrameLayout.LayoutParams where = new FrameLayout.LayoutParams(width, -2);
            where.leftMargin = left;
            where.topMargin = top;
            scrim.addView(box, where);
            overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

            // grows from the anchor's side
            box.setPivotX(width - anchor.getWidth() / 2f);
            // The pivot sits half an anchor-width in from the right edge, and at the bottom when
            // flipped, so the menu grows out of the anchor.
            box.setPivotY(flip ? height : 0);
            SearchOverlay.bloomIn(box);
        }

        void dismiss() {
            // openMenu is cleared only if it still points here, so a newer menu stays registered.
            if (openMenu == this) openMenu = null;
            FrameLayout shadow = scrim;
            // A second dismiss finds scrim null and returns, so dismissing twice does nothing
            // more.
            if (shadow == null) return;
            scrim = null;
            shadow.setClickable(false);
            // The scrim stops taking taps at once. It is removed when bloomOut finishes, with a
            // timed removal at 400 ms as well; removing a view that is already gone does nothing.
            SearchOverlay.bloomOut(box, () -> overlay.removeView(shadow));
            shadow.postDelayed(() -> overlay.removeView(shadow), 400);
        }
    }

    /**
     * Four choices whose index is the sort value, with a tick on the current one. Picking one
     * saves it to prefs and re-filters both lists.
     */
    private void sortMenu(View anchor) {
        anchor.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        String[] labels = {"Newest first", "Oldest first", "Name", "Largest first"};
        Menu menu = new Menu(anchor);
        for (int i = 0; i < labels.length; i++) {
            int which = i;
            menu.add(null, labels[i], sort == i, () -> {
                sort = which;
                prefs().edit().putInt("sort", which).apply();
                filter();
            });
        }
        menu.show();
    }

    /**
     * Open and Rename appear for every file. The PDF tools appear only for unlocked PDFs and
     * Unlock only for locked ones, so .docx and .pptx files get just Open, Rename and Delete.
     * Delete asks in a Card, then deletes, passes the file to PdfKit.scan and reloads.
     */
    private void rowMenu(Item item, View anchor) {
        Menu menu = new Menu(anchor);
        menu.add("open", "Open", false, () -> open(item.file));
        menu.add("page", "Rename", false, () -> rename(item.file));
        if (item.pdf && !item.locked) {
            menu.add(COMPRESS, () -> compress(item.file));
            menu.add(PDF2JPG, () -> work(PDF2JPG, progress -> PdfKit.toJpg(item.file, progress)));
            menu.add(PDF2WORD, () -> work(PDF2WORD, progress -> PdfKit.toDocx(item.file, progress)));
            menu.add(SIGN, () -> edit(item.file, SIGN));
            menu.add(LOCK, () -> lock(item.file));
            menu.add(PRINT, () -> PdfKit.print(this, item.file));
        }
        if (item.pdf && item.locked) menu.add(UNLOCK, () -> unlock(item.file));
        menu.add("bin", "Delete", false, () -> {
            Card card = new Card("Delete this file?");
            card.note(item.file.getName());
            card.button("Cancel", false, null);
            // button returns the TextView, so the Delete button's background is replaced with the
            // same red value.
            card.button("Delete", true, () -> {
                item.file.delete();
                PdfKit.scan(this, item.file);
                reload();
            }).setBackground(round(0xFFE5484D, dp(22)));
            card.show();
        });
        menu.show();
    }

    /**
     * Only the part before the last dot is edited, and the extension is kept. "report.final.pdf"
     * edits "report.final" and keeps ".pdf"; ".notes" has its dot at index 0, so the whole name is
     * edited with no extension.
     */
    private void rename(File file) {
        Card card = new Card("Rename");
        String full = file.getName();
        int dot = full.lastIndexOf('.');
        String extension = dot > 0 ? full.substring(dot) : "";
        String stem = dot > 0 ? full.substring(0, dot) : full;
        EditText field = card.field(stem, false);
        card.button("Cancel", false, null);
        card.button("Save", true, () -> {
            // The typed name goes through PdfKit.clean before the extension is put back.
            String clean = PdfKit.clean(field.getText().toString());
            File target = new File(file.getParentFile(), clean + extension);
            // An existing file with the target name stops the rename with a toast. The card still
            // closes, because no Stay is thrown. Renaming to the same name passes this check.
            if (target.exists() && !target.equals(file)) {
                toast("A file with that name already exists");
                return;
            }
            if (file.renameTo(target)) {
                // PdfKit.scan gets both the old and the new file.
                PdfKit.scan(this, file, target);
                reload();
            } else toast("Couldn't rename it");
        });
        card.show();
        // The stem is selected after show, so typing replaces it.
        field.selectAll();
    }

    // opening, editing, sharing

    /** Opens a PDF in PdfEdit, anything else in the app that knows it. */
    void open(File file) {
        // A .pdf name in any case opens in PdfEdit by path. Anything else goes to ACTION_VIEW
        // through a URI from PdfHost with a read grant, and a toast shows when no app matches.
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            startActivity(new Intent(this, PdfEdit.class).putExtra("file", file.getPath()));
            return;
        }
        try {
            Uri uri = PdfHost.uri(file.getAbsolutePath());
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime(file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable thrown) {
            toast("No app can open this file");
        }
    }

    void share(File... files) {
        try {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) uris.add(PdfHost.uri(file.getAbsolutePath()));
            Intent intent = uris.size() == 1
                    ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                    : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType(files.length == 1 ? mime(files[0]) : "*/*")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant travels with the clip.
            android.content.ClipData clip = android.content.ClipData.newRawUri("", uris.get(0));
            // Every URI after the first joins the same ClipData, so the read grant covers all of
            // them.
            for (int i = 1; i < uris.size(); i++) clip.addItem(new android.content.ClipData.Item(uris.get(i)));
            intent.setClipData(clip);
            // The chooser intent carries the grant flag too.
            startActivity(Intent.createChooser(intent, I18n.cs("Share")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable thrown) {
            toast("Couldn't open it");
        }
    }

    static String mime(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (name.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "*/*";
    }

    /**
     * Opens PdfEdit with the file path and the tool id as mode, as DOODLE, ADDTEXT and SIGN use.
     */
    void edit(File file, Tool tool) {
        startActivity(new Intent(this, PdfEdit.class)
                .putExtra("file", file.getPath())
                .putExtra("mode", tool.id));
    }

    // selection

    private void startSelect(Item first) {
        // Closes any open search, restarts picked with first (or empty when first is null), slides
        // the bar up from 90 dp and shrinks the plus away. Both adapters then redraw, so every row
        // shows its mark.
        if (searching) closeSearch();
        selecting = true;
        picked.clear();
        if (first != null) picked.add(first.file);
        selectBar.setVisibility(View.VISIBLE);
        selectBar.setTranslationY(dp(90));
        selectBar.animate().translationY(0).setDuration(460)
                .setInterpolator(new SearchOverlay.Spring(0.7f)).start();
        // the plus steps aside while the bar owns the bottom
        fab.animate().scaleX(0).scaleY(0).setDuration(160).start();
        swapTitle(selectTitle());
        homeRows.notifyDataSetChanged();
        filesRows.notifyDataSetChanged();
    }

    private void endSelect() {
        if (!selecting) return;
        selecting = false;
        picked.clear();
        selectBar.animate().translationY(dp(90)).setDuration(200)
                .withEndAction(() -> selectBar.setVisibility(View.GONE)).start();
        fab.animate().scaleX(1).scaleY(1).setStartDelay(80).setDuration(460)
                .setInterpolator(new SearchOverlay.Spring(0.5f)).start();
        swapTitle(tab == 0 ? "Home" : "Files");
        homeRows.notifyDataSetChanged();
        filesRows.notifyDataSetChanged();
    }

    private void toggle(Item item, Holder holder) {
        // remove returns false when the file was not picked, and then it is added. Either way the
        // row is rebound at once, without waiting for the adapter.
        if (!picked.remove(item.file)) picked.add(item.file);
        holder.bind(item);
        pop(holder.check);
        holder.row.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        updateSelect();
    }

    private String selectTitle() {
        // "Select" while nothing is picked, otherwise the count, such as "3 selected".
        return picked.isEmpty() ? t("Select") : picked.size() + " " + t("selected");
    }

    private void updateSelect() {
        wantTitle = selectTitle();
        // While the title is mid-swap, the new text waits in wantTitle for the swap's end action.
        if (title.getAlpha() > 0.99f) title.setText(wantTitle);
    }

    /**
     * Picked files in the current tab's on-screen order. Only rows the current filter shows count,
     * so a picked file hidden by the query, or in the other tab, is left out.
     */
    private List<File> chosen() {
        ArrayList<File> files = new ArrayList<>();
        Rows rows = tab == 0 ? homeRows : filesRows;
        for (Item item : rows.items) if (picked.contains(item.file)) files.add(item.file);
        return files;
    }

    private void shareSelected() {
        List<File> files = chosen();
        if (files.isEmpty()) {
            toast("Pick some files first");
            return;
        }
        share(files.toArray(new File[0]));
    }

    /**
     * Non-PDF picks are dropped, and fewer than two PDFs only shows a toast. Selection ends before
     * the merge's progress card appears.
     */
    private void mergeSelected() {
        List<File> files = new ArrayList<>();
        for (File file : chosen()) if (file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) files.add(file);
        if (files.size() < 2) {
            toast("Pick two or more PDFs to merge");
            return;
        }
        endSelect();
        work(MERGE, progress -> PdfKit.merge(files, progress));
    }

    /**
     * Confirms in a Card, then deletes each file, passes all of them to PdfKit.scan, leaves
     * selection mode and reloads.
     */
    private void deleteSelected() {
        List<File> files = chosen();
        if (files.isEmpty()) {
            toast("Pick some files first");
            return;
        }
        Card card = new Card(files.size() == 1 ? "Delete this file?" : "Delete these files?");
        card.note("They can't be brought back.");
        card.button("Cancel", false, null);
        card.button("Delete", true, () -> {
            for (File file : files) file.delete();
            PdfKit.scan(this, files.toArray(new File[0]));
            endSelect();
            reload();
        }).setBackground(round(0xFFE5484D, dp(22)));
        card.show();
    }

    // a dialog card, drawn in the overlay

    final class Card {
        /**
         * A modal card drawn in overlay: a heading, a body for notes, fields and options, and a
         * row of buttons. show adds it to cards, which blocks run and is what Back closes first.
         * With cancelable false, scrim taps and Back leave it open.
         */
        final LinearLayout box = new LinearLayout(PdfApp.this);
        final LinearLayout body;
        final LinearLayout buttons;
        FrameLayout scrim;
        boolean cancelable = true;

        Card(String heading) {
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(round(card, dp(30)));
            box.setElevation(dp(24));
            box.setPadding(dp(24), dp(22), dp(24), dp(16));
            TextView label = text(heading, 21, ink, true);
            label.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            box.addView(label);

            body = new LinearLayout(PdfApp.this);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(0, dp(12), 0, 0);
            box.addView(body);

            buttons = new LinearLayout(PdfApp.this);
            buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            buttons.setPadding(0, dp(16), 0, 0);
            box.addView(buttons);
        }

        void note(String value) {
            TextView line = text(value, 15, ink2, false);
            line.setLineSpacing(dp(2), 1);
            line.setPadding(0, 0, 0, dp(8));
            body.addView(line);
        }

        /**
         * Adds a single-line input to the body; password hides the typed characters. show focuses
         * the first field it finds.
         */
        EditText field(String value, boolean password) {
            EditText input = new EditText(PdfApp.this);
            input.setSingleLine(true);
            input.setText(value);
            input.setTextColor(ink);
            input.setHintTextColor(ink2);
            input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            input.setBackground(round(chip, dp(16)));
            input.setPadding(dp(16), dp(12), dp(16), dp(12));
            if (password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout.LayoutParams wide = new LinearLayout.LayoutParams(-1, -2);
            wide.topMargin = dp(8);
            body.addView(input, wide);
            return input;
        }

        /**
         * A tappable row with a title and a detail line. Unlike a button it does not dismiss the
         * card, so its action must do that, as compress's options do.
         */
        void option(String title, String detail, Runnable action) {
            LinearLayout row = new LinearLayout(PdfApp.this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(round(chip, dp(18)));
            row.setPadding(dp(18), dp(12), dp(18), dp(12));
            row.addView(text(title, 16, ink, true));
            TextView info = text(detail, 13.5f, ink2, false);
            info.setPadding(0, dp(2), 0, 0);
            row.addView(info);
            press(row);
            row.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                action.run();
            });
            LinearLayout.LayoutParams where = new LinearLayout.LayoutParams(-1, -2);
            where.topMargin = dp(8);
            body.addView(row, where);
        }

        /**
         * Primary buttons are filled accent with onAccent text; the others are accent text only. A
         * tap runs the action, then dismisses, and an action that throws Stay leaves the card
         * open. The view is returned so callers can restyle it or change its text.
         */
        TextView button(String label, boolean primary, Runnable action) {
            TextView view = text(label, 15, primary ? onAccent : accent, true);
            view.setGravity(Gravity.CENTER);
            view.setPadding(dp(20), 0, dp(20), 0);
            view.setMinWidth(dp(88));
            view.setBackground(primary ? round(accent, dp(22)) : null);
            press(view);
            view.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                if (action != null) {
                    try {
                        action.run();
                    } catch (Stay busy) {
                        return; // a validation is keeping us open
                    }
                }
                dismiss();
            });
            LinearLayout.LayoutParams where = new LinearLayout.LayoutParams(-2, dp(44));
            where.setMarginStart(dp(8));
            buttons.addView(view, where);
            return view;
        }

        /**
         * The card is centred at the screen width less 40 dp, at most 420 dp. The scrim fades from
         * clear to an alpha of 150 in dark or 90 in light, shifted into the top byte: 90 << 24 is
         * black at about 35% opacity.
         */
        void show() {
            scrim = new FrameLayout(PdfApp.this);
            scrim.setBackgroundColor(0);
            scrim.setOnClickListener(v -> {
                if (cancelable) dismiss();
            });
            // The box consumes its own taps, so they do not reach the scrim and close the card.
            box.setClickable(true);
            int marginless = Math.min(getResources().getDisplayMetrics().widthPixels - dp(40), dp(420));
            FrameLayout.LayoutParams where = new FrameLayout.LayoutParams(marginless, -2, Gravity.CENTER);
            scrim.addView(box, where);
            overlay.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

            ValueAnimator fade = ValueAnimator.ofInt(0, dark ? 150 : 90);
            fade.setDuration(220);
            FrameLayout shade = scrim; // dismiss clears scrim while the fade may still run
            fade.addUpdateListener(a -> shade.setBackgroundColor(((int) a.getAnimatedValue()) << 24));
            fade.start();

            // Registers the card for run's one-at-a-time rule and for Back.
            cards.add(this);
            SearchOverlay.bloomIn(box);

            // The first field gets focus and the keyboard.
            for (int i = 0; i < body.getChildCount(); i++) {
                // Only the first EditText gets focus, with the keyboard requested 160 ms later.
                if (body.getChildAt(i) instanceof EditText) {
                    View field = body.getChildAt(i);
                    field.requestFocus();
                    main.postDelayed(() -> {
                        try {
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                    .showSoftInput(field, 0);
                        } catch (Throwable thrown) {
                            // best effort
                        }
                    }, 160);
                    break;
                }
            }
        }

        /**
         * The scrim is cleared first, so a second call returns. The card leaves cards, the
         * keyboard is hidden, the scrim fades, and the overlay view is removed when bloomOut
         * finishes or after 420 ms.
         */
        void dismiss() {
            FrameLayout shadow = scrim;
            if (shadow == null) return;
            scrim = null;
            cards.remove(this);
            try {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(box.getWindowToken(), 0);
            } catch (Throwable thrown) {
                // best effort
            }
            shadow.setClickable(false);
            shadow.animate().alpha(0).setDuration(200).start();
            SearchOverlay.bloomOut(box, () -> overlay.removeView(shadow));
            shadow.postDelayed(() -> overlay.removeView(shadow), 420);
        }
    }

    /** Lets a Card's action send you back to type again. */
    static final class Stay extends RuntimeException {
    }

    // work and its card

    interface Job {
        /**
         * One tool operation, run on the worker thread. It returns the produced file or folder, or
         * null, and may report steps through progress.
         */
        File run(PdfKit.Progress progress) throws Exception;
    }

    /**
     * Shows a non-cancelable progress card and runs the job on bgHandler; then, on main, it closes
     * the card, shows done and reloads. The worker runs its tasks in order, so jobs never overlap
     * with each other or with listings.
     */
    void work(Tool tool, Job job) {
        Card card = new Card(tool.name);
        card.cancelable = false;
        ProgressBar determinate = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        determinate.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
        determinate.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(chip));
        // The bar stays indeterminate until the job's first progress report.
        determinate.setIndeterminate(true);
        card.body.addView(determinate, new LinearLayout.LayoutParams(-1, dp(8)));
        TextView line = text("Working…", 14, ink2, false);
        line.setPadding(0, dp(10), 0, dp(4));
        card.body.addView(line);
        card.show();

        bgHandler.post(() -> {
            File result = null;
            Throwable failure = null;
            try {
                // Each report posts to main, switches to a determinate bar and shows the step,
                // such as "Working…  3 / 12".
                result = job.run((current, total) -> main.post(() -> {
                    determinate.setIndeterminate(false);
                    determinate.setMax(total);
                    determinate.setProgress(current);
                    line.setText(t("Working…") + "  " + current + " / " + total);
                }));
                // The result goes to PdfKit.scan: every file inside when it is a folder, otherwise
                // the file itself.
                if (result != null) {
                    if (result.isDirectory()) {
                        File[] produced = result.listFiles();
                        if (produced != null) PdfKit.scan(this, produced);
                    } else PdfKit.scan(this, result);
                }
            } catch (Throwable thrown) {
                // Any throwable, errors included, becomes the failure that done shows, and is
                // logged with the tool id.
                failure = thrown;
                android.util.Log.w("ZenleZa", "pdf: " + tool.id, thrown);
            }
            // Final copies for the main-thread lambda.
            File finished = result;
            Throwable error = failure;
            main.post(() -> {
                card.dismiss();
                done(tool, finished, error);
                reload();
            });
        });
    }

    /**
     * A failure or a null result shows one message: PdfKit.Wrong means a wrong password,
     * UnsupportedOperationException an older Android version, and anything else an unreadable
     * file. Success shows the tool badge, then either the folder path under Pictures/Pixel PDF or
     * the file's name and size.
     */
    private void done(Tool tool, File result, Throwable error) {
        if (error != null || result == null) {
            Card card = new Card("Couldn't finish");
            card.note(error instanceof PdfKit.Wrong ? "That password isn't right."
                    : error instanceof UnsupportedOperationException ? "This needs a newer Android version."
                    : "This file couldn't be read. It may be damaged or locked.");
            card.button("OK", true, null);
            card.show();
            return;
        }
        Card card = new Card("Done");
        ImageView image = new ImageView(this);
        image.setImageDrawable(art(tool));
        LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(dp(56), dp(56));
        iconSize.gravity = Gravity.CENTER_HORIZONTAL;
        iconSize.bottomMargin = dp(10);
        card.body.addView(image, 0, iconSize);
        pop(image);
        card.note(result.isDirectory()
                ? t("Saved to") + " Pictures/Pixel PDF/" + result.getName()
                : result.getName() + "  •  " + PdfKit.size(result.length()));
        // A folder offers Share of everything in it, sorted by path so the files go in name order;
        // an empty folder shares nothing. A single file offers Share and Open.
        if (result.isDirectory()) {
            card.button("Done", false, null);
            card.button("Share", true, () -> {
                // hand the whole set to the receiver, in name order
                File[] produced = result.listFiles();
                if (produced == null || produced.length == 0) return;
                java.util.Arrays.sort(produced);
                share(produced);
            });
        } else {
            card.button("Share", false, () -> share(result));
            card.button("Open", true, () -> open(result));
        }
        card.show();
    }

    // running tools

    void run(Tool tool) {
        // MORE opens the tools page, and the three camera tools launch SearchScan. Every other
        // tool records pending and opens a picker or the chooser card. While any card is open,
        // nothing starts.
        if (!cards.isEmpty()) return; // one question at a time
        if (tool == MORE) {
            openTools();
            return;
        }
        // the camera is ours
        if (tool == SCAN || tool == IMG2PDF || tool == IDCARD) {
            // SearchScan gets from_app, plus mode "gallery" for IMG2PDF or "id" for IDCARD; SCAN
            // sends no mode.
            Intent camera = new Intent(this, SearchScan.class).putExtra("from_app", true);
            if (tool == IMG2PDF) camera.putExtra("mode", "gallery");
            if (tool == IDCARD) camera.putExtra("mode", "id");
            startActivity(camera);
            return;
        }

        // pending tells chooser and onActivityResult which tool the picked file is for; the next
        // run overwrites it.
        pending = tool;

        if (tool == IMPORT_PDF) {
            pick("application/pdf", true, IMPORT);
            return;
        }
        if (tool == MERGE) {
            chooser(true);
            return;
        }
        if (tool == DOCX2PDF) {
            pick("application/vnd.openxmlformats-officedocument.wordprocessingml.document", false, PICK_DOCX);
            return;
        }
        if (tool == PPT2PDF) {
            pick("application/vnd.openxmlformats-officedocument.presentationml.presentation", false, PICK_PPTX);
            return;
        }

        // Every remaining tool takes one PDF through the chooser.
        chooser(false);
    }

    private Tool pending;

    /**
     * The system document picker for one MIME type, optionally multi-select; the request code
     * comes back to onActivityResult.
     */
    private void pick(String type, boolean many, int request) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(type);
            if (many) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(intent, request);
        } catch (Throwable thrown) {
            toast("Couldn't open it");
        }
    }

    /** A picker drawn from what we can already see, with "Browse" for the rest. */
    private void chooser(boolean merge) {
        // Reads pending, which run set just before calling this.
        Tool tool = pending;
        Card card = new Card(merge ? "Choose PDFs to merge" : "Choose a PDF");
        card.note(tool.name);

        ArrayList<File> chosen = new ArrayList<>();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        scroll.setVerticalScrollBarEnabled(false);
        // The list scrolls within the smaller of 330 dp and half the screen height.
        card.body.addView(scroll, new LinearLayout.LayoutParams(-1,
                Math.min(dp(330), getResources().getDisplayMetrics().heightPixels / 2)));

        // the shortlist: library first, then whatever the device answered
        ArrayList<Item> shortlist = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Library items pass through filtered, so they follow the current query and sort; device
        // items follow in their stored order. A path already seen is skipped, so a library PDF
        // that the media store also lists appears once.
        for (Item item : filtered(library)) if (item.pdf && seen.add(item.file.getPath())) shortlist.add(item);
        for (Item item : device) if (item.pdf && seen.add(item.file.getPath())) shortlist.add(item);

        // A one-slot array, so row listeners made before the button exists can reach the merge
        // button afterwards.
        TextView[] active = new TextView[1]; // the merge button, updated from the rows

        for (Item item : shortlist) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(6), dp(8), dp(6), dp(8));
            row.setBackground(round(0, dp(16)));

            ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setBackground(round(chip, dp(10)));
            thumb.setClipToOutline(true);
            row.addView(thumb, new LinearLayout.LayoutParams(dp(44), dp(52)));
            thumb(item, thumb, null);

            TextView label = text(item.name, 15, ink, false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            label.setPadding(dp(14), 0, dp(8), 0);
            row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));

            TextView number = text("", 13, onAccent, true);
            number.setGravity(Gravity.CENTER);
            number.setVisibility(View.GONE);
            number.setBackground(circle(accent));
            row.addView(number, new LinearLayout.LayoutParams(dp(26), dp(26)));

            row.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                if (!merge) {
                    card.dismiss();
                    // In single-pick mode the card closes and the file goes straight to onPdf.
                    onPdf(tool, item.file);
                    return;
                }
                // In merge mode the file is toggled in chosen, which keeps the pick order.
                if (chosen.remove(item.file)) {
                    number.setVisibility(View.GONE);
                    row.setBackground(round(0, dp(16)));
                } else {
                    chosen.add(item.file);
                    number.setVisibility(View.VISIBLE);
                    pop(number);
                    row.setBackground(round(blend(this.card, accent, 0.14f), dp(16)));
                }
                // keep the running numbers honest
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Renumbers every picked row from its place in chosen: pick A, B and C, then
                    // drop A, and B shows 1 and C shows 2. Child 2 of each row is the number
                    // badge; unpicked rows keep their old text, but it stays hidden.
                    View child = list.getChildAt(i);
                    int at = chosen.indexOf(child.getTag());
                    TextView badge = (TextView) ((LinearLayout) child).getChildAt(2);
                    if (at >= 0) badge.setText(String.valueOf(at + 1));
                }
                // The label reads, for example, "Merge PDF (3)" once two or more are picked.
                if (active[0] != null)
                    active[0].setText(chosen.size() >= 2 ? t("Merge PDF") + " (" + chosen.size() + ")" : t("Merge PDF"));
            });
            row.setTag(item.file);
            list.addView(row);
        }

        if (shortlist.isEmpty()) {
            TextView hint = text("No PDFs yet.", 15, ink2, false);
            hint.setPadding(dp(6), dp(10), 0, dp(10));
            list.addView(hint);
        }

        // Fewer than two picks shows a toast and throws Stay, so the card stays open. Otherwise
        // the list is copied before work, so later taps cannot change it.
        if (merge) active[0] = card.button("Merge PDF", true, () -> {
            if (chosen.size() < 2) {
                toast("Pick two or more PDFs to merge");
                throw new Stay();
            }
            ArrayList<File> flat = new ArrayList<>(chosen);
            work(MERGE, progress -> PdfKit.merge(flat, progress));
        });
        // Browse opens the system picker, multi-select for merge, and this card then closes.
        card.button("Browse", false, () -> pick("application/pdf", merge, merge ? PICK_PDFS : PICK_PDF));
        card.show();
    }

    /** Hands a picked PDF to the tool waiting for it. */
    private void onPdf(Tool tool, File file) {
        // Dispatches by tool identity; a tool not listed here does nothing.
        if (tool == COMPRESS) compress(file);
        else if (tool == PDF2JPG) work(PDF2JPG, progress -> PdfKit.toJpg(file, progress));
        else if (tool == PDF2WORD) work(PDF2WORD, progress -> PdfKit.toDocx(file, progress));
        else if (tool == PDF2PPT) work(PDF2PPT, progress -> PdfKit.toPptx(file, progress));
        else if (tool == PRINT) PdfKit.print(this, file);
        else if (tool == DOODLE || tool == ADDTEXT || tool == SIGN) edit(file, tool);
        else if (tool == LOCK) lock(file);
        else if (tool == UNLOCK) unlock(file);
    }

    /**
     * The three options map to levels 0, 1 and 2 for PdfKit.compress. Each option closes the card
     * itself, since options do not.
     */
    private void compress(File file) {
        Card card = new Card("Compress");
        card.note(file.getName() + "  •  " + PdfKit.size(file.length()));
        String[] names = {"Light", "Medium", "Strong"};
        String[] blurb = {"Best quality", "Good balance", "Smallest file"};
        for (int i = 0; i < 3; i++) {
            int level = i;
            card.option(names[i], blurb[i], () -> {
                card.dismiss();
                work(COMPRESS, progress -> PdfKit.compress(file, level, progress));
            });
        }
        card.button("Cancel", false, null);
        card.show();
    }

    /**
     * Both fields must hold the same non-empty password; otherwise a toast and Stay keep the card
     * open for another try.
     */
    private void lock(File file) {
        Card card = new Card("Lock PDF");
        card.note("Anyone opening it will need this password.");
        EditText one = card.field("", true);
        EditText two = card.field("", true);
        one.setHint(I18n.cs("Password"));
        two.setHint(I18n.cs("Repeat password"));
        card.button("Cancel", false, null);
        card.button("Lock", true, () -> {
            String password = one.getText().toString();
            if (password.length() < 1) {
                toast("Type a password");
                throw new Stay();
            }
            if (!password.equals(two.getText().toString())) {
                toast("The passwords don't match");
                throw new Stay();
            }
            work(LOCK, progress -> PdfKit.lock(file, password, progress));
        });
        card.show();
    }

    private void unlock(File file) {
        // PdfKit.passwords gates unlocking; when it is false, the card is never shown.
        if (!PdfKit.passwords()) {
            toast("Unlocking needs a newer Android version");
            return;
        }
        Card card = new Card("Unlock PDF");
        card.note(file.getName());
        EditText field = card.field("", true);
        field.setHint(I18n.cs("Password"));
        card.button("Cancel", false, null);
        // The password is read when Unlock is tapped; a wrong one comes back through work as
        // PdfKit.Wrong.
        card.button("Unlock", true, () -> work(UNLOCK, progress -> PdfKit.unlock(file, field.getText().toString(), progress)));
        card.show();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker or an empty result does nothing.
        if (result != RESULT_OK || data == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // Multi-select results arrive as ClipData; a single pick may arrive only as getData.
        android.content.ClipData many = data.getClipData();
        if (many != null) {
            for (int i = 0; i < many.getItemCount(); i++) uris.add(many.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) return;

        // The tool waiting for this result, captured for the lambdas below.
        Tool tool = pending;
        // import copies every pick into the library
        if (request == IMPORT) {
            // Import copies each pick into PdfKit.library under a .pdf name, reports one step per
            // file, and returns the last copy, which done then names.
            work(IMPORT_PDF, progress -> {
                File last = null;
                int copied = 0;
                for (Uri uri : uris) {
                    last = bring(uri, PdfKit.library(), ".pdf");
                    progress.step(++copied, uris.size());
                }
                return last;
            });
            return;
        }

        // documents and slides are copied in, converted, and the copy removed
        if (request == PICK_DOCX || request == PICK_PPTX) {
            // Only the first pick is used. The copy goes to the cache folder pdf-in and is deleted
            // in finally, whether the conversion returns or throws.
            boolean docx = request == PICK_DOCX;
            work(docx ? DOCX2PDF : PPT2PDF, progress -> {
                File copy = bring(uris.get(0), new File(getCacheDir(), "pdf-in"), docx ? ".docx" : ".pptx");
                String base = PdfKit.base(copy);
                try {
                    return docx ? PdfKit.docx(copy, base) : PdfKit.pptx(copy, base);
                } finally {
                    copy.delete();
                }
            });
            return;
        }

        // Other picks are resolved to local files on the worker, and picks that fail are skipped.
        // PICK_PDFS needs at least two files to merge; otherwise the first file goes to the
        // pending tool.
        bgHandler.post(() -> {
            ArrayList<File> files = new ArrayList<>();
            for (Uri uri : uris) {
                try {
                    File file = local(uri);
                    if (file != null) files.add(file);
                } catch (Throwable ignored) {
                    // a picker with no bytes behind the rows it hands back
                }
            }
            main.post(() -> {
                if (files.isEmpty()) {
                    toast("Couldn't open it");
                    return;
                }
                if (request == PICK_PDFS) {
                    if (files.size() < 2) {
                        toast("Pick two or more PDFs to merge");
                        return;
                    }
                    work(MERGE, progress -> PdfKit.merge(files, progress));
                    return;
                }
                if (tool == null) return;
                onPdf(tool, files.get(0));
            });
        });
    }

    /**
     * Uses the provider's display name when it has one. Otherwise it takes the last path segment
     * after any slash, so a segment "primary:Docs/a.pdf" gives "a.pdf"; with no segment at all,
     * the name is "File".
     */
    private String nameOf(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        } catch (Throwable ignored) {
            // the bytes are what we have, not the label
        } finally {
            if (cursor != null) cursor.close();
        }
        String slug = uri.getLastPathSegment();
        return slug == null ? "File" : slug.substring(slug.lastIndexOf('/') + 1);
    }

    /**
     * Copies a URI's bytes into folder under a cleaned, unused name. For "Report.PDF" with ".pdf",
     * the extension is stripped case-insensitively and the target becomes PdfKit.unique(folder,
     * clean("Report"), ".pdf"). A provider that returns no stream makes this throw.
     */
    private File bring(Uri uri, File folder, String extension) throws Exception {
        String raw = nameOf(uri);
        if (raw.toLowerCase(Locale.ROOT).endsWith(extension))
            raw = raw.substring(0, raw.length() - extension.length());
        File target = PdfKit.unique(folder, PdfKit.clean(raw), extension);
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("no stream");
        PdfKit.copy(in, target);
        return target;
    }

    /** The file itself where the picker will hand it over, a copy where it will not. */
    private File local(Uri uri) throws Exception {
        // a path the app may already open, never copied at all
        try {
            // Document ids of the form primary:relative/path map onto external storage (8
            // characters stripped), and raw:/absolute/path onto that path (4 stripped). Either is
            // used only when it is a readable file. Anything else, or an error reading the id,
            // falls through to a copy in pdf-in.
            String id = android.provider.DocumentsContract.getDocumentId(uri);
            if (id != null && id.startsWith("primary:")) {
                File here = new File(Environment.getExternalStorageDirectory(), id.substring(8));
                if (here.isFile() && here.canRead()) return here;
            }
            if (id != null && id.startsWith("raw:")) {
                File here = new File(id.substring(4));
                if (here.isFile() && here.canRead()) return here;
            }
        } catch (Throwable ignored) {
            // fall through to the stream
        }
        return bring(uri, new File(getCacheDir(), "pdf-in"), ".pdf");
    }

    // the tools page

    private FrameLayout toolsPage;

    /**
     * Builds the full-screen tools page; a second call while it is open does nothing. It sits just
     * below overlay, so cards and menus still appear over it, and a non-null toolsPage stops the
     * sheet's swipe.
     */
    private void openTools() {
        if (toolsPage != null) return;
        FrameLayout page = new FrameLayout(this);
        page.setBackgroundColor(bgc);
        page.setClickable(true);
        page.setElevation(dp(24));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        // The top padding equals the crown's height (insetTop + 72 dp), so the first section
        // starts clear of the pinned header.
        body.setPadding(dp(16), insetTop + dp(72), dp(16), insetBottom + dp(32));

        // a header pinned over the scrolling tools
        LinearLayout crown = new LinearLayout(this);
        crown.setGravity(Gravity.CENTER_VERTICAL);
        crown.setBackgroundColor(bgc);
        crown.setPadding(dp(16), insetTop + dp(8), dp(16), 0);
        crown.setElevation(dp(2));
        ImageView backBtn = glyph("back", ink, dp(11));
        backBtn.setContentDescription(I18n.cs("Back"));
        press(backBtn);
        backBtn.setOnClickListener(v -> closeTools());
        crown.addView(backBtn, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView heading = text("All tools", 26, ink, true);
        heading.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        heading.setPadding(dp(8), 0, 0, 0);
        crown.addView(heading);

        String[] sections = {"Convert", "Popular", "Edit"};
        Tool[][] groups = {
                {IMG2PDF, DOCX2PDF, PPT2PDF, PDF2JPG, PDF2WORD, PDF2PPT},
                {SCAN, IDCARD, IMPORT_PDF, PRINT},
                {MERGE, COMPRESS, DOODLE, ADDTEXT, SIGN, LOCK, UNLOCK}
        };
        int turn = 0;
        // Three sections, three tiles per row. turn counts across sections, so the pop wave
        // continues down the page 22 ms apart.
        for (int s = 0; s < 3; s++) {
            TextView label = text(sections[s], 21, ink, true);
            label.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            label.setPadding(dp(8), dp(s == 0 ? 6 : 26), 0, dp(12));
            body.addView(label);

            LinearLayout rowLayout = null;
            for (int i = 0; i < groups[s].length; i++) {
                if (i % 3 == 0) {
                    rowLayout = new LinearLayout(this);
                    body.addView(rowLayout);
                }
                Tool tool = groups[s][i];
                LinearLayout cell = new LinearLayout(this);
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setBackground(round(card, dp(24)));
                cell.setPadding(dp(6), dp(20), dp(6), dp(18));
                ImageView picture = new ImageView(this);
                picture.setImageDrawable(art(tool));
                cell.addView(picture, new LinearLayout.LayoutParams(dp(44), dp(44)));
                TextView name = text(tool.name, 14.5f, ink, true);
                name.setGravity(Gravity.CENTER);
                name.setPadding(0, dp(12), 0, 0);
                name.setMaxLines(2);
                cell.addView(name, new LinearLayout.LayoutParams(-1, -2));
                press(cell);
                cell.setOnClickListener(v -> {
                    v.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    run(tool);
                });
                LinearLayout.LayoutParams where = new LinearLayout.LayoutParams(0, -2, 1);
                where.setMargins(dp(5), dp(5), dp(5), dp(5));
                rowLayout.addView(cell, where);

                // a wave of soft pops from the top of the page down
                cell.setAlpha(0);
                cell.setScaleX(0.86f);
                cell.setScaleY(0.86f);
                cell.animate().alpha(1).scaleX(1).scaleY(1).setStartDelay(60 + turn * 22L)
                        .setDuration(460).setInterpolator(new SearchOverlay.Spring(0.6f)).start();
                turn++;
            }
            // balance a short final row
            int missing = (3 - groups[s].length % 3) % 3;
            for (int i = 0; i < missing; i++) {
                LinearLayout.LayoutParams where = new LinearLayout.LayoutParams(0, 1, 1);
                where.setMargins(dp(5), 0, dp(5), 0);
                rowLayout.addView(new View(this), where);
            }
        }

        scroll.addView(body);
        page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        page.addView(crown, new FrameLayout.LayoutParams(-1, insetTop + dp(72), Gravity.TOP));
        // The crown gains a 4 dp shadow once the content has scrolled more than 2 pixels.
        scroll.setOnScrollChangeListener((v, x, y, ox, oy) -> crown.setElevation(y > 2 ? dp(4) : 0));
        crown.setElevation(0);

        // Inserted at overlay's index, which places it just under overlay.
        root.addView(page, root.indexOfChild(overlay), new FrameLayout.LayoutParams(-1, -1));
        toolsPage = page;
        // Grow from near the More tile
        page.setPivotX(getResources().getDisplayMetrics().widthPixels * 0.85f);
        page.setPivotY(dp(330));
        SearchOverlay.bloomIn(page);
    }

    private void closeTools() {
        FrameLayout page = toolsPage;
        if (page == null) return;
        // toolsPage is cleared at once, so Back and the sheet treat the page as gone while it
        // fades out.
        toolsPage = null;
        page.animate().alpha(0).scaleX(0.94f).scaleY(0.94f).setDuration(180)
                .withEndAction(() -> root.removeView(page)).start();
    }

    @Override
    public void onBackPressed() {
        // Back unwinds in order: the top card (a non-cancelable one swallows Back), an open menu,
        // the tools page, selection, search, then Files back to Home. Only after all of these does
        // the default handling run.
        if (topCard()) return;
        if (openMenu != null) {
            openMenu.dismiss();
            return;
        }
        if (toolsPage != null) {
            closeTools();
            return;
        }
        if (selecting) {
            endSelect();
            return;
        }
        if (searching) {
            closeSearch();
            return;
        }
        if (tab == 1) {
            show(0);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Looks only at the newest card.
     */
    private boolean topCard() {
        if (cards.isEmpty()) return false;
        Card card = cards.get(cards.size() - 1);
        if (card.cancelable) card.dismiss();
        return true;
    }

    /**
     * Open cards, oldest first; added in Card.show and removed in Card.dismiss.
     */
    final ArrayList<Card> cards = new ArrayList<>();

    // reading the device

    void reload() {
        // Lists the library folder on the worker. Back on main, it marks new paths as fresh,
        // carries known page counts over, swaps library's contents and updates the count and
        // hints; it re-filters and saves the index only when something changed. firstLoad goes
        // false here, so onResume reloads from then on.
        firstLoad = false;
        bgHandler.post(() -> {
            // whether we can read shared storage
            boolean granted = PdfKit.canFiles();
            ArrayList<Item> gathered = new ArrayList<>();

            File[] ours = PdfKit.library().listFiles();
            if (ours != null) {
                for (File file : ours) {
                    if (!file.isFile()) continue;
                    String lower = file.getName().toLowerCase(Locale.ROOT);
                    // Home keeps PDFs along with the .docx and .pptx files the converters take in.
                    if (lower.endsWith(".pdf") || lower.endsWith(".docx") || lower.endsWith(".pptx"))
                        gathered.add(item(file));
                }
            }

            main.post(() -> {
                // what we hadn't heard of until just now has arrived
                Set<String> known = new HashSet<>();
                for (Item item : library) known.add(item.file.getPath());
                // Nothing is flagged fresh while library is empty, so a first listing does not pop
                // every row.
                if (!known.isEmpty())
                    for (Item item : gathered) if (!known.contains(item.file.getPath())) fresh.add(item.file.getPath());
                boolean changed = !same(library, gathered);
                // keep runs while library still holds the old items, since it copies pages and
                // locked from them.
                keep(library, gathered);
                library.clear();
                library.addAll(gathered);
                homeCount.setText("(" + gathered.size() + ")");
                // The empty message needs access, and the access hint shows exactly when access is
                // missing, so the two never show together.
                emptyHome.setVisibility(gathered.isEmpty() && granted ? View.VISIBLE : View.GONE);
                filesHint.setVisibility(granted ? View.GONE : View.VISIBLE);
                if (changed) {
                    filter(); // a file taken from us must not linger on screen
                    saveIndex();
                }
                // the Files list follows once it has been opened
                if (tab == 1 || !device.isEmpty()) loadDevice();
            });
        });
    }

    /**
     * Builds an Item from the file on disk, with pages left at -1. A .pdf name loses its extension
     * only when something comes before it: "a.pdf" shows "a", while ".pdf" stays as it is.
     */
    private static Item item(File file) {
        Item item = new Item();
        item.file = file;
        item.name = file.getName();
        item.time = file.lastModified();
        item.size = file.length();
        item.pdf = item.name.toLowerCase(Locale.ROOT).endsWith(".pdf");
        if (item.pdf && item.name.length() > 4) item.name = item.name.substring(0, item.name.length() - 4);
        return item;
    }

    /**
     * Queries the media store for files whose MIME type is PDF or whose path ends in .pdf, newest
     * first. It keeps only existing files outside Android/data, each path once, then appends
     * library PDFs the store has not listed. The main-thread part works like reload's: keep, swap,
     * count, then filter and saveIndex only on change.
     */
    private void loadDevice() {
        bgHandler.post(() -> {
            ArrayList<Item> gathered = new ArrayList<>();
            Set<String> seen = new HashSet<>();

            // every PDF the media store knows of
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(
                        Uri.parse("content://media/external/file"),
                        new String[]{MediaStore.Files.FileColumns.DATA},
                        "mime_type=? OR _data LIKE ?",
                        new String[]{"application/pdf", "%.pdf"},
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path == null || !seen.add(path)) continue;
                    File file = new File(path);
                    if (!file.isFile()) continue;
                    if (path.contains("/Android/data/")) continue; // private files, not ours to show
                    gathered.add(item(file));
                }
            } catch (Throwable thrown) {
                // A failed query is logged, and the library PDFs are still listed.
                android.util.Log.w("ZenleZa", "pdf: files", thrown);
            } finally {
                if (cursor != null) cursor.close();
            }

            // our own folder, in case the media store has not caught up
            File[] ours = PdfKit.library().listFiles();
            if (ours != null) {
                for (File file : ours) {
                    if (!file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) continue;
                    if (seen.add(file.getPath())) gathered.add(item(file));
                }
            }

            main.post(() -> {
                boolean changed = !same(device, gathered);
                keep(device, gathered);
                device.clear();
                device.addAll(gathered);
                filesCount.setText("(" + gathered.size() + ")");
                if (changed) {
                    filter();
                    saveIndex();
                }
            });
        });
    }

    /** The same files arrived again: nothing on screen needs to notice. */
    private static boolean same(List<Item> before, List<Item> after) {
        // Order matters: the same files in another order count as a change.
        if (before.size() != after.size()) return false;
        for (int i = 0; i < before.size(); i++) {
            Item a = before.get(i), b = after.get(i);
            if (a.time != b.time || a.size != b.size
                    || !a.file.getPath().equals(b.file.getPath())) return false;
        }
        return true;
    }

    /** Anything unchanged that we already know about carries its page count and lock flag onto the next list. */
    private static void keep(List<Item> known, List<Item> fresh) {
        // Matches by path; an item inherits only when its time and size are unchanged, so an
        // edited file is counted again.
        if (known.isEmpty()) return;
        HashMap<String, Item> prior = new HashMap<>();
        for (Item item : known) prior.put(item.file.getPath(), item);
        for (Item item : fresh) {
            Item before = prior.get(item.file.getPath());
            if (before != null && before.time == item.time && before.size == item.size) {
                item.pages = before.pages;
                item.locked = before.locked;
            }
        }
    }

    // the index file

    private final Runnable writeIndex = () -> {
        // Snapshots both lists on the main thread, where they change, then writes on the worker.
        // Each line holds a list letter, path, time, size, pages and lock flag, separated by tabs,
        // for example L, /x/a.pdf, 123, 2048, 3, 0.
        final ArrayList<Item> libraryCopy = new ArrayList<>(library);
        final ArrayList<Item> deviceCopy = new ArrayList<>(device);
        bgHandler.post(() -> {
            java.io.BufferedWriter out = null;
            File tmp = null;
            try {
                // write to a temporary file, then rename it over the index
                tmp = new File(getFilesDir(), "pdf-index.tmp");
                out = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                        new java.io.FileOutputStream(tmp), "UTF-8"));
                // Library lines come first, marked L, then device lines, marked D.
                for (int list = 0; list < 2; list++)
                    for (Item item : (list == 0 ? libraryCopy : deviceCopy)) {
                        // a path with a tab or newline would break the format
                        String path = item.file.getPath();
                        if (path.indexOf('\t') >= 0 || path.indexOf('\n') >= 0) continue;
                        out.write((list == 0 ? "L" : "D") + "\t" + path + "\t" + item.time
                                + "\t" + item.size + "\t" + item.pages + "\t"
                                + (item.locked ? "1" : "0") + "\n");
                    }
                out.close();
                out = null;
                // The rename replaces the index only after the temporary file has been fully
                // written and closed.
                tmp.renameTo(indexFile());
            } catch (Throwable thrown) {
                // the index is only a cache
            } finally {
                if (out != null) try {
                    out.close();
                } catch (Throwable thrown) {
                    // nothing to do
                }
            }
        });
    };

    private File indexFile() {
        return new File(getFilesDir(), "pdf-index");
    }

    /** The last look: what the lists held when the app last looked. */
    private void readIndex() {
        // Fills library and device from the index before any listing has run. Fields are split
        // with limit -1, so empty trailing fields are kept, and lines with fewer than six are
        // skipped. A malformed number anywhere empties both lists and leaves them to the live
        // listing.
        java.io.BufferedReader in = null;
        try {
            File file = indexFile();
            if (!file.isFile()) return;
            in = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] parts = line.split("\t", -1);
                if (parts.length < 6) continue;
                Item item = new Item();
                item.file = new File(parts[1]);
                item.name = item.file.getName();
                item.time = Long.parseLong(parts[2]);
                item.size = Long.parseLong(parts[3]);
                item.pages = Integer.parseInt(parts[4]);
                item.locked = "1".equals(parts[5]);
                item.pdf = item.name.toLowerCase(Locale.ROOT).endsWith(".pdf");
                // Names are rebuilt from the path with the same .pdf trimming as item.
                if (item.pdf && item.name.length() > 4) item.name = item.name.substring(0, item.name.length() - 4);
                ("L".equals(parts[0]) ? library : device).add(item);
            }
            homeCount.setText("(" + library.size() + ")");
            filesCount.setText("(" + device.size() + ")");
            // The counts and filter put the stored lists on screen before reload answers.
            filter();
        } catch (Throwable thrown) {
            // the answer, when it comes, is enough
            library.clear();
            device.clear();
        } finally {
            if (in != null) try {
                in.close();
            } catch (Throwable thrown) {
                // nothing to do
            }
        }
    }

    private void saveIndex() {
        // Removing first restarts the 1.5 s wait on each change, so the write happens 1.5 s after
        // the last one.
        main.removeCallbacks(writeIndex);
        main.postDelayed(writeIndex, 1500); // a burst of changes becomes one write
    }

    // thumbnails

    private File thumbFile(Item item) {
        // The name mixes the path hash, shifted into the upper 32 bits, with the modification time
        // and the size times 31, written in hex. Multiplication binds before the shift and the
        // shift before XOR. A changed file therefore gets a new name, and its old thumbnail is not
        // read back.
        File dir = new File(getCacheDir(), "pdf-thumbs");
        return new File(dir, Long.toHexString((long) item.file.getPath().hashCode() << 32
                ^ item.time ^ item.size * 31) + ".jpg");
    }

    /** Past 3000 cached thumbnails, keep only the newest 2000. */
    private void trimThumbs() {
        try {
            File dir = new File(getCacheDir(), "pdf-thumbs");
            File[] files = dir.listFiles();
            // Nothing happens below 3000 files. At 3500, the 1500 oldest by modification time are
            // deleted, leaving 2000.
            if (files == null || files.length < 3000) return;
            java.util.Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < files.length - 2000; i++) files[i].delete();
        } catch (Throwable thrown) {
            // housekeeping only
        }
    }

    /**
     * For each thumbnail key, the (ImageView, page chip) pairs waiting on one render; an entry
     * exists only while that render is queued.
     */
    private final HashMap<String, ArrayList<Object[]>> waiting = new HashMap<>();
    private final Set<String> blank = new HashSet<>(); // PDFs we have no chance of drawing

    /**
     * Shows a thumbnail for item in image, and fixes up pages once the count is known when pages
     * is non-null. The checks run in order: memory cache, placeholder art for .docx and .pptx,
     * lock art for a known locked PDF, known blanks, then a render shared by every view asking for
     * the same key.
     */
    private void thumb(Item item, ImageView image, TextView pages) {
        // The key changes with the modification time, so an edited file misses the cache. The tag
        // records which key the view is showing now, and a recycled row overwrites it.
        String key = item.file.getPath() + ":" + item.time;
        Bitmap had = cache.get(key);
        image.setTag(key);
        image.animate().cancel();
        image.setAlpha(1f); // a recycled row begins clean
        if (had != null) {
            image.setImageBitmap(had);
            return;
        }
        image.setImageDrawable(null);
        if (!item.pdf) {
            // A .docx shows the PDF2WORD badge and any other non-PDF the PDF2PPT badge, inset at
            // half size.
            Tool kind = item.file.getName().toLowerCase(Locale.ROOT).endsWith(".docx")
                    ? PDF2WORD : PDF2PPT;
            image.setImageDrawable(new InsetArt(art(kind)));
            return;
        }
        // Locked with a known count means an earlier pass found the file locked; pages >= 0
        // includes the 0 stored for locked files.
        if (item.locked && item.pages >= 0) {
            image.setImageDrawable(new InsetArt(art(LOCK)));
            return;
        }
        // known and marked blank: answer now, never queue it again
        if (blank.contains(key)) return;

        ArrayList<Object[]> already = waiting.get(key);
        // everyone showing this file shares the one answer
        if (already != null) {
            already.add(new Object[]{image, pages});
            return;
        }
        ArrayList<Object[]> onlookers = new ArrayList<>();
        onlookers.add(new Object[]{image, pages});
        waiting.put(key, onlookers);

        // On the render thread, the work is skipped when no waiting view still shows this key. A
        // saved JPEG is reused when present; otherwise the lock state and page count come from
        // PdfKit, and a 92 dp thumbnail is rendered and saved as JPEG at quality 88 for later
        // launches.
        thumbHandler.post(() -> {
            File saved = thumbFile(item);
            // the rows may have moved on to other files before we got here
            boolean wanted = false;
            try {
                for (Object[] onlooker : new ArrayList<>(onlookers)) {
                    if (key.equals(((ImageView) onlooker[0]).getTag())) {
                        wanted = true;
                        break;
                    }
                }
            } catch (Throwable thrown) {
                wanted = true;
            }
            // The waiting entry is removed on main, where waiting is used.
            if (!wanted) {
                main.post(() -> waiting.remove(key));
                return;
            }
            Bitmap made = null;

            // drawn before, and the file has not changed since: read it back
            if (saved.isFile()) {
                try {
                    made = BitmapFactory.decodeFile(saved.getPath());
                } catch (Throwable thrown) {
                    made = null;
                }
            }
            // A saved image stands in for the count only when the item already has one; otherwise
            // the lock state and count are read again. Locked files count as 0 pages and are not
            // rendered.
            boolean knownBefore = made != null && item.pages >= 0;
            boolean locked = knownBefore ? item.locked : PdfKit.locked(item.file);
            int pageCount = knownBefore ? item.pages : locked ? 0 : PdfKit.count(item.file);
            if (made == null && !locked) {
                made = PdfKit.thumb(item.file, dp(92));
                if (made != null) {
                    FileOutputStream stream = null;
                    try {
                        saved.getParentFile().mkdirs();
                        stream = new FileOutputStream(saved);
                        made.compress(Bitmap.CompressFormat.JPEG, 88, stream);
                    } catch (Throwable ignored) {
                        // drawn again next time
                    } finally {
                        if (stream != null) try {
                            stream.close();
                        } catch (Throwable ignored) {
                            // nothing to do
                        }
                    }
                }
            }
            Bitmap drawn = made;
            // Back on main, the count and lock are stored on the item, and the index is saved if
            // either changed. The bitmap is cached, or the key is marked blank when an unlocked
            // file gave no image. Only views whose tag still holds this key are updated.
            main.post(() -> {
                ArrayList<Object[]> waiters = waiting.remove(key);
                // remember the count, so the next launch shows it too
                boolean changed = item.pages != pageCount || item.locked != locked;
                item.locked = locked;
                item.pages = pageCount;
                if (changed) saveIndex();
                if (drawn != null) cache.put(key, drawn);
                else if (!locked) blank.add(key);
                if (waiters == null) return;
                for (Object[] waiter : waiters) {
                    ImageView view = (ImageView) waiter[0];
                    if (!key.equals(view.getTag())) continue;
                    if (drawn != null) {
                        view.setImageBitmap(drawn);
                        // fade the thumbnail in
                        view.setAlpha(0f);
                        view.animate().alpha(1f).setDuration(180).start();
                    } else if (locked) {
                        view.setImageDrawable(new InsetArt(art(LOCK)));
                    }
                    // Chips are repainted too, so the count or lock appears without a rebind.
                    if (waiter[1] != null) paintPages(item, (TextView) waiter[1]);
                }
            });
        });
    }

    /** What the number chip says, given what we know. */
    private void paintPages(Item item, TextView chip) {
        // .docx and .pptx files show DOCX or PPTX, a locked PDF shows a lock, and a PDF with a
        // known positive count shows that number. An unknown count (-1) or zero hides the chip.
        if (!item.pdf) {
            chip.setText(item.file.getName().toLowerCase(Locale.ROOT).endsWith(".docx") ? "DOCX" : "PPTX");
            chip.setVisibility(View.VISIBLE);
        } else if (item.locked) {
            chip.setText("🔒");
            chip.setVisibility(View.VISIBLE);
        } else if (item.pages > 0) {
            chip.setText(String.valueOf(item.pages));
            chip.setVisibility(View.VISIBLE);
        } else {
            chip.setVisibility(View.GONE);
        }
    }

    /** An empty ring over the thumbnail, for the files not yet picked. */
    private android.graphics.drawable.GradientDrawable ring() {
        // A filled circle with a 2 dp stroke, shown on unpicked rows.
        android.graphics.drawable.GradientDrawable ring = circle(0x66000000);
        ring.setStroke(dp(2), 0xFFFFFFFF);
        return ring;
    }

    /** Draws a drawable centred, at half the shorter side of the bounds. */
    final class InsetArt extends Drawable {
        final Drawable art;
        InsetArt(Drawable art) {
            this.art = art;
        }
        @Override
        public void draw(android.graphics.Canvas canvas) {
            Rect bounds = getBounds();
            // side is half the shorter side: for 84 by 84 bounds, side is 42, so the art spans the
            // centre plus or minus 21.
            int side = Math.min(bounds.width(), bounds.height()) / 2;
            art.setBounds(bounds.centerX() - side / 2, bounds.centerY() - side / 2,
                    bounds.centerX() + side / 2, bounds.centerY() + side / 2);
            art.draw(canvas);
        }
        @Override
        public void setAlpha(int alpha) {
        }
        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {
        }
        @Override
        public int getOpacity() {
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    static int blend(int from, int to, float amount) {
        // Mixes each RGB channel linearly and forces full opacity, ignoring both alphas. A channel
        // of 200 blended 12% toward 100 gives 200 × 0.88 + 100 × 0.12 = 188.
        float r1 = (from >> 16) & 255, g1 = (from >> 8) & 255, b1 = from & 255;
        float r2 = (to >> 16) & 255, g2 = (to >> 8) & 255, b2 = to & 255;
        return 0xFF000000 | (Math.round(r1 * (1 - amount) + r2 * amount) << 16)
                | (Math.round(g1 * (1 - amount) + g2 * amount) << 8)
                | Math.round(b1 * (1 - amount) + b2 * amount);
    }
}

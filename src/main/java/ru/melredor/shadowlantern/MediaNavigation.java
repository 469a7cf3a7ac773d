/*
 * Routes the app between library screens and builds the shared top chrome those screens use. A
 * source for each content kind is read from the "lantern" preferences through initial, forced by
 * valid into one of four known values, and turned by intent into an Intent for a screen chosen by
 * kind and source. switchTo and home start the next screen and finish the current one. The shell
 * and libraryBody path sets the page title, builds a LibraryChrome and fills a horizontally
 * scrolling row with tabs, and each tab's click passes its command id to the change callback. tab,
 * conditions and FilterBinding find rows and views through tags such as "library:band",
 * "library:conditions" and "library:filters".
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class MediaNavigation {
    static final String FULL_CATALOGUE = "fullCatalogue";
    static final String WITH_SOUND = "filmWithSound";

    /**
     * The key depends on NetworkAccess.lan(), so the catalog switch is stored separately for the
     * two network cases.
     */
    static String catalogueSetting() {
        return NetworkAccess.lan() ? "homeCatalogEnabled" : "onlineCatalogEnabled";
    }
    static boolean online(Context context) {
        // An unset key for the current network counts as enabled.
        return context.getSharedPreferences("lantern", 0).getBoolean(catalogueSetting(), true);
    }
    /**
     * Any kind other than the three named, including "film" and null, gets the last title.
     */
    static String title(String kind) {
        if ("hands".equals(kind)) return "Тени руками";
        return "theatre".equals(kind) ? "Театр теней"
                : "slides".equals(kind) ? "Слайды" : "Диафильмы";
    }
    /**
     * Unknown sources and null get the catalog label, the same as "catalog" itself.
     */
    static String sourceName(String source) {
        return "usb".equals(source) ? "Флешка"
                : "device".equals(source) ? "На устройстве"
                : "favorites".equals(source) ? "Избранное" : "Каталог";
    }
    static String initial(Context context, String kind) {
        SharedPreferences prefs = context.getSharedPreferences("lantern", 0);
        // "libraryStart" either holds a fixed source or "last", which means the per-kind value
        // saved by remember, defaulting to "catalog".
        String start = prefs.getString("libraryStart", "last");
        if ("last".equals(start))
            start = prefs.getString("libraryLast:" + kind, "catalog");
        return valid(context, start);
    }
    /**
     * Always returns one of "catalog", "device", "usb" or "favorites". For example, "foo" becomes
     * "device", and "catalog" while online is false becomes "usb" only when libraryStart is
     * exactly "usb", otherwise "device".
     */
    static String valid(Context context, String source) {
        if (!"catalog".equals(source) && !"device".equals(source)
                && !"usb".equals(source) && !"favorites".equals(source))
            source = "device";
        if ("catalog".equals(source) && !online(context)) {
            return "usb".equals(context.getSharedPreferences("lantern", 0)
                    .getString("libraryStart", "")) ? "usb" : "device";
        }
        return source;
    }
    static void remember(Context context, String kind, String source) {
        // Uses the same "libraryLast:" + kind key that initial reads back.
        context.getSharedPreferences("lantern", 0).edit()
                .putString("libraryLast:" + kind, source).apply();
    }
    static Intent intent(Context context, String kind, String source) {
        // Validating first means an offline catalog request lands on a local screen. Hands and
        // theatre always get their own screens whatever the source; other kinds reach
        // CatalogActivity only for "catalog" and LocalLibraryActivity for the three local sources.
        source = valid(context, source);
        Class<?> screen = "hands".equals(kind) ? HandsLibraryActivity.class
                : "theatre".equals(kind) ? TheatreLibraryActivity.class
                : "catalog".equals(source) ? CatalogActivity.class
                : LocalLibraryActivity.class;
        return new Intent(context, screen)
                .putExtra("contentKind", kind)
                .putExtra("librarySource", source);
    }
    static Intent enter(Context context, String kind) {
        // For film and slides only, each entry resets the section to "kids" or "all_works"
        // according to kidsAtStart, so a section chosen earlier is not carried into a fresh entry.
        if ("film".equals(kind) || "slides".equals(kind)) {
            SharedPreferences preferences = CatalogScope.forKind(context, kind);
            LibrarySections.select(preferences, kind,
                    CatalogPreferences.kidsAtStart(preferences) ? "kids" : "all_works");
        }
        // The "initialEntry" extra marks an Intent built here, unlike the ones built by switchTo.
        return intent(context, kind, initial(context, kind)).putExtra("initialEntry", true);
    }
    static void switchTo(Activity host, String kind, String source) {
        host.startActivity(intent(host, kind, source));
        // Finishing the host means a source switch replaces the screen instead of stacking another
        // one on the back stack.
        host.finish();
    }
    static void home(Activity host, String origin) {
        Intent intent = new Intent(host, LanternActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A null or empty origin asks for the home screen itself; any other value is passed on as
        // "homeOrigin".
        if (origin == null || origin.isEmpty()) intent.putExtra("showHome", true);
        else intent.putExtra("homeOrigin", origin);
        host.startActivity(intent);
        host.finish();
    }
    static LinearLayout shell(TvActivity host, String kind, String source,
            Consumer<String> change) {
        // Same as the five-argument form with immediate set to false.
        return shell(host, kind, source, false, change);
    }
    static LinearLayout shell(TvActivity host, String kind, String source,
            boolean immediate, Consumer<String> change) {
        host.page(title(kind), "");
        return libraryBody(host, kind, source, immediate, change);
    }
    static LinearLayout libraryBody(TvActivity host, String kind, String source,
            boolean immediate, Consumer<String> change) {
        // Theatre always counts as immediate. The flags passed are the online state, whether the
        // kind is film, the immediate flag, and whether the kind is film or slides.
        TvInterfaceEngine.LibraryPlan plan = TvInterfaceEngine.libraryPlan(host, kind,
                online(host), "film".equals(kind),
                immediate || kind.equals("theatre"),
                kind.equals("film") || kind.equals("slides"));
        LibraryChrome chrome = new LibraryChrome(host, kind, source, plan, change);
        LinearLayout content = chrome.content();
        // content receives the toolbar row; the returned view is the inner row that takes the
        // tabs.
        LinearLayout toolbar = choiceToolbar(host, content, chrome);
        toolbar.setTag("library:choices");
        SharedPreferences preferences = CatalogScope.forKind(host, kind);
        // Theatre keeps its selected section under its own key; the other kinds read it through
        // LibrarySections.
        String selectedSection = kind.equals("theatre")
                ? preferences.getString("theatreSection", "all_works")
                : LibrarySections.current(preferences, kind);
        // Each command in the plan becomes one tab. COLLECTION tabs use the plan label when it is
        // non-empty and are selected when their id matches the current section. STATUS_FILTER
        // shows the sound toggle, lit from the WITH_SOUND preference. Any other role gets a plain,
        // unselected tab. Every tab reports its own id to change.
        for (TvInterfaceEngine.Command choice : plan.content) {
            TextView view;
            if (choice.role == TvInterfaceEngine.Role.COLLECTION)
                view = collectionTab(host, toolbar, choice.label.isEmpty() ? choice.id.equals("collections")
                                ? "Коллекции" : LibrarySections.label(choice.id) : choice.label,
                        choice.id.equals(selectedSection), () -> change.accept(choice.id));
            else if (choice.role == TvInterfaceEngine.Role.STATUS_FILTER)
                view = collectionTab(host, toolbar, "Со звуком",
                        preferences.getBoolean(WITH_SOUND, false), () -> change.accept(choice.id));
            else view = tab(host, toolbar, choice.id.equals("collections") ? "Коллекции" : "Рубрики",
                    false, () -> change.accept(choice.id));
            // Each tab carries its command id under the "library:choice:" prefix.
            view.setTag("library:choice:" + choice.id);
        }
        return content;
    }
    static LinearLayout choiceToolbar(TvActivity host, LinearLayout content,
                                      LibraryChrome chrome) {
        // Only handheld layouts put the source picker beside the choices; other devices get the
        // plain toolbar.
        if (!HandheldUi.enabled(host)) return toolbar(host, content);
        LinearLayout band = new LinearLayout(host) {
            // On narrow screens the source picker stacks above the choices.
            @Override protected void onMeasure(int width, int height) {
                int size = MeasureSpec.getSize(width);
                int narrow = host.dp(UiModel.device(host, "inline_source_min_width", 600));
                int orientation = size < narrow ? VERTICAL : HORIZONTAL;
                if (getOrientation() != orientation) setOrientation(orientation);
                // Child 1 is treated as the choices scroller. It fills the remaining width (width
                // 0, weight 1) when horizontal and the full width when stacked. Its params are
                // reassigned only when they differ, so repeated measure passes do not keep
                // resetting them.
                if (getChildCount() > 1) {
                    View choices = getChildAt(1);
                    LinearLayout.LayoutParams params =
                            (LinearLayout.LayoutParams) choices.getLayoutParams();
                    int choiceWidth = orientation == HORIZONTAL ? 0
                            : LayoutParams.MATCH_PARENT;
                    float weight = orientation == HORIZONTAL ? 1 : 0;
                    if (params.width != choiceWidth || params.weight != weight) {
                        params.width = choiceWidth;
                        params.weight = weight;
                        choices.setLayoutParams(params);
                    }
                }
                // The parent measure runs last so that it sees the orientation and params chosen
                // above.
                super.onMeasure(width, height);
            }
        };
        band.setGravity(Gravity.CENTER_VERTICAL);
        // The picker is added before the scroller, which is why the scroller is at index 1 in
        // onMeasure when the picker adds one view.
        chrome.sourcePicker(band);
        HorizontalScrollView scroller = new HorizontalScrollView(host);
        scroller.setFocusable(false);
        scroller.setHorizontalScrollBarEnabled(true);
        scroller.setScrollbarFadingEnabled(false);
        LinearLayout toolbar = new LinearLayout(host);
        toolbar.setTag("library:choices");
        toolbar.setPadding(0, host.dp(4), 0, host.dp(4));
        scroller.addView(toolbar);
        band.addView(scroller, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        content.addView(band, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // Returns the inner tab row, not the band that was added to content.
        return toolbar;
    }
    static void filters(TvActivity host, LinearLayout toolbar,
                        Runnable openFilters) {
        FilterBinding.addFilter(host, toolbar, openFilters);
    }
    /**
     * Extends tab with a 7 dp dot that is amber when selected and transparent otherwise, so the
     * text lines up in both states.
     */
    static TextView collectionTab(TvActivity host, LinearLayout toolbar, String text,
            boolean selected, Runnable open) {
        TextView view = tab(host, toolbar, text, selected, open);
        view.setTextSize(17);
        view.setCompoundDrawablePadding(host.dp(6));
        GradientDrawable marker = new GradientDrawable();
        marker.setShape(GradientDrawable.OVAL);
        marker.setColor(selected ? CinemaTheme.AMBER : Color.TRANSPARENT);
        marker.setBounds(0, 0, host.dp(7), host.dp(7));
        view.setCompoundDrawables(marker, null, null, null);
        // Focus changes rebuild the background while keeping the selected state fixed at creation.
        view.setOnFocusChangeListener((choice, focused) ->
                choiceStyle(host, view, selected, focused));
        choiceStyle(host, view, selected, false);
        // After layout, on handheld only, the selected tab is scrolled into view. Its left and
        // right edges are known only once layout has run, which is why this step is posted.
        if (selected && HandheldUi.enabled(host)) view.post(() -> {
            ViewParent parent = toolbar.getParent();
            if (parent instanceof HorizontalScrollView) ((HorizontalScrollView) parent)
                    .requestChildRectangleOnScreen(toolbar, new Rect(
                            view.getLeft(), 0, view.getRight(), view.getBottom()), true);
        });
        return view;
    }
    /**
     * Selected or focused gives the FOCUS fill and an amber stroke, and focus thickens the stroke
     * from 1 to 2 dp. The content description adds a localized "selected" suffix so the state is
     * also spoken.
     */
    private static void choiceStyle(TvActivity host, TextView view, boolean selected,
            boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(host.dp(9));
        shape.setColor(selected || focused ? CinemaTheme.FOCUS : CinemaTheme.SURFACE);
        shape.setStroke(host.dp(focused ? 2 : 1),
                selected || focused ? CinemaTheme.AMBER : CinemaTheme.LINE);
        view.setBackground(shape);
        view.setContentDescription(view.getText() + (selected
                ? " · " + UiTexts.text(host, "выбрано") : ""));
    }
    /**
     * On handheld the scroller is its own full-width row. Otherwise it sits in a band tagged
     * "library:band" so that conditions can add a second scroller to the same row.
     */
    static LinearLayout toolbar(TvActivity host, LinearLayout content) {
        HorizontalScrollView scroller = new HorizontalScrollView(host);
        scroller.setFocusable(false);
        scroller.setHorizontalScrollBarEnabled(HandheldUi.enabled(host));
        scroller.setScrollbarFadingEnabled(false);
        LinearLayout toolbar = new LinearLayout(host);
        toolbar.setTag("library:choices");
        toolbar.setPadding(host.dp(4), host.dp(HandheldUi.enabled(host) ? 6 : 3),
                host.dp(4), host.dp(HandheldUi.enabled(host) ? 4 : 1));
        scroller.addView(toolbar);
        if (HandheldUi.enabled(host)) {
            content.addView(scroller, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return toolbar;
        }
        LinearLayout band = new LinearLayout(host);
        band.setGravity(Gravity.CENTER_VERTICAL);
        band.setTag("library:band");
        band.addView(scroller, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        content.addView(band, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        return toolbar;
    }
    /**
     * Builds the row tagged "library:conditions", which tab spaces differently. It joins the
     * "library:band" row when inlineConditions allows and the band exists, and otherwise gets its
     * own full-width row. The handheld band has no tag, so the fallback is taken there.
     */
    static LinearLayout conditions(TvActivity host, LinearLayout content) {
        LinearLayout toolbar = new LinearLayout(host);
        toolbar.setTag("library:conditions");
        HorizontalScrollView scroller = new HorizontalScrollView(host) {
            @Override protected void onMeasure(int width, int height) {
                int original = MeasureSpec.getSize(width);
                // Caps the width at a third of libraryWidth in dp, with at least 1 dp. For
                // example, a libraryWidth of 900 gives at most dp(300), or less if the parent
                // offers less.
                width = MeasureSpec.makeMeasureSpec(
                        Math.min(original, host.dp(Math.max(1, host.libraryWidth() / 3))),
                        MeasureSpec.AT_MOST);
                super.onMeasure(width, height);
            }
        };
        scroller.setFocusable(false);
        scroller.setHorizontalScrollBarEnabled(false);
        scroller.addView(toolbar);
        LinearLayout band = TvInterfaceEngine.inlineConditions(host)
                ? (LinearLayout) content.findViewWithTag("library:band") : null;
        if (band != null) {
            band.addView(scroller, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
        } else {
            content.addView(scroller, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        return toolbar;
    }
    static TextView tab(TvActivity host, LinearLayout toolbar, String text,
            boolean selected, Runnable open) {
        TextView tab = host.button(text, open);
        tab.setTextSize(16);
        // Handheld tabs get taller touch padding, 10 dp against 7 dp.
        int vertical = HandheldUi.enabled(host) ? 10 : 7;
        tab.setPadding(host.dp(13), host.dp(vertical), host.dp(13), host.dp(vertical));
        tab.setSelected(selected);
        if (selected) tab.setTextColor(CinemaTheme.AMBER);
        // In condition rows only the gaps between tabs get margins: each new tab gives the
        // previous one an 8 dp right margin and takes 0 itself. For example, adding a third tab
        // sets the second to 8 dp and leaves the third at 0. Other rows give every tab 8 dp.
        boolean conditions = "library:conditions".equals(toolbar.getTag());
        if (conditions && toolbar.getChildCount() > 0) {
            View previous = toolbar.getChildAt(toolbar.getChildCount() - 1);
            LinearLayout.LayoutParams previousParams =
                    (LinearLayout.LayoutParams) previous.getLayoutParams();
            previousParams.rightMargin = host.dp(8);
            previous.setLayoutParams(previousParams);
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = conditions ? 0 : host.dp(8);
        toolbar.addView(tab, params);
        return tab;
    }
    /**
     * Looks for a "library:filters" view anywhere in the window and makes its click run
     * openFilters. If no such view exists, nothing is bound.
     */
    private static final class FilterBinding {
        static void addFilter(TvActivity host,
                LinearLayout toolbar, Runnable openFilters) {
            View view = host.getWindow().getDecorView()
                    .findViewWithTag("library:filters");
            if (view != null) view.setOnClickListener(v -> openFilters.run());
        }
    }
}

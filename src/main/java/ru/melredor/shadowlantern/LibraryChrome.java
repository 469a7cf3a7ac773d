/*
 * Builds the library screen's frame: a list of source locations taken from a LibraryPlan, a
 * content column, and header actions for search, filters and settings. On TV the list is either a
 * fixed column beside the content or, when the auto-hide preference is on, an overlay that
 * reveal() shows and close() hides. On handheld the list moves into a Dialog opened from a menu
 * button. The opened flag, the remembered origin view and tag, and the grid position are shared by
 * open, close, snapshot and restore so that focus goes back to where it came from. key() maps
 * D-pad events through region and leftEdge to TvInterfaceEngine.libraryTransition, and otherwise
 * hands them to TvFocusNavigator.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

final class LibraryChrome {
    /**
     * Boolean preference key in the "lantern" preferences; it is read once in the constructor and
     * again by applyPolicy.
     */
    static final String AUTO_HIDE = "libraryAutoHide";
    private final TvActivity host;
    private final String kind; private final String source; private final Consumer<String> select;
    private final boolean handheld; private final LinearLayout line, nav, content; private final View spacer; private final FrameLayout root;
    private final Map<String, View> destinations = new LinkedHashMap<>();
    /**
     * auto is the current auto-hide mode. It can flip after construction when applyPolicy sees a
     * changed preference.
     */
    private GridView grid; private final TextView menuButton; private boolean auto;
    private final TvFocusNavigator focusNavigation;
    /**
     * The origin is kept both as a view and as its string tag, so focusGrid can still find it by
     * tag if that view was replaced; position is the grid selection saved when the list opens.
     */
    private Dialog sourceDialog; private View returnFocus; private String returnTag = ""; private int position;
    private LinearLayout sourceActions;
    /**
     * True while the TV overlay is revealed or the handheld dialog is showing; snapshot and key
     * use it to treat the list as active even when focus is elsewhere.
     */
    private boolean opened;
    private final boolean hasLocations; private final boolean reserveLocations;

    LibraryChrome(TvActivity host, String kind, String source, TvInterfaceEngine.LibraryPlan plan, Consumer<String> select) {
        this.host = host; this.kind = kind; this.source = source; this.select = select;
        handheld = HandheldUi.enabled(host);
        // Null on handheld. key() returns before touching it there, and focusGrid checks for null
        // before its fallback.
        focusNavigation = handheld ? null : new TvFocusNavigator(host, host.libraryFocusMemory);
        // Handheld never auto-hides, whatever the preference says.
        auto = !handheld && host.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean(AUTO_HIDE, false);
        hasLocations = !plan.locations.isEmpty();
        reserveLocations = plan.reserveLocations;
        root = new FrameLayout(host); line = new LinearLayout(host);
        line.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(line, new FrameLayout.LayoutParams(-1, -1));
        nav = new LinearLayout(host); nav.setOrientation(LinearLayout.VERTICAL);
        nav.setPadding(0, host.dp(4), 0, 0); nav.setTag("library:sources");
        TextView sourceLabel = host.text("Библиотека", 14); sourceLabel.setTextColor(CinemaTheme.MUTED);
        sourceLabel.setPadding(host.dp(12), host.dp(4), 0, host.dp(12));
        if (handheld) nav.addView(sourceLabel);
        // Each location becomes a focusable row in nav before nav is placed in either layout.
        for (TvInterfaceEngine.Command command : plan.locations) add(command.id, command.label);
        if (!handheld) UiModel.trace(nav, UiModel.objects(UiModel.array(UiModel.surface(host, "library"), "sources")).get(0));
        content = new LinearLayout(host); content.setOrientation(LinearLayout.VERTICAL); content.setTag("library:content");
        spacer = new View(host);
        // The fixed column is used only when not auto-hiding. With reserveLocations but no
        // locations, the column stays INVISIBLE so it still takes its 192dp and the content width
        // matches screens that do have locations.
        if (!handheld && (hasLocations || reserveLocations) && !auto) {
            line.addView(nav, new LinearLayout.LayoutParams(host.dp(192), -1));
            line.addView(spacer, new LinearLayout.LayoutParams(host.dp(18), 1));
            if (!hasLocations) nav.setVisibility(View.INVISIBLE);
        }
        line.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
        // In auto mode nav floats over the root FrameLayout at 212dp on the left and stays GONE
        // until reveal().
        if (hasLocations && auto) {
            root.addView(nav, new FrameLayout.LayoutParams(host.dp(212), -1, Gravity.LEFT));
            nav.setVisibility(View.GONE);
        }
        menuButton = handheld
                ? host.button(UiTexts.text(host, MediaNavigation.sourceName(source)) + " ▾", this::open)
                : host.headerAction("Библиотека", this::open);
        menuButton.setTag("library:menu");
        // The button is visible only when locations exist and the list is otherwise hidden
        // (handheld or auto). A handheld screen with only reserved locations keeps the space
        // invisible. On TV without auto the column is always on screen, so the button is GONE.
        menuButton.setVisibility(hasLocations && (handheld || auto) ? View.VISIBLE
                : handheld && reserveLocations ? View.INVISIBLE : View.GONE);
        if (!handheld) host.leadingHeaderAction(menuButton);
        for (TvInterfaceEngine.Command command : plan.header) {
            // Only three kinds of header command are honoured: the SEARCH role, the id "filters"
            // and the SETTINGS role; any other command is skipped. An empty label falls back to
            // the built-in text.
            if (command.role == TvInterfaceEngine.Role.SEARCH) host.headerAction(command.label.isEmpty() ? "Поиск" : command.label, () -> select.accept("search")).setTag("library:search");
            else if (command.id.equals("filters")) host.headerAction(command.label.isEmpty() ? "Фильтры" : command.label, () -> select.accept("filters")).setTag("library:filters");
            else if (command.role == TvInterfaceEngine.Role.SETTINGS) host.headerAction(command.label.isEmpty() ? "Настройки" : command.label, () -> host.startActivity(new Intent(host, AppSettingsActivity.class).putExtra("contentKind", kind))).setTag("library:settings");
        }
        host.libraryRootAction(kind);
        if (!handheld) {
            // On TV the text label is replaced by an icon, so the content description carries the
            // accessible name.
            menuButton.setText(""); AppIcons.attach(menuButton, "sources"); menuButton.setTextSize(24);
            menuButton.setMinWidth(host.dp(48));
            menuButton.setContentDescription(UiTexts.text(host, TvInterfaceEngine.libraryNavigationLabel(host, "sources")));
        }
        host.fill(root); host.bindLibrary(this);
        // Re-reading the policy on attach picks up an auto-hide change made while away. Dismissing
        // on detach keeps the dialog from outliving its screen.
        // Regaining window focus, for example after returning from settings, also re-checks the
        // auto-hide preference.
        final ViewTreeObserver.OnWindowFocusChangeListener focusListener = hasFocus -> { if (hasFocus) applyPolicy(); };
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
                view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener); applyPolicy(); }
            public void onViewDetachedFromWindow(View view) { if (sourceDialog != null) sourceDialog.dismiss();
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener); }
        });
        // A root that fill() has already attached gets no attach call, so it is registered here.
        if (root.isAttachedToWindow()) root.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }

    /**
     * Returns null unless the list is open or focus is inside nav, so only an active list is
     * saved. A focused view whose tag is not a String is recorded with an empty tag.
     */
    State snapshot() {
        if (!opened && (host.getCurrentFocus() == null || !isInside(host.getCurrentFocus(), nav))) return null;
        Object tag = host.getCurrentFocus() == null ? null : host.getCurrentFocus().getTag();
        return new State(kind, source, tag instanceof String ? (String) tag : "", returnTag, position);
    }
    /**
     * Ignores a state from another kind or source, or a screen without locations. The work is
     * posted so it runs after the new layout is attached, and it is dropped if the root has
     * detached by then.
     */
    void restore(State state) {
        if (state == null || !kind.equals(state.kind) || !source.equals(state.source) || !hasLocations) return;
        if (handheld) { root.post(() -> { if (root.isAttachedToWindow()) open(); }); return; }
        root.post(() -> { if (root.isAttachedToWindow()) { position = state.position; returnTag = state.origin;
            returnFocus = host.getWindow().getDecorView().findViewWithTag(returnTag);
            // reveal() first focuses the current source's row; the saved focus tag then overrides
            // that when the row still exists.
            if (grid != null) grid.setSelection(position); reveal(); View focus = nav.findViewWithTag(state.focus);
            if (focus != null) focus.requestFocus(); } });
    }

    LinearLayout content() { return content; }
    /**
     * Handheld only: moves the menu button into the caller's panel. The TV button already sits in
     * the header.
     */
    void sourcePicker(LinearLayout panel) {
        if (!handheld) return;
        menuButton.setTextSize(16); menuButton.setSingleLine(true);
        menuButton.setMinHeight(host.dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = host.dp(14); panel.addView(menuButton, params);
    }
    /**
     * The first call adds a divider and an actions container below the location rows, and later
     * calls append to it. The tag includes the label, so two commands with the same label share a
     * tag. On handheld the dialog is closed before the action runs.
     */
    TextView sourceCommand(String label, Runnable action) {
        if (sourceActions == null) {
            View divider = new View(host); divider.setBackgroundColor(CinemaTheme.LINE);
            LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(-1, host.dp(1));
            line.topMargin = host.dp(16); line.bottomMargin = host.dp(12);
            nav.addView(divider, line);
            sourceActions = new LinearLayout(host); sourceActions.setOrientation(LinearLayout.VERTICAL);
            nav.addView(sourceActions);
        }
        TextView button = host.button(label, () -> { if (handheld) close(); action.run(); });
        button.setTag("library:source-command:" + label); button.setTextSize(16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = host.dp(8); sourceActions.addView(button, params); return button;
    }
    /**
     * Estimates the content width in dp. Handheld uses the screen width minus 32. On TV, scale =
     * min(1, widthDp/960), and the 48dp margin plus the 210dp column band (192 + 18 spacer) are
     * scaled. Example: widthDp 960 with a fixed column gives 960 − 258 = 702; widthDp 480 gives
     * scale 0.5 and 480 − 129 = 351. The result is never below 1.
     */
    int usableDp() {
        if (handheld) return Math.max(1, HandheldUi.width(host) - 32);
        float scale = Math.min(1f, host.getResources().getConfiguration().screenWidthDp / 960f);
        int band = !auto && (hasLocations || reserveLocations) ? 210 : 0;
        return Math.max(1, Math.round((host.getResources().getConfiguration().screenWidthDp - (48 + band) * scale)));
    }
    void grid(GridView value) { grid = value; }

    /**
     * Builds one location row. The current source is marked selected and tinted amber, and the row
     * is registered in destinations so reveal can focus it.
     */
    private void add(String id, String label) {
        LinearLayout item = new LinearLayout(host); item.setGravity(Gravity.CENTER_VERTICAL);
        item.setFocusable(true); item.setClickable(true); item.setId(View.generateViewId()); item.setTag("library:source:" + id);
        item.setPadding(host.dp(12), 0, host.dp(12), 0); item.setSelected(id.equals(source));
        ImageView icon = new ImageView(host); icon.setImageDrawable(AppIcons.drawable(host, id, false, CinemaTheme.TEXT));
        icon.setColorFilter(id.equals(source) ? CinemaTheme.AMBER : CinemaTheme.TEXT, PorterDuff.Mode.SRC_IN);
        item.addView(icon, new LinearLayout.LayoutParams(host.dp(22), host.dp(22)));
        TextView text = host.text(label.isEmpty() ? MediaNavigation.sourceName(id) : label, 17);
        text.setPadding(host.dp(10), 0, 0, 0); text.setSingleLine(true); text.setGravity(Gravity.CENTER_VERTICAL);
        text.setTextColor(id.equals(source) ? CinemaTheme.AMBER : CinemaTheme.TEXT);
        item.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
        item.setContentDescription(text.getText() + (id.equals(source) ? " · " + UiTexts.text(host, "выбрано") : ""));
        item.setOnFocusChangeListener((view, focused) -> style(item, focused)); style(item, false);
        item.setOnClickListener(v -> {
            // Choosing the already-current source only closes the list. If the list was not
            // opened, focus reached the fixed column directly, so the grid position is captured
            // first for focusGrid to restore.
            if (id.equals(source)) { if (!opened && grid != null) position = Math.max(0, grid.getSelectedItemPosition()); close(); return; }
            close(); select.accept(id);
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, host.dp(48)); params.bottomMargin = host.dp(8);
        nav.addView(item, params); destinations.put(id, item);
    }
    /**
     * Rebuilds the background on each focus change. Selected or focused rows get the FOCUS fill;
     * the stroke is 2dp amber when focused, 1dp amber when only selected, and transparent
     * otherwise.
     */
    private void style(View view, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(host.dp(9)); shape.setColor(view.isSelected()||focused?CinemaTheme.FOCUS:0);
        shape.setStroke(host.dp(focused?2:1),focused||view.isSelected()?CinemaTheme.AMBER:0); view.setBackground(shape);
    }

    /**
     * TV with locations only, and a no-op unless the preference differs from the current mode. nav
     * and spacer are detached from whichever parent holds them and reattached in the new layout.
     * The grid's column count is recomputed because the content width changes.
     */
    private void applyPolicy() {
        if (handheld || !hasLocations) return;
        boolean next = host.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean(AUTO_HIDE, false);
        if (next == auto) return;
        if (nav.getParent() instanceof ViewGroup) ((ViewGroup) nav.getParent()).removeView(nav);
        if (spacer.getParent() instanceof ViewGroup) ((ViewGroup) spacer.getParent()).removeView(spacer);
        auto = next; opened = false; menuButton.setVisibility(next ? View.VISIBLE : View.GONE);
        if (next) { root.addView(nav, new FrameLayout.LayoutParams(host.dp(212), -1, Gravity.LEFT)); nav.setVisibility(View.GONE); }
        else { line.addView(nav, 0, new LinearLayout.LayoutParams(host.dp(192), -1)); line.addView(spacer, 1, new LinearLayout.LayoutParams(host.dp(18), 1)); nav.setVisibility(View.VISIBLE); }
        if (grid != null) { grid.setNumColumns(host.libraryColumns(host.libraryWidth())); grid.requestLayout(); }
    }
    /**
     * The origin focus, its tag and the grid position are recorded before anything moves focus
     * into the list.
     */
    private void open() {
        returnFocus = host.getCurrentFocus(); position = grid == null ? 0 : Math.max(0, grid.getSelectedItemPosition());
        Object tag = returnFocus == null ? null : returnFocus.getTag(); returnTag = tag instanceof String ? (String) tag : "";
        if (handheld) {
            // A second open while the dialog is showing is ignored.
            if (sourceDialog != null && sourceDialog.isShowing()) return;
            // A view can have only one parent, so nav is detached from the fixed layout or from
            // the ScrollView of an earlier dialog before being added to a new ScrollView.
            if (nav.getParent() instanceof ViewGroup) ((ViewGroup) nav.getParent()).removeView(nav);
            ScrollView scroll = new ScrollView(host);
            scroll.setFocusable(false); scroll.setPadding(host.dp(12),host.dp(8),host.dp(12),host.dp(8));
            scroll.setBackground(CinemaTheme.card(false)); scroll.addView(nav);
            host.librarySourceOpen(true);
            Dialog dialog = new Dialog(host) {
                @Override public boolean dispatchTouchEvent(MotionEvent event) {
                    // Every touch event reaching the dialog is bracketed by the host's begin and
                    // end library-touch calls around normal dispatch.
                    host.beginLibraryTouch(event); boolean handled = super.dispatchTouchEvent(event); host.endLibraryTouch(event); return handled;
                }
            };
            sourceDialog = dialog; dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(scroll); HandheldUi.fitDialog(host,dialog.getWindow()); dialog.show(); opened = true;
                // The width is min(360, screen − 32) dp, and nav is measured 24dp narrower to
                // match the scroll's 12dp side padding. The height is the nav height plus 16dp
                // (the 8dp top and bottom padding), capped at the screen height minus 32dp.
                // Example: a 300dp-wide screen gives a 268dp dialog.
                int width = host.dp(Math.min(360, HandheldUi.width(host) - 32));
                nav.measure(View.MeasureSpec.makeMeasureSpec(width - host.dp(24), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setLayout(width, Math.min(nav.getMeasuredHeight() + host.dp(16), host.dp(HandheldUi.height(host) - 32)));
            // Dismissal from any path resets the dialog state and returns focus to the remembered
            // origin if it is still attached.
            dialog.setOnDismissListener(value -> { sourceDialog = null; opened = false; host.librarySourceOpen(false);
                if (returnFocus != null && returnFocus.isAttachedToWindow()) returnFocus.requestFocus(); });
            return;
        }
        reveal();
    }
    /**
     * In auto mode the overlay gets an opaque background and elevation so it draws above the
     * content. Focus goes to the current source's row, or to the first row if the current source
     * is not listed.
     */
    private void reveal() {
        opened = true;
        if (auto) { nav.setVisibility(View.VISIBLE); nav.setBackgroundColor(CinemaTheme.BACK); nav.setElevation(host.dp(8)); }
        View current = destinations.get(source); if (current == null && !destinations.isEmpty()) current = destinations.values().iterator().next();
        if (current != null) current.requestFocus();
    }
    /**
     * On handheld the dismiss listener also clears the dialog state; close then tries to put focus
     * back.
     */
    private void close() {
        if (sourceDialog != null) sourceDialog.dismiss(); opened = false;
        if (auto) nav.setVisibility(View.GONE);
        focusGrid();
    }
    void closeFromBack() { close(); }
    /**
     * Focus is tried in this order: the remembered view, a view found by the remembered tag, then
     * the grid at the saved position clamped to its size, and finally the navigator fallback.
     * Example: position 12 with 5 items selects 4; with 0 items it selects 0.
     */
    private void focusGrid() {
        if (availableOrigin(returnFocus)) { returnFocus.requestFocus(); return; }
        View origin = returnTag.isEmpty() ? null : host.getWindow().getDecorView().findViewWithTag(returnTag);
        if (availableOrigin(origin)) { origin.requestFocus(); return; }
        if (grid != null && grid.isShown() && grid.isEnabled()) {
            grid.requestFocus(); grid.setSelection(Math.min(position,Math.max(0,grid.getCount()-1))); return;
        }
        if (focusNavigation != null) { bindFocusBands(); focusNavigation.fallback(); }
    }
    /**
     * Views inside nav are rejected so closing never sends focus back into the list.
     */
    private boolean availableOrigin(View candidate) {
        return candidate != null && candidate.isAttachedToWindow() && candidate.isShown()
                && candidate.isEnabled() && candidate.isFocusable() && !isInside(candidate, nav);
    }
    /**
     * Returns true when the event is consumed. On handheld every key passes through.
     */
    boolean key(KeyEvent event) {
        if (handheld) return false;
        bindFocusBands();
        int code = event.getKeyCode(); View focus = host.getCurrentFocus();
        if (opened || isInside(focus, nav)) {
            // While the list is active, Back is consumed on both down and up, but the list closes
            // only on an uncanceled up.
            if (code == KeyEvent.KEYCODE_BACK) {
                if (event.getAction()==KeyEvent.ACTION_UP && !event.isCanceled()) close();
                return true;
            }
        }
        if (event.getAction()!=KeyEvent.ACTION_DOWN) return false;
        // Only left and right are mapped to a direction; any other key is passed as an empty
        // direction.
        String direction=code==KeyEvent.KEYCODE_DPAD_LEFT?"left":code==KeyEvent.KEYCODE_DPAD_RIGHT?"right":"";
        String region=region(focus);
        String target=TvInterfaceEngine.libraryTransition(host,region,direction,leftEdge(focus,region),hasLocations);
        if (target.equals("sources")) { open(); return true; }
        if (target.equals("origin")) { if(!opened&&grid!=null) position=Math.max(0,grid.getSelectedItemPosition()); close(); return true; }
        // Keys with no library transition go to the focus navigator, whose result is returned.
        return focusNavigation.move(focus,code);
    }
    /**
     * Bands are looked up again on every call because the header and filter views can be rebuilt.
     * A "library:band" view, when present, stands in for the choices band.
     */
    private void bindFocusBands() {
        View root = host.getWindow().getDecorView();
        focusNavigation.band("header", root.findViewWithTag("library:header"));
        View conditions = root.findViewWithTag("library:band");
        focusNavigation.band("choices", conditions != null ? conditions : root.findViewWithTag("library:choices"));
        focusNavigation.band("alphabet", root.findViewWithTag("library:alphabet"));
        focusNavigation.band("content", content); focusNavigation.band("sources", nav);
    }
    /**
     * nav, the menu button and the grid are checked first. Otherwise the walk up the parents
     * returns the nearest tagged band, and a focus inside content with no tagged band counts as
     * "content".
     */
    private String region(View focus){
        if(focus==null)return"";
        if(isInside(focus,nav))return"sources"; if(focus==menuButton)return"menu"; if(grid!=null&&isInside(focus,grid))return"grid";
        for(View v=focus;v!=null;v=v.getParent() instanceof View?(View)v.getParent():null){String tag=String.valueOf(v.getTag());
            if(tag.equals("library:choices"))return"choices"; if(tag.equals("library:alphabet"))return"alphabet";
            if(tag.equals("library:conditions"))return"conditions"; if(tag.equals("library:header"))return"header";}
        return isInside(focus,content)?"content":"";
    }
    /**
     * The menu button always counts as the left edge. In the grid, the selection is at the edge
     * when it is in the first column; with 4 columns, position 8 is at the edge and 9 is not. In
     * other bands, focus is at the edge when no other shown focusable in that band lies further
     * left on screen.
     */
    private boolean leftEdge(View focus,String region){
        if(focus==null||region.isEmpty())return false; if(region.equals("menu"))return true;
        if(region.equals("grid")){int p=grid.getSelectedItemPosition(),c=grid.getNumColumns();return p>=0&&c>0&&p%c==0;}
        ViewGroup band=(ViewGroup)host.getWindow().getDecorView().findViewWithTag("library:"+region);
        // With inline conditions, choices and conditions are measured against the combined band.
        if((region.equals("choices")||region.equals("conditions"))&&
                TvInterfaceEngine.inlineConditions(host)){
            ViewGroup combined=(ViewGroup)host.getWindow().getDecorView().findViewWithTag("library:band");
            if(combined!=null)band=combined;
        }
        if(band==null)return false; ArrayList<View> cells=new ArrayList<>(); band.addFocusables(cells,View.FOCUS_LEFT);
        int[] own=new int[2],other=new int[2]; focus.getLocationOnScreen(own);
        for(View c:cells){
            if(c==focus)continue;if(!c.isShown()||!c.isFocusable())continue;
            c.getLocationOnScreen(other);
            if(other[0]<own[0])return false;
        }
        return true;
    }
    /**
     * A view counts as inside itself, so the nav container itself is treated as part of the list.
     */
    private static boolean isInside(View view, View parent) { for (View candidate = view; candidate!=null; candidate = candidate.getParent() instanceof View ? (View)candidate.getParent() : null) if (candidate==parent) return true; return false; }
    /**
     * Immutable values saved by snapshot and read back by restore.
     */
    static final class State { final String kind, source, focus, origin; final int position;
        State(String kind,String source,String focus,String origin,int position){this.kind=kind;this.source=source;this.focus=focus;this.origin=origin;this.position=position;} }
}

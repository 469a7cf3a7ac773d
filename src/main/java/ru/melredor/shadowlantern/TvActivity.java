/*
 * Builds each screen of the app as a vertical page: a header row with the title and actions, an
 * optional description, and a scrolling column of rows that subclasses fill through option,
 * selectedOption and fill. The cinema theme is applied on creation, on resume and every 30 seconds
 * while resumed, and the activity is recreated when the tone or the UI language differs from what
 * was rendered. Each page title keeps its focused row and scroll offset, which are restored when a
 * page with that title is built again. Once a library chrome is bound, it receives key events
 * before the page focus navigator. On handheld, library updates wait while a touch is in progress
 * or a source is open.
 */
package ru.melredor.shadowlantern;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class TvActivity extends AdaptiveActivity {
    private String pageKey = "";
    /**
     * Keyed by page title; each value is {focused row index, scrollY}, and the index is -1 when a
     * handheld page saved a scroll offset with focus outside the rows.
     */
    private final Map<String, int[]> places = new HashMap<>();
    private final Handler themeClock = new Handler(Looper.getMainLooper());
    private int renderedTone;
    private String renderedLanguage;
    /**
     * Scheduled only from onResume and removed in onPause, so it ticks only while the activity is
     * resumed; it reschedules itself unless the tone change forces a recreate.
     */
    private final Runnable themeTick = new Runnable() {
        @Override public void run() {
            CinemaTheme.apply(TvActivity.this);
            if (renderedTone != CinemaTheme.tone()) recreate();
            else themeClock.postDelayed(this, 30_000L);
        }
    };
    private final ArrayDeque<Runnable> libraryUpdates = new ArrayDeque<>();
    private boolean libraryTouchActive;
    /**
     * Incremented on every ACTION_DOWN, so a release check posted earlier can tell that a newer
     * touch has since started.
     */
    private int libraryTouchSequence;
    private boolean librarySourceOpen;
    private boolean libraryHasInput;
    final TvFocusNavigator.Memory libraryFocusMemory = new TvFocusNavigator.Memory();
    private final Map<String, TvFocusNavigator.Memory> pageNavigationMemory = new HashMap<>();
    private TvFocusNavigator pageNavigation;
    private LibraryChrome libraryChrome;
    private LibraryChrome.State pendingLibraryState;
    private String pendingLibraryFocus = "";
    private GridView libraryGrid;
    private LinearLayout pageHead;
    private TextView navigationButton;
    private TextView pageTitle;
    private ScrollView pageScroll;
    protected LinearLayout rows;
    private View initial;
    private View selectedChoice;
    /**
     * Set when the chrome consumes a BACK press, so that the matching BACK release closes the
     * chrome instead of reaching the normal back handling.
     */
    private boolean libraryBackSequence;
    private LinearLayout body;

    @Override protected void onCreate(Bundle state) {
        CinemaTheme.apply(this);
        renderedTone = CinemaTheme.tone();
        renderedLanguage = UiTexts.language(this);
        // The light style is looked up by name and must be set before super.onCreate so the window
        // is created with it.
        if (renderedTone == 1) setTheme(getResources().getIdentifier(
                "LanternLight", "style", getPackageName()));
        super.onCreate(state);
    }

    private void rememberPlace() {
        if (rows == null || pageScroll == null || pageKey.isEmpty()) return;
        View focused = getCurrentFocus();
        int index = rows.indexOfChild(focused);
        // On TV a place is saved only when a row itself has focus; handheld also saves index -1 so
        // the scroll offset alone comes back.
        if (index >= 0 || HandheldUi.enabled(this)) {
            places.put(pageKey, new int[]{index, pageScroll.getScrollY()});
        }
    }

    @Override protected void onResume() {
        super.onResume();
        CinemaTheme.apply(this);
        if (body != null) body.setBackground(CinemaTheme.background());
        // A language change counts too, because all texts were translated through UiTexts when the
        // page was built.
        if (renderedTone != CinemaTheme.tone()
                || !renderedLanguage.equals(UiTexts.language(this))) recreate();
        else themeClock.postDelayed(themeTick, 30_000L);
    }

    @Override protected void onPause() {
        themeClock.removeCallbacks(themeTick);
        // Clearing the touch flag lets the flush below run; it still waits if a source is open.
        libraryTouchActive = false;
        flushLibraryUpdates();
        super.onPause();
    }
    @Override protected void onDestroy() {
        MediaActions.release(this);
        super.onDestroy();
    }
    /**
     * Hops to the main thread first, drops updates after destroy, and on handheld queues the
     * update while a touch or an open source is active; otherwise it runs immediately.
     */
    protected final void libraryUpdate(Runnable update) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> libraryUpdate(update));
            return;
        }
        if (isDestroyed()) return;
        if (HandheldUi.enabled(this) && (libraryTouchActive || librarySourceOpen)) libraryUpdates.add(update);
        else update.run();
    }
    /**
     * Same gate as libraryUpdate but on the caller's thread and with no destroy check; a false
     * result tells the caller to draw now itself.
     */
    protected final boolean deferLibraryDraw(Runnable draw) {
        if (HandheldUi.enabled(this) && (libraryTouchActive || librarySourceOpen)) {
            libraryUpdates.add(draw);
            return true;
        }
        return false;
    }

    void beginLibraryTouch(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        libraryTouchActive = true;
        libraryTouchSequence++;
    }

    void endLibraryTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return;
        // The sequence captured here is compared after the post, so a finger lifting from an old
        // touch cannot end a newer one that began in between.
        int sequence = libraryTouchSequence;
        getWindow().getDecorView().post(() -> {
            if (sequence != libraryTouchSequence) return;
            libraryTouchActive = false;
            flushLibraryUpdates();
        });
    }

    void librarySourceOpen(boolean open) {
        librarySourceOpen = open;
        if (!open) flushLibraryUpdates();
    }

    private void flushLibraryUpdates() {
        if (libraryTouchActive || librarySourceOpen || libraryUpdates.isEmpty()) return;
        // The queue is copied and cleared before posting, so updates that arrive meanwhile collect
        // in a fresh queue. Each replay goes through libraryUpdate, which re-queues it if a new
        // touch began before the post ran.
        List<Runnable> pending = new ArrayList<>(libraryUpdates);
        libraryUpdates.clear();
        getWindow().getDecorView().post(() -> {
            for (Runnable update : pending) libraryUpdate(update);
        });
    }

    @Override protected void onHandheldResize() {
        if (!HandheldUi.enabled(this) || body == null) return;
        // Compact handheld screens get 6dp vertical padding, others 10dp, matching the values
        // buildPage chooses.
        int pad = HandheldUi.compact(this) ? 6 : 10;
        body.setPadding(dp(16), dp(pad), dp(16), dp(pad));
        if (pageTitle != null)
            pageTitle.setTextSize(HandheldUi.compact(this) ? 23 : 30);
        HandheldUi.window(this, body, false);
        if (libraryGrid != null) libraryGrid.setNumColumns(libraryColumns(libraryWidth()));
        body.requestLayout();
    }
    protected int dp(int size) {
        float density = getResources().getDisplayMetrics().density;
        // TV layouts are scaled down, never up, below a 960dp-wide screen: at 640dp and density 2,
        // dp(42) = round(42 * 2 * 0.667) = 56 px.
        float scale = HandheldUi.enabled(this) ? 1f
                : Math.min(1f, getResources().getConfiguration().screenWidthDp / 960f);
        return Math.round(size * density * scale);
    }
    protected int libraryWidth() {
        // A bound chrome reports its own usable width; otherwise the side padding is subtracted, 2
        // × 16dp on handheld and 2 × 42dp on TV.
        if (libraryChrome != null) return libraryChrome.usableDp();
        if (HandheldUi.enabled(this)) return Math.max(1, HandheldUi.width(this) - 32);
        return getResources().getConfiguration().screenWidthDp - 84;
    }
    protected int libraryColumns(int width) {
        if (HandheldUi.enabled(this)) return HandheldUi.columns(width);
        int minimum = UiModel.device(this, "collection_min_card", 198);
        int gap = UiModel.device(this, "gap", 14);
        // Fits as many minimum-width cards plus gaps as the width allows, clamped to 2..5: width
        // 900 with the defaults gives (900 + 14) / (198 + 14) = 4 columns.
        return Math.max(2, Math.min(5, (width + gap) / (minimum + gap)));
    }
    protected int coverHeight(int cardWidth) {
        if (HandheldUi.enabled(this)) {
            // On handheld the cover is 16:9 of the column width less 12dp, capped at 144: a 180
            // column gives (180 - 12) * 9 / 16 = 94.
            int itemWidth = cardWidth / libraryColumns(cardWidth);
            return Math.min(144, (itemWidth - 12) * 9 / 16);
        }
        return TvInterfaceEngine.coverHeight(cardWidth);
    }
    protected TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(UiTexts.text(this, value));
        view.setTextSize(sp);
        view.setTextColor(CinemaTheme.TEXT);
        view.setPadding(dp(14), dp(9), dp(14), dp(9));
        return view;
    }

    /**
     * Shows the value as given, without the UiTexts translation that text applies, for titles that
     * come from content rather than UI labels.
     */
    protected TextView contentText(String value, int sp) {
        TextView view = text("", sp);
        view.setText(value);
        return view;
    }

    protected void page(String title, String description) { page(title, description, true); }
    protected void page(String title, String description, boolean restorePlace) {
        buildPage(title, description, restorePlace, false);
    }
    protected void contentPage(String title, String description, boolean restorePlace) {
        buildPage(title, description, restorePlace, true);
    }

    private void buildPage(String title, String description, boolean restorePlace, boolean content) {
        rememberPlace();
        pageKey = title;
        // Before the old chrome is dropped, its state is saved, plus the focused library tag if
        // the user has used keys or touch, so that bindLibrary can restore them on the new page.
        if (libraryChrome != null) {
            pendingLibraryState = libraryChrome.snapshot();
            View focused = getCurrentFocus();
            Object focusTag = focused == null ? null : focused.getTag();
            if (libraryHasInput && focusTag instanceof String
                    && ((String) focusTag).startsWith("library:")) pendingLibraryFocus = (String) focusTag;
        }
        libraryChrome = null;
        libraryGrid = null;
        CinemaTheme.apply(this);
        // The window theme is fixed at creation, so a changed tone rebuilds the activity.
        if (renderedTone != CinemaTheme.tone()) recreate();
        initial = null;
        selectedChoice = null;
        LinearLayout root = new LinearLayout(this);
        body = root;
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(CinemaTheme.background());
        boolean handheld = HandheldUi.enabled(this);
        int side = handheld ? 16 : 42;
        // Handheld uses 6dp top and bottom padding when compact and 10dp otherwise; TV uses 22dp.
        int top = handheld ? HandheldUi.compact(this) ? 6 : 10 : 22;
        root.setPadding(dp(side), dp(top), dp(side), dp(top));

        LinearLayout head = new ModelHeaderLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        pageHead = head;
        TextView heading = content ? contentText(title, HandheldUi.compact(this) ? 23 : 30)
                : text(title, HandheldUi.compact(this) ? 23 : 30);
        heading.setTypeface(Typeface.create("serif", Typeface.BOLD));
        if (handheld) {
            heading.setSingleLine(true);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            heading.setPadding(0, dp(9), 0, dp(9));
        }
        pageTitle = heading;
        heading.setTag("page:title");
        head.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        navigationButton = button("Назад", this::onBackPressed);
        head.addView(navigationButton);
        root.addView(head);
        // On TV the back button gets the position of the "back" entry in the header model as its
        // rank, so headerAction can order the other actions around it.
        if (!handheld) {
            int header = 0;
            for (JSONObject action : UiModel.header(this, "library")) {
                if (action.optString("id").equals("back")) {
                    navigationButton.setTag(R.id.ui_header_rank, header);
                    UiModel.trace(navigationButton, action);
                }
                header++;
            }
            headerAction("Главная", () -> MediaNavigation.home(this,
                    getIntent().getStringExtra("contentKind"))).setTag("header:home");
        }
        if (!description.isEmpty())
            root.addView(content ? contentText(description, 15) : text(description, 15));

        ScrollView scroll = new ScrollView(this);
        pageScroll = scroll;
        // The scroll view itself takes no focus, so D-pad focus lands on the rows; startOfPage
        // changes this when it needs to clear focus from the rows.
        scroll.setFocusable(false);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Zero height with weight 1 gives the scroll view all the leftover height; fill relies on
        // it being the last child of the body.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // The focus navigator exists only on TV, and its memory is kept per title so it survives
        // rebuilds of the same page.
        pageNavigation = handheld ? null : new TvFocusNavigator(this,
                pageNavigationMemory.computeIfAbsent(title, ignored -> new TvFocusNavigator.Memory()));
        focusBand("header", head);
        focusBand("content", rows);
        HandheldUi.window(this, root, false);

        // The posts below compare against this captured rows, so they do nothing once a different
        // page has been built.
        LinearLayout pageRows = rows;
        int[] remembered = restorePlace ? places.get(title) : null;
        if (remembered != null) {
            int[] position = remembered;
            // Focus is restored first and the scroll offset one post later, because focusing a row
            // inside a ScrollView scrolls it into view. Both steps are skipped when a selected
            // option has claimed focus or the saved row no longer exists.
            scroll.post(() -> {
                if (rows != pageRows || selectedChoice != null || position[0] >= rows.getChildCount()) return;
                if (position[0] >= 0) {
                    View target = rows.getChildAt(position[0]);
                    if (target.isFocusable()) target.requestFocus();
                }
                scroll.post(() -> {
                    if (rows == pageRows && selectedChoice == null)
                        scroll.scrollTo(0, position[1]);
                });
            });
        }
    }

    protected void startOfPage() {
        ScrollView scroll = pageScroll;
        if (scroll == null) return;
        // In touch mode focus is left alone; with keys the scroll view takes focus so no row stays
        // focused, and the scroll to the top waits for the next post.
        if (!scroll.isInTouchMode()) {
            scroll.setFocusable(true);
            scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            scroll.requestFocus();
        }
        scroll.post(() -> {
            if (pageScroll == scroll) scroll.scrollTo(0, 0);
        });
    }

    /**
     * Replaces the body's last child, the scroll view from buildPage, with the given content;
     * pageScroll and rows still point at the removed views.
     */
    protected void fill(View content) {
        LinearLayout layout = body;
        layout.removeViewAt(layout.getChildCount() - 1);
        layout.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        focusBand("content", content);
    }

    void focusBand(String band, View view) {
        if (pageNavigation != null) pageNavigation.band(band, view);
    }

    TextView headerAction(String label, Runnable action) {
        TextView view = button(label, action);
        view.setId(View.generateViewId());
        // On handheld screens narrower than 760dp, labels whose role is listed in the touch
        // profile's compact_icon_actions become 48dp icon buttons that keep the label as content
        // description.
        if (HandheldUi.enabled(this) && HandheldUi.width(this) < 760) {
            String role = AppIcons.labelRole(this, label);
            JSONObject profile = UiModel.object(UiModel.plan(this), "device").optJSONObject("touch_profile");
            JSONArray compact = profile == null ? null
                    : profile.optJSONArray("compact_icon_actions");
            boolean iconAction = false;
            for (int i = 0; compact != null && i < compact.length(); i++) {
                iconAction |= role.equals(compact.optString(i));
            }
            if (iconAction) {
                view.setText("");
                view.setContentDescription(UiTexts.text(this, label));
                AppIcons.label(view, label);
                view.setPadding(dp(12), dp(8), dp(12), dp(8));
                view.setMinWidth(dp(48));
                view.setMinHeight(dp(48));
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = dp(8);
        // By default the action goes in front of the last child, which is the back button.
        int index = Math.max(0, pageHead.getChildCount() - 1);
        if (!HandheldUi.enabled(this)) {
            // Rank is the action's position in the header model, or 2 when it is not listed there.
            int order = 0;
            boolean listed = false;
            for (JSONObject entry : UiModel.header(this, "library")) {
                if (entry.optString("title").equals(label)) {
                    UiModel.trace(view, entry);
                    listed = true;
                    break;
                }
                order++;
            }
            if (!listed) order = 2;
            view.setTag(R.id.ui_header_rank, order);
            // The action goes before the first child with a higher rank; children without a rank,
            // such as the title, are passed over. With back at rank 3, an unlisted action at rank
            // 2 goes just before it.
            for (int i = 0; i < pageHead.getChildCount(); i++) {
                Object raw = pageHead.getChildAt(i).getTag(R.id.ui_header_rank);
                if (raw instanceof Integer && (Integer) raw > order) {
                    index = i;
                    break;
                }
            }
        }
        pageHead.addView(view, index, params);
        return view;
    }

    void leadingHeaderAction(TextView view) {
        // Clearing the rank keeps later headerAction calls from ordering around this view now that
        // it sits in front of the title.
        view.setTag(R.id.ui_header_rank, null);
        pageHead.removeView(view);
        pageHead.addView(view, 0);
    }

    /**
     * Turns the page header into the library header: the back button is relabelled and retagged,
     * and the existing TV home action is reused, or one is created on handheld, so both lead home
     * for the given content kind.
     */
    void libraryRootAction(String contentKind) {
        pageHead.setTag("library:header");
        navigationButton.setText(UiTexts.text(this, TvInterfaceEngine.libraryNavigationLabel(this, "back")));
        navigationButton.setContentDescription(navigationButton.getText());
        navigationButton.setTag("library:back");
        navigationButton.setOnClickListener(view -> onBackPressed());
        View home = pageHead.findViewWithTag("header:home");
        if (home == null) home = headerAction(TvInterfaceEngine.libraryNavigationLabel(this, "home"),
                () -> MediaNavigation.home(this, contentKind));
        else home.setOnClickListener(view -> MediaNavigation.home(this, contentKind));
        home.setTag("library:home");
    }

    /**
     * The chrome handles keys itself, so the page focus navigator is dropped. Saved focus is
     * restored after layout and only outside touch mode, and only while this chrome is still the
     * bound one.
     */
    void bindLibrary(LibraryChrome chrome) {
        libraryChrome = chrome;
        pageNavigation = null;
        if (!HandheldUi.enabled(this)) {
        body.setPadding(dp(24), dp(14), dp(24), dp(14));
        pageTitle.setTextSize(27);
        pageTitle.setPadding(0, 0, dp(10), 0);
        }
        if (!pendingLibraryFocus.isEmpty()) {
            body.post(() -> {
                if (libraryChrome != chrome) return;
                View target = body.findViewWithTag(pendingLibraryFocus);
                pendingLibraryFocus = "";
                if (target != null && target.isShown() && !target.isInTouchMode()) target.requestFocus();
            });
        }
        chrome.restore(pendingLibraryState);
        pendingLibraryState = null;
    }
    /**
     * Tags the grid so it can be found by tag and hands it to the chrome when one is bound.
     */
    void bindLibraryGrid(GridView grid) { libraryGrid = grid; grid.setTag("library:grid"); if (libraryChrome != null) libraryChrome.grid(grid); }
    int cardImageHeight(int cardWidth) {
        return MediaCards.imageHeight(this, libraryGrid, cardWidth);
    }

    /**
     * Key order: finish a BACK sequence the chrome started, then the chrome, then the TV focus
     * navigator, then the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        if (libraryChrome != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            int key = event.getKeyCode();
            // DPAD_UP through DPAD_CENTER are consecutive key codes, so this range covers the four
            // directions and center.
            if ((key >= KeyEvent.KEYCODE_DPAD_UP && key <= KeyEvent.KEYCODE_DPAD_CENTER)
                    || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_BACK
                    || key == KeyEvent.KEYCODE_MENU) libraryHasInput = true;
        }
        boolean back = event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        // A cancelled release still ends the sequence and is consumed, but does not close the
        // chrome.
        if (back && libraryBackSequence && event.getAction() == KeyEvent.ACTION_UP) {
            libraryBackSequence = false;
            if (libraryChrome != null && !event.isCanceled()) libraryChrome.closeFromBack();
            return true;
        }
        if (libraryChrome != null && libraryChrome.key(event)) {
            if (back && event.getAction() == KeyEvent.ACTION_DOWN)
                libraryBackSequence = true;
            return true;
        }
        if (pageNavigation != null && event.getAction() == KeyEvent.ACTION_DOWN)
            if (pageNavigation.move(getCurrentFocus(), event.getKeyCode())) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        if (libraryChrome != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
            libraryHasInput = true;
        beginLibraryTouch(event);
        // The touch flags wrap the normal dispatch, so library updates posted while views handle
        // this event are queued rather than drawn mid-gesture.
        boolean handled = super.dispatchTouchEvent(event);
        endLibraryTouch(event);
        return handled;
    }
    protected TextView button(String value, Runnable action) {
        TextView button = text(value, 18);
        button.setFocusable(true);
        button.setClickable(true);
        HandheldUi.touchTarget(button);
        AppIcons.label(button, value);
        button.setOnClickListener(view -> action.run());
        button.setOnFocusChangeListener((view, focused) -> style(button, focused));
        style(button, false);
        return button;
    }
    /**
     * TV draws a separate card for the focused and unfocused states; handheld uses one state
     * drawable that follows the view's own state.
     */
    private void style(TextView view, boolean focused) {
        if (!HandheldUi.enabled(this)) {
            view.setBackground(UiModel.card(this, "utility_action", focused));
            return;
        }
        view.setBackground(UiModel.states(this, "utility_action"));
    }

    protected TextView option(String value, Runnable action) {
        TextView button = button(value, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        UiModel.trace(button, this, "settings", "property_editor");
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setPadding(dp(14), dp(12), dp(14), dp(12));
        button.setMinHeight(dp(56));
        if (HandheldUi.enabled(this)) {
            // The empty listener replaces the restyling listener that button installed, so focus
            // changes leave the handheld state background alone.
            button.setOnFocusChangeListener((view, focused) -> { });
            button.setBackground(UiModel.states(this, "setting_entry"));
        } else {
            button.setOnFocusChangeListener((view, focused) -> button.setBackground(
                    UiModel.card(this, "setting_entry", focused)));
            button.setBackground(UiModel.card(this, "setting_entry", false));
        }
        params.bottomMargin = dp(7);
        rows.addView(button, params);
        // The first option added to a page takes focus; selectedOption moves it afterwards.
        if (initial == null) {
            initial = button;
            button.requestFocus();
        }
        return button;
    }

    /**
     * Moves the given rows to the top in the order the config section lists its fields and tags
     * them with the field id; rows not listed keep their relative order after them.
     */
    protected void modelFields(String section, Map<String, View> views) {
        JSONObject sectionModel = UiModel.object(UiModel.object(UiModel.plan(this), "config"), section);
        int index = 0;
        View first = null;
        for (JSONObject field : UiModel.objects(UiModel.array(sectionModel, "fields"))) {
            View row = views.get(field.optString("native_row"));
            if (row == null) continue;
            rows.removeView(row);
            rows.addView(row, index++);
            row.setTag("settings:property:" + field.optString("id"));
            if (first == null) first = row;
        }
        if (first != null) first.requestFocus();
    }
    protected TextView selectedOption(String value, boolean selected, Runnable action) {
        TextView option = option(value, action);
        markChoice(option, value, selected);
        if (!selected) return option;
        // Setting selectedChoice also cancels the remembered-place restore that buildPage posted.
        selectedChoice = option;
        option.requestFocus();
        LinearLayout pageRows = rows;
        // Focus is requested again after layout and the row is scrolled into view, since the first
        // request can come before the row has a size.
        option.post(() -> {
            if (rows == pageRows && selectedChoice == option) {
                option.requestFocus();
                option.requestRectangleOnScreen(new Rect(0, 0,
                        option.getWidth(), option.getHeight()), false);
            }
        });
        return option;
    }

    /**
     * The tick and the spoken "selected" suffix are added after translation, so only the base
     * label passes through UiTexts.
     */
    static void markChoice(TextView option, String value, boolean selected) {
        String base = UiTexts.text(option.getContext(), value);
        option.setText(base + (selected ? "  ✓" : ""));
        option.setSelected(selected);
        option.setContentDescription(selected
                ? base + " · " + UiTexts.text(option.getContext(), "выбрано") : base);
    }
}

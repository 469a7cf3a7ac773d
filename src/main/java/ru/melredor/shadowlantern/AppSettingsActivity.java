/*
 * Builds the settings hub. It shows a grid of group buttons loaded from UiModel.groups, and
 * openGroup sends each one either to another settings activity or to a subpage drawn in place
 * (catalogues, search, playback) with the inherited page and option helpers. The subpage flag
 * makes back return to the group grid instead of closing the activity. lastGroup records the last
 * group opened, survives recreation through the saved bundle, and picks which button takes focus
 * when the grid is drawn again. On handheld layouts the grid switches between one and two columns
 * while it is measured.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class AppSettingsActivity extends ProtectedSettingsActivity {
    /**
     * Taken from the "contentKind" intent extra, or "film" when the extra is absent.
     */
    private String kind;
    /**
     * Id of the group button last clicked; an empty string means none, and then the first button
     * gets focus.
     */
    private String lastGroup = "";
    /**
     * True while a subpage is shown, so onBackPressed knows to return to the grid.
     */
    private boolean subpage;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // Restores the remembered group after recreation, so focus goes back to the button the
        // user last used.
        if (b != null) lastGroup = b.getString("lastGroup", "");
        kind = getIntent().getStringExtra("contentKind");
        if (kind == null) kind = "film";
        show();
    }

    private void show() {
        subpage = false;
        page("Настройки", "");
        modelGroups();
    }

    private void modelGroups() {
        GridLayout grid = new GridLayout(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (HandheldUi.enabled(AppSettingsActivity.this)) {
                    int width = MeasureSpec.getSize(widthMeasureSpec);
                    int minimum = dp(UiModel.device(AppSettingsActivity.this, "settings_min_cell", 300));
                    // Fits as many minimum-width cells as the width allows, clamped to one or two.
                    // Example: a 700 px width with a 300 px minimum gives 700/300 = 2 columns.
                    int columns = Math.max(1, Math.min(2, width / minimum));
                    int current = getColumnCount();
                    if (columns != current) {
                        // The order matters because GridLayout rejects a child whose column lies
                        // past the column count. When growing, the count is raised before children
                        // move; when shrinking, children are moved into the lower columns first.
                        if (columns > current) setColumnCount(columns);
                        for (int i = 0; i < getChildCount(); i++) {
                            View row = getChildAt(i);
                            LayoutParams params = (LayoutParams) row.getLayoutParams();
                            // Lays children out row by row. With 2 columns, child 3 goes to row 1,
                            // column 1.
                            params.rowSpec = GridLayout.spec(i / columns);
                            params.columnSpec = GridLayout.spec(i % columns, 1f);
                            row.setLayoutParams(params);
                        }
                        if (columns < current) setColumnCount(columns);
                    }
                    // Each row is measured at its cell width minus the 16 dp of side margins.
                    // Example: 700/2 - 16 = 334 px.
                    int cellWidth = MeasureSpec.getSize(widthMeasureSpec) / getColumnCount() - dp(16);
                    // The row height starts at the configured minimum and grows to the tallest
                    // row's measured height. Every row is then given that height, so the cells
                    // stay even.
                    int height = dp(UiModel.device(AppSettingsActivity.this, "settings_row_height", 66));
                    for (int i = 0; i < getChildCount(); i++) {
                        View row = getChildAt(i);
                        row.measure(MeasureSpec.makeMeasureSpec(Math.max(1, cellWidth), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        height = Math.max(height, row.getMeasuredHeight());
                    }
                    for (int i = 0; i < getChildCount(); i++) {
                        View row = getChildAt(i); ViewGroup.LayoutParams params = row.getLayoutParams();
                        if (params.height != height) { params.height = height; row.setLayoutParams(params); }
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        boolean handheld = HandheldUi.enabled(this);
        // The first column count is set before any measure pass. Handheld example: width 680 gives
        // (680 - 32)/300 = 2 columns. Otherwise a screen 700 dp or wider gets two columns.
        grid.setColumnCount(handheld
                ? Math.max(1, Math.min(2, (HandheldUi.width(this) - 32)
                        / UiModel.device(this, "settings_min_cell", 300)))
                : getResources().getConfiguration().screenWidthDp >= 700 ? 2 : 1);
        rows.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        int index = 0;
        for (JSONObject group : UiModel.groups(this)) {
            String groupId = group.optString("id");
            TextView option = button(group.optString("title"), () -> {
                // The group is recorded before opening it, so onSaveInstanceState and the next
                // redraw can restore focus to this button.
                lastGroup = groupId;
                openGroup(groupId);
            });
            option.setTag("settings:group:" + groupId);
            AppIcons.attach(option, groupId, true, CinemaTheme.TEXT);
            UiModel.trace(option, this, "settings", "settings_groups");
            option.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            option.setPadding(dp(14), dp(14), dp(14), dp(14));
            option.setMinHeight(dp(64));
            option.setBackground(UiModel.states(this, "setting_entry"));
            option.setOnFocusChangeListener((v, focused) -> {});
            GridLayout.LayoutParams gp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // Zero width plus the column weight of 1 makes the columns share the grid width
            // equally.
            gp.width = 0;
            gp.height = dp(UiModel.device(this, "settings_row_height", 66));
            gp.setMargins(dp(8), 0, dp(8), 0);
            grid.addView(option, gp);
            // Focuses the remembered group, or the first button when nothing is remembered. It is
            // posted so focus is requested after the view is attached.
            if (groupId.equals(lastGroup) || (lastGroup.isEmpty() && index == 0))
                option.post(option::requestFocus);
            index++;
        }
    }

    private void openGroup(String groupId) {
        switch (groupId) {
            case "catalogues": catalogues(); break;
            case "playback": playback(""); break;
            case "library": startActivity(new Intent(this, LibrarySettingsActivity.class)); break;
            case "storage": startActivity(new Intent(this, StorageSettingsActivity.class)); break;
            case "voices": startActivity(new Intent(this, VoiceDownloadSettingsActivity.class)); break;
            case "search": searchSettings(); break;
            case "language": case "appearance": startActivity(
                    NativeOptionsActivity.intent(this, groupId, new JSONObject())); break;
            case "updates": startActivity(new Intent(this, ClientSettingsActivity.class)); break;
            case "network": startActivity(new Intent(this, NetworkSettingsActivity.class)); break;
            case "security": startActivity(new Intent(this, SecuritySettingsActivity.class)); break;
            case "about": startActivity(new Intent(this, AboutActivity.class)); break;
            // Every id returned by UiModel.groups must match one of the cases above, or a click
            // throws.
            default: throw new IllegalStateException("Unbound settings task " + groupId);
        }
    }

    private void catalogues() {
        subpage = true; page("Каталоги и рубрики", "");
        // Each kind opens CatalogSettingsActivity with that kind passed in the "contentKind"
        // extra.
        for (String item : new String[]{"film", "slides", "theatre"}) {
            option(MediaNavigation.title(item), () -> startActivity(
                    new Intent(this, CatalogSettingsActivity.class).putExtra("contentKind", item)));
        }
    }

    private void searchSettings() {
        subpage = true; page("Поиск", "");
        SharedPreferences p = getSharedPreferences("lantern", MODE_PRIVATE);
        boolean voiceAtStart = p.getBoolean("searchVoiceAtStart", false);
        boolean voiceAvailable = VoiceSearchAccess.available(this);
        // Text comes first (false), then voice (true). The selected row is the one matching the
        // stored preference, which defaults to text.
        for (boolean enabled : new boolean[]{false, true}) {
            TextView option = selectedOption(enabled ? "Начинать поиск голосом" : "Начинать поиск текстом",
                    voiceAtStart == enabled,
                    () -> { p.edit().putBoolean("searchVoiceAtStart", enabled).apply();
                        // Rebuilds the page, so the selection mark moves to the row just chosen.
                        searchSettings(); });
            // Without voice search the voice row stays visible but dimmed, and it can neither be
            // clicked nor focused.
            if (enabled && !voiceAvailable) {
                option.setEnabled(false);
                option.setFocusable(false);
                option.setAlpha(0.55f);
            }
        }
        if (!voiceAvailable) rows.addView(text("Голосовой поиск недоступен на этом устройстве. "
                + "Воспользуйтесь текстовым поиском.", 16));
    }

    private void playback(String current) {
        subpage = true; page(HandheldUi.enabled(this) ? "Настройки показа" : "Показ", "",
                current.isEmpty());
        JSONObject playback = UiModel.object(UiModel.plan(this), "resources");
        // Sections come from the plan's "resources" object. "hands" and "theatre" get their own
        // screens; any other id opens PlaybackSettingsActivity with the id as "contentKind".
        for (JSONObject section : UiModel.objects(UiModel.array(playback, "sections"))) {
            String sectionId = section.optString("id");
            option(section.optString("title"), () -> startActivity(sectionId.equals("hands")
                    ? NativeOptionsActivity.intent(this, "hands_defaults", new JSONObject())
                    : sectionId.equals("theatre")
                    ? new Intent(this, TheatreSettingsActivity.class)
                    : new Intent(this, PlaybackSettingsActivity.class)
                    .putExtra("film", true)
                    .putExtra("contentKind", sectionId)
                    .putExtra("title", "Общие настройки показа")));
        }
        if (HandheldUi.enabled(this))
            playbackToggle("Показывать «Белое поле» в «Тенях руками»",
                    "handsWhiteFieldEnabled", current);
        playbackToggle("Спрашивать при повторном открытии", "askOnReopen", current);
    }

    private void playbackToggle(String label, String key, String current) {
        SharedPreferences p = getSharedPreferences("lantern", MODE_PRIVATE);
        // Each toggle defaults to on when never stored.
        boolean enabled = p.getBoolean(key, true);
        TextView row = option(UiTexts.text(this, label) + " · "
                        + UiTexts.text(this, enabled ? "Вкл." : "Выкл."),
                () -> { p.edit().putBoolean(key, !enabled).apply(); playback(key); });
        if (key.equals(current)) row.requestFocus();
    }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        bundle.putString("lastGroup", lastGroup);
        super.onSaveInstanceState(bundle);
    }

    @Override @SuppressWarnings("deprecation")
    public void onBackPressed() { if (subpage) show(); else super.onBackPressed(); }
}

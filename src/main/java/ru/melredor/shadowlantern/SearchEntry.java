/*
 * Builds the search controls for TV screens: an inline query row, a compact row that opens search,
 * a dialog editor, and a launcher for the global search screen. Both row builders share the
 * microphone helper, which hides the voice button whenever voice search is unavailable and checks
 * again each time the window regains focus.
 */
package ru.melredor.shadowlantern;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SearchEntry {
    /**
     * This key lives in the "lantern" shared preferences.
     */
    static final String VOICE_AT_START = "searchVoiceAtStart";

    /**
     * True only when the handheld layout is off, the user enabled the preference, and voice search
     * is currently available.
     */
    static boolean voiceAtStart(TvActivity activity) {
        return !HandheldUi.enabled(activity)
                && activity.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean(VOICE_AT_START, false)
                && VoiceSearchAccess.available(activity);
    }

    /**
     * Visibility is set once right away, then refreshed on each window focus gain. The listener is
     * added on attach and removed on detach, so the tree observer does not keep it after the
     * button leaves the window. Both callers run this before adding the row to its parent, so the
     * attach callback fires when the row joins the window.
     */
    private static void microphone(TvActivity activity, TextView button) {
        Runnable update = () -> button.setVisibility(VoiceSearchAccess.available(activity) ? View.VISIBLE : View.GONE);
        update.run();
        ViewTreeObserver.OnWindowFocusChangeListener listener = focused -> {
            if (focused) update.run();
        };
        button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { v.getViewTreeObserver().addOnWindowFocusChangeListener(listener); }
            @Override public void onViewDetachedFromWindow(View v) { v.getViewTreeObserver().removeOnWindowFocusChangeListener(listener); }
        });
    }

    /** Embedded search row with a query field and a voice search button. */
    static EditText input(TvActivity activity, LinearLayout parent, String initial, String hintKey,
                          Runnable search, Runnable voice) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // The tags identify the row, field, and microphone button as views for lookup by tag.
        row.setTag("search:entry");
        row.setBackground(CinemaTheme.card(false));
        row.setPadding(activity.dp(5), activity.dp(3), activity.dp(5), activity.dp(3));
        EditText field = new EditText(activity);
        field.setTag("search:query");
        field.setSingleLine();
        field.setTextSize(20);
        field.setTextColor(CinemaTheme.TEXT);
        field.setHintTextColor(CinemaTheme.MUTED);
        field.setText(initial);
        field.setHint(UiTexts.text(activity, hintKey));
        field.setContentDescription(UiTexts.text(activity, "Поиск"));
        // Selecting all on focus makes new typing replace the previous query.
        field.setSelectAllOnFocus(true);
        field.setBackground(null);
        field.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        field.setMinHeight(activity.dp(48));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the keyboard's search action runs the query. Other actions return false so the
        // default handling still applies.
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search.run();
                return true;
            }
            return false;
        });
        // Zero width with weight 1 lets the field take all the space left beside the fixed 54 by
        // 48 dp microphone.
        row.addView(field, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView microphone = activity.button("", voice);
        microphone.setTag("search:mic");
        microphone.setContentDescription(UiTexts.text(activity, "Голосовой поиск"));
        microphone.setGravity(Gravity.CENTER);
        AppIcons.attach(microphone, "voice_search");
        microphone.setMinHeight(activity.dp(48));
        LinearLayout.LayoutParams microphoneParams = new LinearLayout.LayoutParams(activity.dp(54), activity.dp(48));
        microphoneParams.leftMargin = activity.dp(6);
        row.addView(microphone, microphoneParams);
        microphone(activity, microphone);
        parent.addView(row, new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The row is registered under the "input" focus band, and the field is returned so the
        // caller can read the query when search runs.
        activity.focusBand("input", row);
        return field;
    }

    /**
     * An empty text shows a muted placeholder instead of a query, and the accessibility label
     * repeats whatever the button shows. The "all sections" button is added only when scope is not
     * null.
     */
    static void add(TvActivity activity, LinearLayout parent, String text, Runnable open, Runnable voice, Runnable scope) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(4), activity.dp(5), activity.dp(4), activity.dp(5));
        TextView search = activity.button(text.isEmpty() ? "Название, автор, художник или год" : text, open);
        search.setTextSize(17);
        search.setTextColor(text.isEmpty() ? CinemaTheme.MUTED : CinemaTheme.TEXT);
        search.setContentDescription(UiTexts.text(activity, "Поиск") + ": " + search.getText());
        row.addView(search, new LinearLayout.LayoutParams(0, -2, 1));
        TextView mic = activity.button("", voice);
        AppIcons.attach(mic, "voice_search");
        mic.setGravity(Gravity.CENTER);
        mic.setContentDescription(UiTexts.text(activity, "Голосовой поиск"));
        LinearLayout.LayoutParams micParams = new LinearLayout.LayoutParams(activity.dp(54), -2);
        micParams.leftMargin = activity.dp(8);
        row.addView(mic, micParams);
        microphone(activity, mic);
        if (scope != null) {
        TextView global = activity.button("Во всех разделах", scope);
            global.setTextSize(15);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = activity.dp(8);
            row.addView(global, params);
        }
        parent.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Confirming or pressing the keyboard's search key passes the trimmed text. Reset passes ""
     * and Cancel does nothing.
     */
    static void edit(TvActivity activity, String initial, Consumer<String> search) {
        EditText field = new EditText(activity);
        field.setSingleLine();
        field.setText(initial);
        field.setSelectAllOnFocus(true);
        field.setHint(UiTexts.text(activity, "Название, автор, художник или год"));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(UiTexts.text(activity, "Поиск"))
                .setView(field)
                .setPositiveButton(UiTexts.text(activity, "Найти"), (dialogView, which) -> search.accept(field.getText().toString().trim()))
                .setNeutralButton(UiTexts.text(activity, "Сбросить"), (dialogView, which) -> search.accept(""))
                .setNegativeButton(UiTexts.text(activity, "Отмена"), null)
                .create();
        // The listener is set after the dialog is created because it must dismiss that dialog
        // itself.
        field.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search.accept(field.getText().toString().trim());
                dialog.dismiss();
                return true;
            }
            return false;
        });
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        dialog.show();
    }

    static void global(TvActivity activity, String query) {
        // The query reaches the global search screen as the "query" extra.
        activity.startActivity(new Intent(activity, GlobalSearchActivity.class).putExtra("query", query));
    }

    private SearchEntry() {}
}

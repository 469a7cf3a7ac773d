/*
 * A settings screen whose pages come from a service: each request sends the page, the work, a
 * command and args with an increasing request_id through UiServices, and received renders the
 * matching reply into option rows. Replies whose request_id is not the latest are dropped, so only
 * the newest page is shown. Opening a different page pushes a Place onto history; back pops it,
 * asks for that page again and restores focus to the row that led away. Some sound pages for a
 * work with kind and id become a dimmed dialog anchored to the top of the screen and sized to its
 * content when HandheldUi is off.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeOptionsActivity extends TvActivity {
    /**
     * Back stack of pages left through a "page" command, each with the identity of the row that
     * was invoked.
     */
    private final Deque<Place> history = new ArrayDeque<>();
    private String current;
    private JSONObject work;
    /**
     * A row identity that the next reply should focus; it is used once and cleared.
     */
    private String returnFocus = "";
    private UiServices services;
    /**
     * The id of the latest request; only a reply carrying this id is rendered.
     */
    private int request;
    private boolean modalSettings;

    static Intent intent(Context context, String page, JSONObject work) {
        return new Intent(context, NativeOptionsActivity.class)
                .putExtra("page", page).putExtra("work", work.toString());
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        current = getIntent().getStringExtra("page");
        // A missing or malformed work becomes an empty object, which also keeps modalSettings
        // false because there is no kind.
        try { work = new JSONObject(getIntent().getStringExtra("work")); }
        catch (Exception ignored) { work = new JSONObject(); }
        if (current == null) {
            finish();
            return;
        }
        modalSettings = !HandheldUi.enabled(this)
                && work.has("kind") && !work.optString("id").isEmpty()
                && Arrays.asList("sound", "audio", "film_voice",
                "speech_volume", "background_volume", "projector_volume").contains(current);
        services = new UiServices(this, this::received, TheatreUpdates.get(this));
        page(modalSettings ? "Звук" : "Настройки", "");
        fitWorkDialog();
        // The first request has an empty command and asks only for the current page.
        send("", new JSONObject());
    }

    private void send(String command, JSONObject args) {
        try {
            // The pre-increment makes any reply to an older request stale.
            services.request(new JSONObject().put("request_id", ++request)
                    .put("page", current).put("work", work)
                    .put("command", command).put("args", args).toString());
        } catch (Exception ignored) {}
    }

    private void received(String json) {
        // The callback can arrive off the UI thread; it is moved onto it and ignored once the
        // activity is finishing.
        runOnUiThread(() -> {
            if (isDestroyed() || isFinishing()) return;
            try {
                JSONObject message = new JSONObject(json);
                // Cancellation closes the screen whatever the request id.
                if ("service_cancelled".equals(message.optString("event"))) {
                    finish();
                    return;
                }
                if (!"service_result".equals(message.optString("event"))
                        || message.optInt("request_id") != request) return;
                current = message.getString("page");
                if (message.optJSONObject("work") != null) work = message.getJSONObject("work");
                // Focus to restore is either the identity saved by back navigation or the tag of
                // the focused row; since identities are "page:id", a reply for the same page keeps
                // focus on the same row.
                Object focus = returnFocus.isEmpty()
                        ? (getCurrentFocus() == null ? null : getCurrentFocus().getTag())
                        : returnFocus;
                returnFocus = "";
                String title = message.optString("note");
                page(message.getString("title"), title, false);
                String body = message.optString("body");
                if (!body.isEmpty()) rows.addView(text(body, 17));
                VolumeControl volume = null;
                JSONObject range = message.optJSONObject("range");
                // A range adds a volume slider bound to the "lantern" preferences, and its input
                // becomes the default focus target.
                if (range != null) {
                    volume = VolumeControl.preference(this,
                            getSharedPreferences("lantern", MODE_PRIVATE),
                            range.optString("item"), range.getString("name"),
                            range.getInt("fallback"));
                    rows.addView(volume);
                }
                View initial = volume == null ? null : volume.input();
                JSONArray values = message.getJSONArray("rows");
                View selected = null;
                View restored = null;
                for (int index = 0; index < values.length(); index++) {
                    JSONObject item = values.getJSONObject(index);
                    TextView row = option(item.getString("title"), () -> invoke(item));
                    markChoice(row, item.getString("title"), item.optBoolean("selected"));
                    String identity = current + ":" + item.getString("id");
                    row.setTag(identity);
                    if (!HandheldUi.enabled(this)) {
                        UiModel.trace(row, this, "settings", "property_editor");
                    }
                    // Unavailable rows are dimmed and cannot take focus.
                    boolean available = item.optBoolean("enabled", true);
                    row.setEnabled(available);
                    row.setFocusable(available);
                    row.setAlpha(available ? 1f : 0.55f);
                    if (!available) {
                        row.clearFocus();
                        row.setBackground(CinemaTheme.card(false));
                    }
                    if (available && initial == null) initial = row;
                    if (available && item.optBoolean("selected")
                            && item.optString("semantic").equals("single_selection")
                            && selected == null) selected = row;
                    if (available && identity.equals(focus)) restored = row;
                }
                // Focus priority is the restored row, then a selected single_selection row, then
                // the slider or the first available row.
                View target = restored != null ? restored
                        : (selected != null ? selected : initial);
                if (target != null) {
                    // Posting to the next animation frame lets the new rows be laid out first, so
                    // the rectangle has a real size to scroll into view.
                    target.postOnAnimation(() -> {
                        target.requestFocus();
                        target.requestRectangleOnScreen(new Rect(
                                0, 0, target.getWidth(), target.getHeight()), false);
                    });
                }
                fitWorkDialog();
            } catch (Exception ignored) {}
        });
    }

    private void fitWorkDialog() {
        if (!modalSettings) return;
        // Example: on a screen 1280px wide at density 1, the width is min(1232, 760) = 760, and
        // content is measured at 712.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(48), dp(760));
        int screenHeight = getResources().getDisplayMetrics().heightPixels - dp(48);
        ViewGroup frame = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        frame.setPadding(dp(24), dp(20), dp(24), dp(20));
        int wrapped = View.MeasureSpec.makeMeasureSpec(Math.max(1, width - dp(48)), View.MeasureSpec.EXACTLY);
        rows.measure(wrapped, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The needed height is the rows plus 40dp of vertical padding plus every frame child
        // except the last; the result is kept between 180dp and the screen height minus 48dp.
        int required = rows.getMeasuredHeight() + dp(40);
        for (int index = 0; index < frame.getChildCount() - 1; index++) {
            View child = frame.getChildAt(index);
            child.measure(wrapped, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            required += child.getMeasuredHeight();
        }
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setLayout(width, Math.min(screenHeight, Math.max(dp(180), required)));
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams parameters = window.getAttributes();
        parameters.y = dp(24);
        parameters.dimAmount = .5f;
        window.setAttributes(parameters);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    private void invoke(JSONObject item) {
        String command = item.optString("command");
        JSONObject args = item.optJSONObject("args");
        if (args == null) args = new JSONObject();
        // History is pushed only when the target page differs, so re-opening the same page does
        // not add an entry for back.
        if ("page".equals(command) && !current.equals(args.optString("page"))) {
            history.push(new Place(current, current + ":" + item.optString("id")));
        }
        send(command, args);
    }

    @Override
    public void onBackPressed() {
        // With no history left, back closes the screen.
        if (history.isEmpty()) {
            finish();
            return;
        }
        Place place = history.pop();
        current = place.page;
        returnFocus = place.focus;
        // Asks for the popped page again; received then focuses the row stored in returnFocus.
        send("", new JSONObject());
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Forwards activity results to services, which may have started the activity.
        if (services != null) services.activityResult(code, result, data);
    }

    @Override
    protected void onDestroy() {
        if (services != null) services.close();
        SettingsAccess.lock();
        super.onDestroy();
    }

    private static final class Place {
        final String page;
        final String focus;

        Place(String page, String focus) {
            this.page = page;
            this.focus = focus;
        }
    }
}

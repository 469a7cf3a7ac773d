/*
 * Overlay line shown at the bottom of a FrameLayout while a voice transfer is busy or has failed.
 * It draws from three snapshot sources: the bound VoiceTransfer, which pushes updates through the
 * changed callback, and stream and operation snapshots that the caller sets directly. Each update
 * calls render(), which picks one snapshot and shows its message, percentage, progress bar and, on
 * failure, a retry button; the line hides itself when no source is active. close() unregisters
 * from the bound transfer.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Progress line for voice transfers, with a retry action shown on failure. */
final class VoiceProgressView extends LinearLayout implements AutoCloseable {
    private final Activity host;
    private final Runnable changed;
    private final TextView label;
    private final TextView retry;
    private final ProgressBar bar;
    private VoiceTransfer transfer;
    private VoiceTransfer.Snapshot stream;
    private VoiceTransfer.Snapshot operation;

    VoiceProgressView(Activity host, Runnable retried) {
        super(host);
        this.host = host;
        // Observer callbacks are moved onto the UI thread before touching views. The same instance
        // goes to observe and forget, so it can be unregistered.
        changed = () -> host.runOnUiThread(this::render);
        setOrientation(VERTICAL);
        setBackgroundColor(0xE8202227);
        setPadding(dp(14), dp(4), dp(14), dp(4));
        setFocusable(false);
        LinearLayout line = new LinearLayout(host);
        line.setGravity(Gravity.CENTER_VERTICAL);
        label = new TextView(host);
        label.setTextColor(Color.WHITE);
        label.setTextSize(14);
        label.setMaxLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // The polite live region makes screen readers announce message changes.
        label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        line.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        retry = new TextView(host);
        retry.setText(UiTexts.text(host, "Повторить"));
        retry.setTextSize(14);
        retry.setTextColor(CinemaTheme.AMBER);
        retry.setPadding(dp(12), 0, 0, 0);
        retry.setFocusable(true);
        retry.setOnFocusChangeListener((view, focused) ->
                retry.setBackground(focused ? CinemaTheme.card(true) : null));
        retry.setOnClickListener(view -> {
            if (retried != null) retried.run();
        });
        line.addView(retry, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setProgressTintList(ColorStateList.valueOf(CinemaTheme.AMBER));
        bar.setIndeterminateTintList(ColorStateList.valueOf(CinemaTheme.AMBER));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, dp(3)));
        setVisibility(GONE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void mount(FrameLayout parent, int bottomMargin) {
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        placement.leftMargin = dp(26);
        placement.rightMargin = dp(26);
        // bottomMargin is taken in pixels as given, unlike the side margins, which are converted
        // from dp.
        placement.bottomMargin = bottomMargin;
        parent.addView(this, placement);
    }

    void bind(VoiceTransfer next) {
        // Rebinding the same transfer only refreshes, which avoids registering the observer twice.
        if (transfer == next) {
            render();
            return;
        }
        if (transfer != null) transfer.forgetProgress(changed);
        transfer = next;
        if (transfer != null) transfer.observeProgress(changed);
        render();
    }

    void stream(VoiceTransfer.Snapshot next) {
        stream = next;
        render();
    }

    void operation(VoiceTransfer.Snapshot next) {
        operation = next;
        render();
    }

    private void render() {
        if (host.isDestroyed()) return;
        VoiceTransfer.Snapshot current = transfer == null ? null : transfer.snapshot();
        // Priority: an active operation snapshot beats the transfer's, which beats the stream
        // snapshot. A source counts only while it is busy or failed.
        if (current == null || (!current.busy && !current.failed)) current = stream;
        if (operation != null && (operation.busy || operation.failed)) current = operation;
        if (current == null || (!current.busy && !current.failed)) {
            setVisibility(GONE);
            return;
        }
        // An unknown total (0) gives an indeterminate bar and no percentage. Otherwise 512 of 2048
        // bytes gives 25%, clamped to 0–100, which sets progress 250 on the 1000 scale.
        boolean measured = current.total > 0;
        int percent = measured
                ? (int) Math.min(100.0, Math.max(0.0, current.bytes * 100.0 / current.total)) : 0;
        label.setText(UiTexts.text(host, current.message)
                + (measured && current.busy ? " · " + percent + "%" : ""));
        // A failed snapshot hides the bar and shows retry.
        retry.setVisibility(current.failed ? VISIBLE : GONE);
        bar.setVisibility(current.busy ? VISIBLE : GONE);
        bar.setIndeterminate(!measured);
        if (measured) bar.setProgress(percent * 10);
        setVisibility(VISIBLE);
    }

    @Override
    public void close() {
        if (transfer != null) transfer.forgetProgress(changed);
        transfer = null;
    }
}
